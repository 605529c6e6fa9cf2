package com.garlelor.android.forms.data.expressions;

/**
 * Logical exclusive or of two boolean operands.
 */
final class LogicalXor extends BooleanBinaryExpression {

    public LogicalXor() { }


    @Override
    public double getPrecendence() {
        // Precedence 4.5 places xor between LogicalAnd (5.0) and LogicalOr (4.0).
        return 4.5;
    }


    @Override
    public Boolean getBooleanValue() {
        Boolean leftBoolean = leftValue();
        Boolean rightBoolean = rightValue();
        // Null when either side has no value; otherwise true only when the sides differ.
        return (leftBoolean == null || rightBoolean == null) ? null : leftBoolean ^ rightBoolean;
    }

}
