/*
 * Edits a DecimalAnswer as text through the shared text-controller base. The answer is shown with
 * BigDecimal.toString and stored again through the answer's own parser. The keyboard accepts
 * signed decimal numbers, and speech input is turned off.
 */
package com.garlelor.android.forms.controllers;

import android.content.Context;
import android.text.InputType;

import com.garlelor.android.forms.data.answers.Answer;
import com.garlelor.android.forms.data.answers.DecimalAnswer;
import com.garlelor.android.forms.ui.BaseActivity;

import java.math.BigDecimal;
import java.text.ParseException;

/**
 * Constructs a view for answering a DecimalAnswer, and updates the view to
 * match the state of the answer.
 */
public class DecimalQuestionController extends TextQuestionControllerBase
{
    private DecimalAnswer answer;
    
    /**
     * Constructor.
     *
     * @param answer is the DecimalAnswer that the view will be constructed for.
     */
    public DecimalQuestionController(DecimalAnswer answer)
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
    public DecimalAnswer getAnswer()
    {
        return answer;
    }

    protected int getInputType()
    {
        // These flags ask for a numeric keyboard that also offers a decimal point and a minus
        // sign.
        return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
    }

    @Override
    protected boolean supportsSpeech(Context context)
    {
        return false;
    }

    @Override
    protected String getAnswerText()
    {
        BigDecimal d = answer.getAnswer();
        // A null answer gives null text. BigDecimal.toString can give scientific notation; for
        // example, the value parsed from "1E+3" prints as "1E+3", not "1000".
        return d == null ? null : d.toString();
    }

    @Override
    protected void setAnswerText(String s) throws ParseException
    {
        // The ParseException from parseAnswer is passed on to the caller and not handled here.
        answer.parseAnswer(s);
    }
}
