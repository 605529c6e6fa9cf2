package com.garlelor.android.forms.data.answers;

import com.garlelor.android.forms.Utils;
import com.garlelor.android.forms.controllers.DateTimeQuestionController;
import com.garlelor.android.forms.data.expressions.DataModelNode;
import com.garlelor.android.forms.data.questions.DateTimeQuestion;

/**
 * Answer type for the date/time question.
 *
 */
public class DateTimeAnswer extends DateTimeAnswerBase {

    /**
     * Write format is fixed, ISO 8601 date/time with time zone.
     */
    public static final String WRITE_FORMAT = "yyyy'-'MM'-'dd'T'HH':'mm':'ssZZZ";

    /**
     * Formats to try, in order, when parsing a date/time.
     */
    public static final String[] PARSE_FORMATS = new String[] { WRITE_FORMAT, "yyyy'-'MM'-'dd'T'HH':'mm':'ss", "yyyy'-'MM'-'dd'T'HH':'mm" };

    /**
     * The question for which this answers.
     */
    private DateTimeQuestion question;

    /**
     * Create a DateTime answer object.
     */
    public DateTimeAnswer(DateTimeQuestion question, DataModelNode parent, AnswerListener callback) {
        super(parent, callback);
        Utils.assertTrue(question != null);
        this.question = question;
    }

    @Override
    public DateTimeQuestion getQuestion() {
        return question;
    }

    /**
     * Return end-user controller for this answer.
     */
    @Override
    public DateTimeQuestionController createController() {
        return new DateTimeQuestionController(this);
    }

    /**
     * Whether date part is included in answer.
     */
    @Override
    public boolean hasDatePart() {
        return true;
    }

    /**
     * Whether time part is included in answer.
     */
    @Override
    public boolean hasTimePart() {
        return true;
    }

    /**
     * Get formats for parsing user-entered data.
     */
    @Override
    protected String[] getParseFormat() {
        // Formats are tried in this order. The first is the write format, so saved values
        // round-trip with their offset. The later two have no zone, so they are read in the
        // default time zone, and missing seconds become zero.
        return PARSE_FORMATS;
    }

    /**
     * Get format for writing to storage, either for saving to
     * disc or for default display.
     */
    @Override
    protected String getWriteFormat() {
        // ZZZ writes a numeric offset such as -0800, with no colon.
        return WRITE_FORMAT;
    }
}
