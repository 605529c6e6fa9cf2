/*
 * Adds hours using Calendar.add, which carries into the date, e.g. 23:00 plus 2 gives 01:00 the
 * next day.
 */
package com.garlelor.android.forms.data.expressions;

import java.util.Calendar;

final class AddHours extends DateTimeAdditionFunction
{
    @Override
    public boolean hasTimePart()
    {
        return true;
    }

    @Override
    protected void add (Calendar calendar, int value)
    {
        calendar.add(Calendar.HOUR_OF_DAY, value);
    }
}
