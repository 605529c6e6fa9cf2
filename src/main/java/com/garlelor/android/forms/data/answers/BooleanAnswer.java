package com.garlelor.android.forms.data.answers;

import android.content.Context;

import com.garlelor.android.forms.Utils;
import com.garlelor.android.forms.controllers.BooleanQuestionController;
import com.garlelor.android.forms.data.expressions.BooleanValue;
import com.garlelor.android.forms.data.expressions.DataModelNode;
import com.garlelor.android.forms.data.questions.BooleanQuestion;

import java.text.ParseException;

/**
 * Answer node for a boolean question.
 */
public class BooleanAnswer extends Answer implements BooleanValue {

    /**
     * The question this is answering.
     */
    private BooleanQuestion question;

    /**
     * The answer - null if no answer yet.
     */
    private Boolean answer;

    /**
     * Constructor needs to know which question it's answering
     * for and what the parent data model node is.
     */
    public BooleanAnswer(BooleanQuestion question, DataModelNode parent, AnswerListener callback) {
        super(parent, callback);
        Utils.assertTrue(question != null);
        this.question = question;
    }

    /**
     * Get the boolean question this is an answer for.
     */
    @Override
    public BooleanQuestion getQuestion() {
        return question;
    }

    /**
     * Whether we have an answer.
     */
    @Override
    public boolean hasAnswer() {
        return answer != null;
    }

    /**
     * Clear the answer.
     */
    @Override
    public void clearAnswer() {
        setAnswer(null);
    }

    /**
     * Get the current answer.
     */
    public Boolean getAnswer() {
        return answer;
    }

    /**
     * Set the answer.
     */
    public void setAnswer(Boolean answer) {
        // answerChanged fires only on a real change, including a change to or from null.
        if (this.answer == null ? answer != null : answer == null || this.answer.booleanValue() != answer.booleanValue()) {
            this.answer = answer;
            answerChanged();
        }
    }

    /**
     * Return a boolean value node for use in expressions.
     */
    @Override
    public Boolean getBooleanValue() {
        return answer;
    }

    /**
     * Get a savable string version of the boolean answer, or null.
     */
    @Override
    public String getSavableAnswer() {
        // Saved as "true" or "false", which parseAnswer reads back.
        return answer != null ? answer.toString() : null;
    }

    /**
     * Parse user-entered form, set answer directly.
     */
    @Override
    public void parseAnswer(String userEntered) throws ParseException {
        if (userEntered == null) {
            setAnswer(null);
        } else {
            // Surrounding spaces are ignored, and a blank entry clears the answer rather than
            // failing.
            userEntered = userEntered.trim();
            if (userEntered.length() == 0) {
                setAnswer(null);
            } else {
                // Only "true" and "false" are accepted, in any letter case. Anything else, such as
                // "yes" or "1", throws with error offset 0.
                if ("true".equalsIgnoreCase(userEntered)) {
                    setAnswer(Boolean.TRUE);
                } else if ("false".equalsIgnoreCase(userEntered)) {
                    setAnswer(Boolean.FALSE);
                } else {
                    throw new ParseException("BooleanAnswer.parseAnswer: '" + userEntered + "' for question " + getQuestion().getPath() + " cannot be parsed.", 0);
                }
            }
        }
    }

    /**
     * Clone the answer.
     * @param toClone Answer to clone.
     */
    @Override
    public void clone(Answer toClone, Context context) {
        BooleanAnswer source = (BooleanAnswer)toClone;
        // Copy the value before the base-class clone. setAnswer may notify listeners.
        setAnswer(source.answer);
        super.clone(toClone, context);
    }

    /**
     * Create controller for this answer.
     */
    @Override
    public BooleanQuestionController createController() {
        return new BooleanQuestionController(this);
    }
}
