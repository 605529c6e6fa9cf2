/*
 * Wraps a Number fixed at construction; with no operands or node references, validation and node
 * substitution have nothing to do.
 */
package com.garlelor.android.forms.data.expressions;

/**
 * A number written in an expression.
 */
final class NumericLiteral extends NumericExpression
{
    private final Number value;

    NumericLiteral (Number value)
    {
        this.value = value;
    }

    @Override
    public Number getNumericValue ()
    {
        return value;
    }

    @Override
    public void validate ()
    {
    }

    @Override
    public void substituteNode (DataModelNode existingNode, DataModelNode replacementNode)
    {
    }
}
