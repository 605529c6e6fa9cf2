package com.garlelor.android.forms.data.answers;

import android.content.Context;

import com.garlelor.android.forms.data.expressions.DataModelNode;
import com.garlelor.android.forms.data.expressions.DateTimeValue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Base answer type for date/time questions.
 */
abstract class DateTimeAnswerBase extends Answer implements DateTimeValue {

    /**
     * Answer value.
     */
    private Date answer;

    /**
     * Subclasses call this constructor.
     */
    protected DateTimeAnswerBase(DataModelNode parent, AnswerListener callback) {
        super(parent, callback);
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
    public Date getAnswer() {
        return answer;
    }

    /**
     * Set the answer.
     */
    public void setAnswer(Date answer) {
        // compareTo compares instants, so setting an equal time does not fire answerChanged.
        if (this.answer == null ? answer != null : answer == null || this.answer.compareTo(answer) != 0) {
            this.answer = answer;
            answerChanged();
        }
    }

    /**
     * Get the current date/time as an expression-language value.
     */
    @Override
    public Date getDateTimeValue() {
        return answer;
    }

    /**
     * Get a string representation for saving.
     */
    @Override
    public String getSavableAnswer() {
        // A new formatter is built on each call, so no SimpleDateFormat state is shared. It writes
        // Latin digits, whatever the locale, in the default time zone.
        return answer != null ? new SimpleDateFormat(getWriteFormat(), Locale.US).format(answer) : null;
    }

    /**
     * Get format for writing to storage, either for saving to
     * disc or for default display.
     */
    protected abstract String getWriteFormat();

    /**
     * Parse user-entered form, set answer directly.
     */
    @Override
    public void parseAnswer(String userEntered) throws ParseException {
        // Null or whitespace-only input clears the answer.
        if (userEntered == null || userEntered.trim().length() == 0) {
            setAnswer(null);
        } else {
            Date parsed = null;
            for (String format: getParseFormat()) {
                try {
                    // parse() stops at the end of the pattern and ignores any trailing text. The
                    // first format that succeeds wins, so longer formats must come first. If the
                    // seconds-less pattern were listed first, "T10:15:30" would parse as 10:15 and
                    // drop the ":30". An impossible date, such as the thirtieth of February, fails.
                    SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
                    parser.setLenient(false);
                    parsed = parser.parse(userEntered);
                    break;
                } catch (ParseException ignored) {
                }
            }
            if (parsed != null) {
                setAnswer(parsed);
            } else {
                // Thrown only when every format failed. The offset is always 0.
                throw new ParseException("DateTimeAnswerBase: '" + userEntered + "' for question " + getQuestion().getPath() + " cannot be parsed.", 0);
            }
        }
    }

    /**
     * Get formats for parsing user-entered data.
     */
    protected abstract String[] getParseFormat();

    /**
     * Clone the answer.
     * @param toClone Answer to clone.
     */
    @Override
    public void clone(Answer toClone, Context context) {
        DateTimeAnswerBase source = (DateTimeAnswerBase)toClone;
        setAnswer(source.answer);
        super.clone(toClone, context);
    }
}
