package com.garlelor.android.forms.data.expressions;

/**
 * Inequality as the negation of operandsMatch, so unlike the ordered comparisons it never returns
 * null.
 */
final class NotEqualTo extends UnorderedComparison{


    public NotEqualTo() { }


    @Override
    public double getPrecendence() {
        return 6.0;
    }


    @Override
    public Boolean getBooleanValue() {
        return !operandsMatch();
    }

}
