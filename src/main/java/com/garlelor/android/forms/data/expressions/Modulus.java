package com.garlelor.android.forms.data.expressions;

/**
 * Remainder of left divided by right, computed by Number.modulus, at the same precedence 9.0 as
 * Multiply.
 */
final class Modulus extends NumericBinaryExpression{

    
    public Modulus() { }


    @Override
    public double getPrecendence() {
        return 9.0;
    }


    @Override
    public Number getNumericValue() {
        return Number.modulus(leftValue(), rightValue());
    }

}
