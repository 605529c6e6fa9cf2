package com.garlelor.android.forms.data.expressions;

/**
 * Unary minus computed as zero minus the operand; an operand of 5 gives 0 - 5 = -5. Precedence
 * 16.0 binds tighter than Multiply (9.0).
 */
final class Negate extends NumericUnaryExpression {

    
    public Negate() { }


    @Override
    public double getPrecendence() {
        return 16.0;
    }


    @Override
    public Number getNumericValue() {
        return Number.subtract(new Number(0L), operandValue());
    }

}
