package com.garlelor.android.forms.data.answers;

import com.garlelor.android.forms.Utils;
import com.garlelor.android.forms.controllers.DateQuestionController;
import com.garlelor.android.forms.data.expressions.DataModelNode;
import com.garlelor.android.forms.data.questions.DateQuestion;

/**
 * Answer class for holding the response to a date question.
 */
public class DateAnswer extends DateTimeAnswerBase {

    /**
     * Write format is fixed, ISO 8601 date only.
     */
    public static final String WRITE_FORMAT = "yyyy'-'MM'-'dd";

    /**
     * Formats to try when parsing a date.
     */
    public static final String[] PARSE_FORMATS = new String[] { WRITE_FORMAT };

    /**
     * The question for which this answers.
     */
    private DateQuestion question;

    /**
     * Constructor needs to know which question it's answering
     * for and what the parent data model node is.
     */
    public DateAnswer(DateQuestion question, DataModelNode parent, AnswerListener callback) {
        super(parent, callback);
        Utils.assertTrue(question != null);
        this.question = question;
    }

    /**
     * Get the question this is an answer for.
     */
    @Override
    public DateQuestion getQuestion() {
        return question;
    }

    /**
     * Return end-user controller for this answer.
     */
    @Override
    public DateQuestionController createController() {
        return new DateQuestionController(this);
    }

    /**
     * Whether date part is included in answer.
     */
    @Override
    public boolean hasDatePart() {
        // A date answer never carries a time part.
        return true;
    }

    /**
     * Whether time part is included in answer.
     */
    @Override
    public boolean hasTimePart() {
        return false;
    }

    /**
     * Get formats for parsing user-entered data.
     */
    @Override
    protected String[] getParseFormat() {
        // The only parse format is the write format, so every saved value parses back. No time
        // zone is given, so parsing uses the default one.
        return PARSE_FORMATS;
    }

    /**
     * Get format for writing to storage, either for saving to
     * disc or for default display.
     */
    @Override
    protected String getWriteFormat() {
        // The separators are quoted, so they are written literally whatever the locale.
        return WRITE_FORMAT;
    }
}
