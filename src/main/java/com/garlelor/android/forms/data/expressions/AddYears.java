/*
 * Adds years using Calendar.add, which clamps Feb 29 to Feb 28 in a non-leap year.
 */
package com.garlelor.android.forms.data.expressions;

import java.util.Calendar;

final class AddYears extends DateTimeAdditionFunction
{
    @Override
    public boolean hasDatePart()
    {
        return true;
    }

    @Override
    protected void add (Calendar calendar, int value)
    {
        calendar.add(Calendar.YEAR, value);
    }
}
