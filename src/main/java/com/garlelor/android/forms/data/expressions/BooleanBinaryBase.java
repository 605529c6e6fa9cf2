/*
 * Base for boolean-valued operators with two operand expressions. Setting a non-null operand also
 * makes this expression its parent, so setLeft and setRight are the way to attach operands.
 */
package com.garlelor.android.forms.data.expressions;

abstract class BooleanBinaryBase extends BooleanExpression implements BinaryOperator
{
    // operands
    protected Expression left;
    protected Expression right;

    // construction
    BooleanBinaryBase ()
    {}

    @Override
    public Expression getLeft()
    {
        return left;
    }

    @Override
    public void setLeft (Expression expr)
    {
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
     * Both operands are used with no null check, so both must be set before substitution, or a
     * NullPointerException follows.
     */
    @Override
    public void substituteNode (DataModelNode existingNode, DataModelNode replacementNode)
    {
        // operands can be managed nodes
        left.substituteNode(existingNode, replacementNode);
        right.substituteNode(existingNode, replacementNode);
    }

}
