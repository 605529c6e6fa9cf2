/*
 * Holds a free-text answer for a string question. setAnswer stores a value and calls answerChanged
 * only on a real change, and clearAnswer, parseAnswer and clone all go through it. hasAnswer
 * treats null and the empty string alike as no answer, though the two are stored as different
 * values.
 */
package com.garlelor.android.forms.data.answers;

import android.content.Context;

import com.garlelor.android.forms.Utils;
import com.garlelor.android.forms.controllers.StringQuestionController;
import com.garlelor.android.forms.data.expressions.DataModelNode;
import com.garlelor.android.forms.data.questions.StringQuestion;

import java.text.ParseException;

public class StringAnswer extends Answer
{
    private StringQuestion question;

    private String answer;

    public StringAnswer (StringQuestion question, DataModelNode parent,
        AnswerListener listener)
    {
        // construct base
        super(parent, listener);

        // must have a question
        Utils.assertTrue(question != null);

        // set properties
        this.question = question;
    }

    @Override
    public StringQuestion getQuestion()
    {
        return question;
    }

    @Override
    public boolean hasAnswer()
    {
        return answer != null && answer.length()>0;
    }

    @Override
    public void clearAnswer()
    {
        // Sets null, so clearing an empty string still counts as a change and notifies.
        this.setAnswer(null);
    }

    public String getAnswer()
    {
        return answer;
    }

    public void setAnswer(String answer)
    {
        // A null-safe inequality test: null to "" or "a" to null is a change and notifies, while
        // "a" to "a" or null to null is not.
        if ((this.answer == null) ? (answer != null) : (answer == null || !this.answer.equals(answer))) {
            this.answer = answer;
            this.answerChanged();
        }
    }

    @Override
    public String getSavableAnswer()
    {
        return answer;
    }

    @Override
    public void parseAnswer (String value)
        throws ParseException
    {
        // The text is stored as given, with no checks, so this never throws and an empty string
        // stays empty rather than becoming null.
        this.setAnswer(value);
    }

    @Override
    public void clone (Answer answer, Context context)
    {
        // Casts without a check, so a different Answer type throws ClassCastException.
        StringAnswer other = (StringAnswer)answer;
        this.setAnswer(other.answer);
        super.clone(answer, context);
    }

    @Override
    public StringQuestionController createController() {
        return new StringQuestionController(this);
    }
}
