/*
 * A time-only answer built on DateTimeAnswerBase: it gives the base the pattern used to write
 * values and the list of patterns accepted when reading. hasDatePart is false and hasTimePart is
 * true.
 */
package com.garlelor.android.forms.data.answers;

import com.garlelor.android.forms.Utils;
import com.garlelor.android.forms.controllers.TimeQuestionController;
import com.garlelor.android.forms.data.expressions.DataModelNode;
import com.garlelor.android.forms.data.questions.TimeQuestion;

public class TimeAnswer extends DateTimeAnswerBase
{
    /**
     * Quoted colons are literal text, and ZZZ is a numeric zone offset such as +0200 in
     * SimpleDateFormat.
     */
    public static final String WRITE_FORMAT = "HH':'mm':'ssZZZ";
    /**
     * Holds the write pattern, so written values can be read back, together with plain times with
     * or without seconds and full date-time forms with or without a zone.
     */
    public static final String[] PARSE_FORMATS = {
        WRITE_FORMAT, // HH:mm:ssZZZ
        "HH':'mm':'ss", // HH:mm:ss
        "HH':'mm", // HH:mm
        "yyyy'-'MM'-'dd'T'HH':'mm':'ssZZZ",
        "yyyy'-'MM'-'dd'T'HH':'mm':'ss",
        "yyyy'-'MM'-'dd'T'HH':'mm"
    };

    private TimeQuestion question;

    public TimeAnswer (TimeQuestion question, DataModelNode parent,
        AnswerListener listener)
    {
        super(parent, listener);
        Utils.assertTrue(question != null);
        this.question = question;
    }

    @Override
    public TimeQuestion getQuestion()
    {
        return question;
    }

    @Override
    public TimeQuestionController createController()
    {
        return new TimeQuestionController(this);
    }

    @Override
    public boolean hasDatePart()
    {
        return false;
    }

    @Override
    public boolean hasTimePart()
    {
        return true;
    }

    @Override
    protected String[] getParseFormat()
    {
        return PARSE_FORMATS;
    }

    @Override
    protected String getWriteFormat ()
    {
        return WRITE_FORMAT;
    }
}
