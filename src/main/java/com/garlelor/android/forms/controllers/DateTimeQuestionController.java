package com.garlelor.android.forms.controllers;

import com.garlelor.android.forms.data.answers.Answer;
import com.garlelor.android.forms.data.answers.DateTimeAnswer;
import com.garlelor.android.forms.ui.BaseActivity;

import java.util.Date;

/**
 * Constructs a view for answering a DateTimeAnswer, and updates the view to
 * match the state of the answer.
 */
public class DateTimeQuestionController extends DateTimeControllerBase
{
    private DateTimeAnswer answer;

    /**
     * Constructor.
     *
     * @param answer is the DateTimeAnswer that the view will be constructed for.
     */
    public DateTimeQuestionController(DateTimeAnswer answer)
    {
        super(answer);
        this.answer = answer;
    }

    @Override
    public void answerChanged(Answer answerBase)
    {
        // Both buttons are refreshed, since one DateTimeAnswer holds the date and the time
        // together.
        BaseActivity.queueOnUiThread(new Runnable()
        {
            public void run()
            {
                if (view != null)
                {
                    updateDate();
                    updateTime();
                }
            }
        });
    }

    @Override
    public DateTimeAnswer getAnswer()
    {
        return answer;
    }

    @Override
    protected boolean showDate()
    {
        return true;
    }

    /**
     * With both parts shown, setting just a date or just a time on an empty answer takes the other
     * part from now rather than from the epoch.
     */
    @Override
    protected boolean showTime()
    {
        return true;
    }

    @Override
    protected Date getAnswerValue()
    {
        return answer.getAnswer();
    }

    @Override
    protected void setAnswerValue(Date value)
    {
        answer.setAnswer(value);
    }
}
