/*
 * An operator with a settable left and right operand expression.
 */
package com.garlelor.android.forms.data.expressions;

interface BinaryOperator extends Operator
{
    public Expression getLeft ();
    public void setLeft (Expression expr);
    public Expression getRight ();
    public void setRight (Expression expr);
}
