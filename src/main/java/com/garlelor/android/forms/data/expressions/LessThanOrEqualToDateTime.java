/*
 * Date-time less-than-or-equal: a comparison result of zero, meaning equal date-times, counts as
 * true.
 */
package com.garlelor.android.forms.data.expressions;

final class LessThanOrEqualToDateTime extends OrderedDateTimeComparison {

    
    public LessThanOrEqualToDateTime() { }


    @Override
    public double getPrecendence() {
        return 6.0;
    }


    @Override
    protected boolean getBooleanValue(int comparisonResult) {
        return comparisonResult <= 0;
    }

}
