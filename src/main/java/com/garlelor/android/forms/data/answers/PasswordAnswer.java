package com.garlelor.android.forms.data.answers;

import android.content.Context;

import com.garlelor.android.forms.Utils;
import com.garlelor.android.forms.controllers.PasswordQuestionController;
import com.garlelor.android.forms.data.expressions.DataModelNode;
import com.garlelor.android.forms.data.questions.PasswordQuestion;

import java.text.ParseException;

/**
 * An answer holding a password.
 */

public class PasswordAnswer
    extends Answer
{
    /**
     * Shared with other answers; never null after construction.
     */
    private PasswordQuestion question;
    private String answer;


    /**
     * Create a new answer for the provided question.
     *
     * <p>The answer must have a non-null question passed which it can reference to get information
     * on itself to display to the user and to validate the answer.
     *
     * @param question the question the answer is for
     * @param parent the parent node of the answer
     * @param listener the AnswerListener to be notified when the answer changes
     */
    public PasswordAnswer(PasswordQuestion question, DataModelNode parent, AnswerListener listener)
    {
        super(parent, listener);
        Utils.assertTrue(question != null);
        this.question = question;
    }


    public PasswordQuestion getQuestion()
    {
        return question;
    }


    @Override
    public boolean hasAnswer()
    {
        // An empty string counts as unanswered, but it is kept as is and saved as "", not as null.
        return (answer != null) && (answer.length() > 0);
    }


    @Override
    public void clearAnswer()
    {
        setAnswer(null);
    }


    public String getAnswer()
    {
        return answer;
    }


    public void setAnswer(String answer)
    {
        // Listeners are notified only when the value changes; storing an equal string again fires
        // nothing.
        if (this.answer == null ? answer != null : (answer == null || !this.answer.equals(answer)))
        {
            this.answer = answer;
            answerChanged();
        }
    }


    public String getSavableAnswer()
    {
        return answer;
    }


    public void parseAnswer(String answer_data)
        throws ParseException
    {
        // The string is stored verbatim, with no trimming or checking; null clears the answer.
        setAnswer(answer_data);
    }


    public void clone(Answer from, Context context)
    {
        /* Copy the answer of 'from' into this object and
         * get the data model state of this object up to date.
         */
        setAnswer(((PasswordAnswer) from).answer);
        super.clone(from, context);
    }


    public PasswordQuestionController createController()
    {
        return new PasswordQuestionController(this);
    }
}
