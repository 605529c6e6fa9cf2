/*
 * Date-time less-than: a comparison result maps to true only when it is negative, so equal
 * date-times give false.
 */
package com.garlelor.android.forms.data.expressions;

final class LessThanDateTime extends OrderedDateTimeComparison {

    
    public LessThanDateTime() { }


    @Override
    public double getPrecendence() {
        return 6.0;
    }


    @Override
    protected boolean getBooleanValue(int comparisonResult) {
        return comparisonResult < 0;
    }

}
