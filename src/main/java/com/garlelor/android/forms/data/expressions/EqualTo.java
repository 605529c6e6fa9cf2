/*
 * The "=" operator; its result comes from the inherited operandsMatch.
 */
package com.garlelor.android.forms.data.expressions;

final class EqualTo extends UnorderedComparison{


    public EqualTo() { }


    @Override
    public double getPrecendence() {
        // The parser compares this number to group operators; a higher value binds tighter.
        return 6.0;
    }


    @Override
    public Boolean getBooleanValue() {
        // Never null, like NotEqualTo.
        return operandsMatch();
    }

}
