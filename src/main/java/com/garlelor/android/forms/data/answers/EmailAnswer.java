package com.garlelor.android.forms.data.answers;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;

import com.garlelor.android.forms.R;
import com.garlelor.android.forms.Utils;
import com.garlelor.android.forms.controllers.EmailQuestionController;
import com.garlelor.android.forms.data.expressions.DataModelNode;
import com.garlelor.android.forms.data.questions.EmailQuestion;

import java.text.ParseException;

/**
 * Answer node for an e-mail question.
 */
public class EmailAnswer extends Answer {

    /**
     * The question this is answering.
     */
    private EmailQuestion question;

    /**
     * The answer - null if no answer yet.
     */
    private String answer;

    /**
     * Constructor needs to know which question it's answering
     * for and what the parent data model node is.
     */
    public EmailAnswer(EmailQuestion question, DataModelNode parent, AnswerListener callback) {
        super(parent, callback);
        Utils.assertTrue(question != null);
        this.question = question;
    }

    /**
     * Get the question this is an answer for.
     */
    @Override
    public EmailQuestion getQuestion() {
        return question;
    }

    /**
     * Whether we have an answer.
     */
    @Override
    public boolean hasAnswer() {
        // An empty string may be stored, but it still counts as unanswered.
        return answer != null && answer.length() > 0;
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
    public String getAnswer() {
        return answer;
    }

    /**
     * Set the answer.
     */
    public void setAnswer(String answer) {
        if (this.answer == null ? answer != null : answer == null || !this.answer.equals(answer)) {
            this.answer = answer;
            answerChanged();
        }
    }

    /**
     * Get a savable string version of the e-mail answer, or null.
     */
    @Override
    public String getSavableAnswer() {
        // Saved as-is, so an empty string and null are kept distinct.
        return answer;
    }

    /**
     * Parse user-entered form, set answer directly.
     */
    @Override
    public void parseAnswer(String userEntered) throws ParseException {
        // No trimming or format check here. The format is checked only by validate and
        // getValidationError.
        setAnswer(userEntered);
    }

    /**
     * Clone the answer.
     * @param toClone Answer to clone.
     */
    @Override
    public void clone(Answer toClone, Context context) {
        EmailAnswer source = (EmailAnswer)toClone;
        setAnswer(source.answer);
        super.clone(toClone, context);
    }

    /**
     * Create end-user controller for the email question.
     */
    @Override
    public EmailQuestionController createController() {
        return new EmailQuestionController(this);
    }

    /**
     * E-mail validates itself as a required question and/or e-mail format.
     */
    @Override
    public boolean validate() {
        // The base-class check runs first. The format is only checked if that passes.
        if (!super.validate()) {
            return false;
        }
        if (question.validateFormat()) {
            return isValidEmailFormat();
        } else {
            return true;
        }
    }

    /**
     * Get the validation error status - is this answer valid?
     */
    @Override
    public String getValidationError(Context context) {
        // A base-class error takes precedence. Otherwise the result is either the format error or
        // null, and an empty base result is normalised to null.
        String result = super.getValidationError(context);
        if (TextUtils.isEmpty(result)) {
            if (question.validateFormat() && !isValidEmailFormat()) {
                result = context.getString(R.string.form_completion_invalid_email_address_error);
            } else {
                result = null;
            }
        }
        return result;
    }

    /**
     * Whether this e-mail address is in a valid format.
     */
    private boolean isValidEmailFormat() {
        // An empty or null address passes the format check. Whether a blank is allowed is left to
        // the base-class validation.
        return TextUtils.isEmpty(answer) || Patterns.EMAIL_ADDRESS.matcher(answer).matches();
    }
}
