package com.garlelor.android.forms.controllers;

import com.garlelor.android.forms.data.answers.Answer;
import com.garlelor.android.forms.data.answers.DateAnswer;
import com.garlelor.android.forms.ui.BaseActivity;

import java.util.Date;

/**
 * Constructs a view for answering a DateAnswer, and updates the view to
 * match the state of the answer.
 */
public class DateQuestionController extends DateTimeControllerBase
{
    private DateAnswer answer;

    /**
     * Constructor.
     *
     * @param answer is the DateAnswer that the view will be constructed for.
     */
    public DateQuestionController(DateAnswer answer)
    {
        super(answer);
        this.answer = answer;
    }

    @Override
    public void answerChanged(Answer answerBase)
    {
        // Only the date button is refreshed, because updateTime would fail its assertion here.
        BaseActivity.queueOnUiThread(new Runnable()
        {
            public void run()
            {
                if (view != null)
                {
                    updateDate();
                }
            }
        });
    }

    @Override
    public DateAnswer getAnswer()
    {
        return answer;
    }

    /**
     * Only the date button is shown. With no prior answer, onDateSet builds on new Date(0), so the
     * time-of-day part comes from the epoch in the default time zone.
     */
    @Override
    protected boolean showDate()
    {
        return true;
    }

    @Override
    protected boolean showTime()
    {
        return false;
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
