/*
 * Numeric less-than comparison that yields null, not false, when either operand has no numeric
 * value.
 */
package com.garlelor.android.forms.data.expressions;

final class LessThan extends OrderedComparison {

    
    public LessThan() { }


    @Override
    public double getPrecendence() {
        // Same precedence, 6.0, as LessThanOrEqualTo and NotEqualTo.
        return 6.0;
    }


    @Override
    public Boolean getBooleanValue() {
        Number leftNumber = leftValue();
        Number rightNumber = rightValue();
        return (leftNumber == null || rightNumber == null) ? null : leftNumber.lessThan(rightNumber);
    }

}
