/*
 * Typed view through which expressions read a date-time operand. Expression.asDateTime returns it.
 */
package com.garlelor.android.forms.data.expressions;

import java.util.Date;

/**
 * getDateTimeValue may return null, meaning no value. The part flags tell which parts of the Date
 * are meaningful: a date-only value has no time part, and a time-only value has no date part.
 */
public interface DateTimeValue extends Value
{
    // date-time value
    public Date getDateTimeValue ();
    public boolean hasDatePart ();
    public boolean hasTimePart ();
}
