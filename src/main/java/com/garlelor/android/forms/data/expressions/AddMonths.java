/*
 * Adds months using Calendar.add, which clamps the day to the month's length, e.g. Jan 31 plus 1
 * gives the end of February.
 */
package com.garlelor.android.forms.data.expressions;

import java.util.Calendar;

final class AddMonths extends DateTimeAdditionFunction
{
    @Override
    public boolean hasDatePart()
    {
        return true;
    }

    @Override
    protected void add (Calendar calendar, int value)
    {
        calendar.add(Calendar.MONTH, value);
    }
}
