package com.garlelor.android.forms.controllers;

import android.content.Context;
import android.text.InputType;

import com.garlelor.android.forms.data.answers.Answer;
import com.garlelor.android.forms.data.answers.EmailAnswer;
import com.garlelor.android.forms.ui.BaseActivity;

/**
 * Constructs a view for answering a EmailAnswer, and updates the view to
 * match the state of the answer.
 */
public class EmailQuestionController extends TextQuestionControllerBase
{
    private EmailAnswer answer;

    /**
     * Constructor.
     *
     * @param answer is the EmailAnswer that the view will be constructed for.
     */
    public EmailQuestionController(EmailAnswer answer)
    {
        super(answer);
        this.answer = answer;
    }

    @Override
    public void answerChanged(Answer answerBase)
    {
        BaseActivity.queueOnUiThread(new Runnable()
        {
            public void run()
            {
                if (view != null)
                {
                    updateEditText();
                }
            }
        });
    }

    @Override
    public EmailAnswer getAnswer()
    {
        return answer;
    }

    protected int getInputType()
    {
        // The email variation makes the keyboard offer address characters. It does not validate
        // the input.
        return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
    }

    @Override
    protected boolean supportsSpeech(Context context)
    {
        // Speech input is not offered for addresses.
        return false;
    }

    @Override
    protected String getAnswerText()
    {
        return answer.getAnswer();
    }

    @Override
    protected void setAnswerText(String s)
    {
        // The text is stored as typed, with no checking in this controller.
        answer.setAnswer(s);
    }
}
