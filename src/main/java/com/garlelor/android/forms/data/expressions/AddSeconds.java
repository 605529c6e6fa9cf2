/*
 * Adds seconds using Calendar.add, which carries into minutes, e.g. 10:00:50 plus 20 gives
 * 10:01:10.
 */
package com.garlelor.android.forms.data.expressions;

import java.util.Calendar;

final class AddSeconds extends DateTimeAdditionFunction
{
    @Override
    public boolean hasTimePart()
    {
        return true;
    }

    @Override
    protected void add (Calendar calendar, int value)
    {
        calendar.add(Calendar.SECOND, value);
    }
}
