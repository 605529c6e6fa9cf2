/*
 * Shared behaviour of every date-time expression. It reports itself as a date-time and serves as
 * its own typed view. It derives getValue and hasValue from getDateTimeValue and the part flags.
 * The two static helpers reduce a Date to its time or its date, working through Calendar in the
 * default zone.
 */
package com.garlelor.android.forms.data.expressions;

import com.garlelor.android.forms.data.answers.DateAnswer;
import com.garlelor.android.forms.data.answers.DateTimeAnswer;
import com.garlelor.android.forms.data.answers.TimeAnswer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Base for expressions whose value is a date-time. The string form uses the write format of the
 * matching answer type, so a calculated value parses back into a date, time or date-time answer.
 */
abstract class DateTimeExpression extends Expression implements DateTimeValue
{
    // Expression overrides

    @Override
    public boolean isDateTime ()
    {
        return true;
    }
    @Override
    public DateTimeValue asDateTime ()
    {
        return this;
    }

    // value forwarders
    @Override
    public String getValue ()
    {
        Date v = this.getDateTimeValue();
        if (v == null)
            return null;
        // Date only and time only have their own formats. Anything else keeps both parts.
        String format = DateTimeAnswer.WRITE_FORMAT;
        // A value with both flags true, or both false, falls back to DateTimeAnswer's format.
        if (hasDatePart() && !hasTimePart())
            format = DateAnswer.WRITE_FORMAT;
        else if (!hasDatePart() && hasTimePart())
            format = TimeAnswer.WRITE_FORMAT;
        // Latin digits and the default time zone, like the answers themselves.
        return new SimpleDateFormat(format, Locale.US).format(v);
    }
    @Override
    public boolean hasValue ()
    {
        // This evaluates the whole date-time, as getValue does, so a subclass's getDateTimeValue
        // runs again here.
        return this.getDateTimeValue() != null;
    }

    // part stripping, in the default time zone

    /**
     * Keeps the time of day and moves it to 1 January 1970, so time-only values compare by time.
     */
    static Date removeDatePart (Date value)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(value);
        // Only year, month and day are set; the hour through the millisecond stay as they are in
        // value.
        cal.set(1970, Calendar.JANUARY, 1);
        return cal.getTime();
    }

    /**
     * Keeps the date and sets the time to midnight.
     */
    static Date removeTimePart (Date value)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(value);
        // HOUR_OF_DAY is used rather than HOUR, so an afternoon time also goes to midnight rather
        // than noon.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

}
