/*
 * Holds an integer answer as a nullable Long, with null meaning unanswered. Every change goes
 * through setAnswer, which fires answerChanged only when the value actually differs. Text is
 * parsed through BigDecimal and must give an exact long, and the value is exposed to expressions
 * as a Number.
 */
package com.garlelor.android.forms.data.answers;

import android.content.Context;

import com.garlelor.android.forms.Utils;
import com.garlelor.android.forms.controllers.IntegerQuestionController;
import com.garlelor.android.forms.data.expressions.DataModelNode;
import com.garlelor.android.forms.data.expressions.NumericValue;
import com.garlelor.android.forms.data.questions.IntegerQuestion;

import java.math.BigDecimal;
import java.text.ParseException;

/**
 * Answer to an integer question
 *
 */
public class IntegerAnswer extends Answer implements NumericValue {
    private IntegerQuestion question;
    private Long answer;

    public IntegerAnswer(IntegerQuestion question, DataModelNode parent, AnswerListener listener) {
        super(parent, listener);
        Utils.assertTrue(question != null);
        this.question = question;
    }

    @Override
    public IntegerQuestion getQuestion() {
        return question;
    }

    @Override
    public boolean hasAnswer() {
        return answer != null;
    }

    @Override
    public void clearAnswer() {
        setAnswer(null);
    }

    /**
     * @return current answer
     */
    public Long getAnswer() {
        return answer;
    }

    /**
     * sets the answer
     * @param answer new answer
     */
    public void setAnswer(Long answer) {
        // The comparison handles null on both sides: null to 5 and 5 to null are changes, while 5
        // to 5 is not, so listeners hear only real changes.
        if ((this.answer == null) ? (answer != null) :
                (((answer == null) || !this.answer.equals(answer)))) {
            this.answer = answer;
            answerChanged();
        }
    }

    @Override
    public com.garlelor.android.forms.data.expressions.Number getNumericValue() {
        return (answer != null)
                ? new com.garlelor.android.forms.data.expressions.Number(answer.longValue())
                : null;
    }

    @Override
    public String getSavableAnswer() {
        return (answer != null) ? answer.toString() : null;
    }

    @Override
    public void parseAnswer(String str) throws ParseException {
        if (str == null) {
            setAnswer(null);
        } else {
            str = str.trim();
            // Empty text or a lone "-", as left by partial entry, means no answer. "1.0" and "1e3"
            // parse to 1 and 1000, while "1.5" or values beyond the long range make longValueExact
            // throw, which becomes a ParseException with offset 0.
            if ((str.length() != 0) && !str.equals("-")) {
                try {
                    setAnswer(new BigDecimal(str).longValueExact());
                } catch (Exception e) {
                    throw new ParseException("IntegerAnswer: '" + str + "' for question " +
                            getQuestion().getPath() + " cannot be parsed.", 0);
                }
            } else {
                setAnswer(null);
            }
        }
    }

    @Override
    public void clone(Answer source, Context context) {
        // Going through setAnswer means answerChanged fires only if the cloned value differs from
        // the current one.
        setAnswer(((IntegerAnswer) source).answer);
        super.clone(source, context);
    }

    @Override
    public IntegerQuestionController createController() {
        return new IntegerQuestionController(this);
    }
}
