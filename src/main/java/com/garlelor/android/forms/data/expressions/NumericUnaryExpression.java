/*
 * Holds the single operand of a unary numeric operator, links it back to this operator as its
 * parent, and gives subclasses its value as a Number once validate has confirmed it is numeric.
 */
package com.garlelor.android.forms.data.expressions;

/**
 * Base for numeric operators with a single numeric operand.
 */
abstract class NumericUnaryExpression extends NumericExpression implements UnaryOperator
{
    // operand
    protected Expression operand;

    @Override
    public Expression getOperand()
    {
        return operand;
    }

    @Override
    public void setOperand (Expression expr)
    {
        // The operand gets a parent link back to this operator. Null is accepted here and rejected
        // later by validate.
        this.operand = expr;
        if (expr != null)
            expr.setParent(this);
    }

    /**
     * Returns null when the operand has no value.
     */
    protected Number operandValue()
    {
        // operand must be set and numeric, as validate checks; the cast through asNumeric is not
        // checked again.
        return operand.asNumeric().getNumericValue();
    }

    /**
     * Checks the operand before recursing into it, so operandValue can call asNumeric.
     */
    @Override
    public void validate()
    {
        if (operand == null || !operand.isNumeric()) {
            throw new IllegalStateException("operand must be non-null numeric");
        }
        operand.validate();
    }

    @Override
    public void substituteNode (DataModelNode existingNode, DataModelNode replacementNode)
    {
        // Forwarded to the operand, which must be set.
        operand.substituteNode(existingNode, replacementNode);
    }

}
