/*
 * Adds a whole number of days using Calendar.add, so month and year roll over, e.g. Jan 31 plus 1
 * gives Feb 1.
 */
package com.garlelor.android.forms.data.expressions;

import java.util.Calendar;

final class AddDays extends DateTimeAdditionFunction
{
    @Override
    public boolean hasDatePart()
    {
        return true;
    }

    @Override
    protected void add (Calendar calendar, int value)
    {
        calendar.add(Calendar.DATE, value);
    }
}
