/*
 * Holds the two operands of a binary numeric operator, keeps their parent links, checks that they
 * are numeric and gives subclasses their values as Numbers. validate must have passed before
 * leftValue or rightValue is called, since both cast through asNumeric without checking.
 */
package com.garlelor.android.forms.data.expressions;

/**
 * Base for numeric operators with two numeric operands.
 */
abstract class NumericBinaryExpression extends NumericExpression implements BinaryOperator
{
    // operands
    protected Expression left;
    protected Expression right;

    @Override
    public Expression getLeft()
    {
        return left;
    }

    @Override
    public void setLeft (Expression expr)
    {
        // The operand gets a parent link back to this operator. Null is accepted here and rejected
        // later by validate.
        this.left = expr;
        if (expr != null)
            expr.setParent(this);
    }

    @Override
    public Expression getRight()
    {
        return right;
    }

    @Override
    public void setRight (Expression expr)
    {
        this.right = expr;
        if (expr != null)
            expr.setParent(this);
    }

    /**
     * Returns null when the operand has no value.
     */
    protected Number leftValue()
    {
        return left.asNumeric().getNumericValue();
    }
    protected Number rightValue()
    {
        return right.asNumeric().getNumericValue();
    }

    /**
     * Checks both operands before recursing into them, so leftValue and rightValue can call
     * asNumeric.
     */
    @Override
    public void validate()
    {
        if (left == null || !left.isNumeric()) {
            throw new IllegalStateException("left operand must be non-null numeric");
        }
        if (right == null || !right.isNumeric()) {
            throw new IllegalStateException("right operand must be non-null numeric");
        }
        // Recursion comes only after both checks, so a non-numeric operand is reported at this
        // level before any error deeper in the tree.
        left.validate();
        right.validate();
    }

    /**
     * Node substitution is forwarded to both operands.
     */
    @Override
    public void substituteNode (DataModelNode existingNode, DataModelNode replacementNode)
    {
        // Both operands must be set, as validate ensures; a literal operand ignores the call.
        left.substituteNode(existingNode, replacementNode);
        right.substituteNode(existingNode, replacementNode);
    }

}
