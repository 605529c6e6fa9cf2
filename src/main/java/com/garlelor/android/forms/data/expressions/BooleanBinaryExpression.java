/*
 * Binary boolean operator whose operands must both be boolean. validate checks each operand's
 * type, then validates it recursively.
 */
package com.garlelor.android.forms.data.expressions;

abstract class BooleanBinaryExpression extends BooleanBinaryBase
{
    /**
     * Reads through asBoolean, which validate has confirmed; the result may be null when the
     * operand has no value.
     */
    public Boolean leftValue()
    {
        return left.asBoolean().getBooleanValue();
    }
    public Boolean rightValue()
    {
        return right.asBoolean().getBooleanValue();
    }

    @Override
    public void validate()
    {
        if (left == null || !left.isBoolean()) {
            throw new IllegalStateException("left operand must be non-null boolean");
        }
        if (right == null || !right.isBoolean()) {
            throw new IllegalStateException("right operand must be non-null boolean");
        }
        left.validate();
        right.validate();
    }
}
