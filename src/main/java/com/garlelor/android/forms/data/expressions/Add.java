/*
 * Numeric addition expression with precedence 8, whose value is Number.add of the left and right
 * operand values.
 */
package com.garlelor.android.forms.data.expressions;

final class Add extends NumericBinaryExpression
{
    public double getPrecendence()
    {
        return 8;
    }

    @Override
    public Number getNumericValue()
    {
        return Number.add(leftValue(), rightValue());
    }
}
