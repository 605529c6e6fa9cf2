/*
 * Adds minutes using Calendar.add, which carries into hours and days, e.g. 10:50 plus 15 gives
 * 11:05.
 */
package com.garlelor.android.forms.data.expressions;

import java.util.Calendar;

final class AddMinutes extends DateTimeAdditionFunction
{
    @Override
    public boolean hasTimePart()
    {
        return true;
    }

    @Override
    protected void add (Calendar calendar, int value)
    {
        calendar.add(Calendar.MINUTE, value);
    }
}
