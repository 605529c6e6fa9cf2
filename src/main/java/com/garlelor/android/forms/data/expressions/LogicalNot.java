package com.garlelor.android.forms.data.expressions;

/**
 * Function not(x) that inverts its one boolean argument and returns null when that argument has no
 * value.
 */
final class LogicalNot extends BooleanExpression implements Function {

    
    private ExpressionList args;
    
    @Override
    public void setArgs(ExpressionList args, DataModelNode node) {
        this.args = args;
    }


    @Override
    public boolean hasArgs() {
        return args != null;
    }


    @Override
    public boolean deferArgumentParsing() {
        return false;
    }


    @Override
    public void validate() {
        // The argument type is checked before args.validate, so a non-boolean argument is rejected
        // with this message rather than with one from inside the argument.
        if (args == null || args.itemCount() != 1 || !args.getItem(0).isBoolean())
            throw new IllegalStateException("not(...) requires a single boolean argument");
        args.validate();
    }


    @Override
    public Boolean getBooleanValue() {
        Boolean result = null;
        // Depends on validate having passed: item 0 exists and is boolean, so asBoolean is called
        // without a check.
        Boolean operand = args.getItem(0).asBoolean().getBooleanValue();
        if (operand != null)
            result = !operand;
        return result;
    }


    @Override
    public void substituteNode(DataModelNode existingNode, DataModelNode replacementNode) {
        args.substituteNode(existingNode, replacementNode);
    }
    

}
