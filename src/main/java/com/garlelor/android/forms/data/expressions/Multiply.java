package com.garlelor.android.forms.data.expressions;

/**
 * Product of the two numeric operands, computed by Number.multiply, at precedence 9.0.
 */
final class Multiply extends NumericBinaryExpression {


    public Multiply() { }


    @Override
    public double getPrecendence() {
        return 9.0;
    }


    @Override
    public Number getNumericValue() {
        return Number.multiply(leftValue(), rightValue());
    }

}
