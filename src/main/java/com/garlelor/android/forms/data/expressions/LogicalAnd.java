package com.garlelor.android.forms.data.expressions;

/**
 * Logical and of two boolean operands with precedence 5.0, which binds tighter than LogicalXor
 * (4.5) and LogicalOr (4.0).
 */
final class LogicalAnd extends BooleanBinaryExpression {

    
    public LogicalAnd() { }


    @Override
    public double getPrecendence() {
        return 5.0;
    }


    @Override
    public Boolean getBooleanValue() {
        Boolean leftBoolean = leftValue();
        Boolean rightBoolean = rightValue();
        // Either side having no value makes the result null, even when the other side is false:
        // null and false give null.
        return (leftBoolean == null || rightBoolean == null) ? null : leftBoolean && rightBoolean;
    }

}
