package com.garlelor.android.forms.data.answers;

import com.garlelor.android.forms.Utils;
import com.garlelor.android.forms.controllers.QuestionController;
import com.garlelor.android.forms.controllers.ResourceQuestionController;
import com.garlelor.android.forms.data.expressions.DataModelNode;
import com.garlelor.android.forms.data.questions.ResourceQuestion;

import java.text.ParseException;

/**
 * An answer for a resource question, which never holds an answer.
 */

public class ResourceAnswer
    extends Answer
{
    private ResourceQuestion question;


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
    public ResourceAnswer(ResourceQuestion question, DataModelNode parent, AnswerListener listener)
    {
        super(parent, listener);
        Utils.assertTrue(question != null);
        this.question = question;
    }


    public ResourceQuestion getQuestion()
    {
        return question;
    }


    @Override
    public boolean hasAnswer()
    {
        // A resource question never holds an answer, so this is always false.
        return false;
    }


    @Override
    public void clearAnswer()
    {
    }


    @Override
    public void parseAnswer(String answer_data)
        throws ParseException
    {
        // Null or blank data is accepted and ignored; any other text throws, with the question
        // path in the message.
        if ((answer_data != null) && (answer_data.trim().length() > 0))
        {
            // Resource questions cannot have answers.
            throw new ParseException("ResourceAnswer.parseAnswer: '" + answer_data +
                "' for question " + getQuestion().getPath() + " cannot have an answer.", 0);
        }
    }


    public String getSavableAnswer()
    {
        // Always null, because no answer is ever held.
        return null;
    }


    public QuestionController createController()
    {
        return new ResourceQuestionController(this);
    }
}
