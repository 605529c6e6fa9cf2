package com.garlelor.android.forms.data.expressions;

import java.util.Calendar;

/**
 * Extracts the minute within the hour, 0 to 59, from a date-time through Calendar.MINUTE.
 */
final class Minute extends DateTimeElementFunction {

    
    public Minute() { }


    @Override
    protected int getNumericValue(Calendar calendarValue) {
        return calendarValue.get(Calendar.MINUTE);
    }

}
