package com.garlelor.android.forms.data.expressions;

import java.util.Calendar;

final class Month extends DateTimeElementFunction {

    
    public Month() { }


    //note that calendar indexes months from zero
    @Override
    protected int getNumericValue(Calendar calendarValue) {
        // For example, January is returned as 1 and December as 12.
        return calendarValue.get(Calendar.MONTH) + 1;
    }

}
