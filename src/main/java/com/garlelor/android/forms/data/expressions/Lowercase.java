package com.garlelor.android.forms.data.expressions;

/**
 * Function returning the text of its single argument in lower case, or null when the argument has
 * no text.
 */
final class Lowercase extends Expression implements Function {

    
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
        if (args == null || args.itemCount() != 1)
            throw new IllegalStateException("only accepts single argument");
        args.validate();
    }


    @Override
    public String getValue() {
        String value = args.getItem(0).getValue();
        // The no-argument toLowerCase uses the default locale, so the result can depend on the
        // locale setting of the device.
        return value == null ? null : value.toLowerCase();
    }


    @Override
    public boolean hasValue() {
        String value = getValue();
        // An empty string counts as no value, just as null does.
        return value != null && value.length() > 0;
    }


    @Override
    public void substituteNode(DataModelNode existingNode, DataModelNode replacementNode) {
        args.substituteNode(existingNode, replacementNode);
    }
    

}
