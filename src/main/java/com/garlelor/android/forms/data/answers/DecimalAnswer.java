package com.garlelor.android.forms.data.answers;

import android.content.Context;

import com.garlelor.android.forms.Utils;
import com.garlelor.android.forms.controllers.DecimalQuestionController;
import com.garlelor.android.forms.data.expressions.DataModelNode;
import com.garlelor.android.forms.data.expressions.Number;
import com.garlelor.android.forms.data.expressions.NumericValue;
import com.garlelor.android.forms.data.questions.DecimalQuestion;

import java.math.BigDecimal;
import java.text.ParseException;

/**
 * Answer node for a decimal question.
 */
public class DecimalAnswer extends Answer implements NumericValue {

    /**
     * The question this is answering.
     */
    private DecimalQuestion question;

    /**
     * The answer - null if no answer yet.
     */
    private BigDecimal answer;

    /**
     * Constructor needs to know which question it's answering
     * for and what the parent data model node is.
     */
    public DecimalAnswer(DecimalQuestion question, DataModelNode parent, AnswerListener callback) {
        super(parent, callback);
        Utils.assertTrue(question != null);
        this.question = question;
    }

    /**
     * Get the question this is an answer for.
     */
    @Override
    public DecimalQuestion getQuestion() {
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
    public BigDecimal getAnswer() {
        return answer;
    }

    /**
     * Set the answer.
     */
    public void setAnswer(BigDecimal answer) {
        // compareTo ignores scale, so 1.0 and 1.00 count as equal. Setting one over the other
        // fires nothing and keeps the stored scale.
        if (this.answer == null ? answer != null : answer == null || this.answer.compareTo(answer) != 0) {
            this.answer = answer;
            answerChanged();
        }
    }

    /**
     * Return the expression language value of the answer.
     */
    @Override
    public Number getNumericValue() {
        // A scale of 0 or less means a whole number, which becomes a long when it fits: "42"
        // becomes 42. Any positive scale becomes a double, even "4.0", and so does a whole number
        // outside the long range, for example 1E+19.
        boolean fitsLong = answer != null && answer.compareTo(BigDecimal.valueOf(Long.MIN_VALUE)) >= 0
                && answer.compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) <= 0;
        return answer == null ? null : answer.scale() <= 0 && fitsLong ? new Number(answer.longValueExact()) : new Number(answer.doubleValue());
    }

    /**
     * Get a savable string version of the decimal answer, or null.
     */
    @Override
    public String getSavableAnswer() {
        // toString may use exponent notation, such as "1E+3" for a negative scale, which the
        // BigDecimal constructor parses back.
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
            userEntered = userEntered.trim();
            // A lone minus sign counts as no answer rather than a parse error.
            if (userEntered.length() == 0 || userEntered.equals("-")) {
                setAnswer(null);
            } else {
                try {
                    // BigDecimal accepts signs and exponents such as "1e3", but rejects grouping,
                    // so "1,000" throws.
                    setAnswer(new BigDecimal(userEntered));
                } catch (NumberFormatException e) {
                    throw new ParseException("DecimalAnswer: '" + userEntered + "' for question " + getQuestion().getPath() + " cannot be parsed.", 0);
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
        DecimalAnswer source = (DecimalAnswer)toClone;
        setAnswer(source.answer);
        super.clone(toClone, context);
    }

    /**
     * Create controller for this answer.
     */
    @Override
    public DecimalQuestionController createController() {
        return new DecimalQuestionController(this);
    }
}
