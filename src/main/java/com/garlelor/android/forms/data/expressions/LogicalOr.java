package com.garlelor.android.forms.data.expressions;

/**
 * Logical or of two boolean operands with the lowest precedence here, 4.0.
 */
final class LogicalOr extends BooleanBinaryExpression {

    
    public LogicalOr() { }


    @Override
    public double getPrecendence() {
        return 4.0;
    }


    @Override
    public Boolean getBooleanValue() {
        Boolean leftBoolean = leftValue();
        Boolean rightBoolean = rightValue();
        // Unlike LogicalAnd, an operand with no value counts as false and the result is never
        // null: null or true gives true, and null or null gives false.
        return (leftBoolean != null && leftBoolean) || (rightBoolean != null && rightBoolean);
    }

}
