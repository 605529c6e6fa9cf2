/*
 * Joins the string values of its arguments in order. With no argument list the value is the empty
 * string, and hasValue is false whenever the joined text is empty.
 */
package com.garlelor.android.forms.data.expressions;

final class Concat extends Expression implements Function
{
    private ExpressionList args;

    @Override
    public void setArgs (ExpressionList args, DataModelNode node)
    {
        this.args = args;
    }

    @Override
    public boolean hasArgs ()
    {
        return this.args != null;
    }

    @Override
    public boolean deferArgumentParsing()
    {
        return false;
    }

    @Override
    public void validate()
    {
        if (this.args != null) {
            this.args.validate();
        }
    }

    // value
    public String getValue()
    {
        if (this.args == null) {
            return "";
        }
        StringBuffer result = new StringBuffer();
        // Null values are skipped, so the arguments "a", null, "b" give "ab".
        for (int i=0; i<args.itemCount(); i++) {
            String val = args.getItem(i).getValue();
            if (val != null)
                result.append(val);
        }
        return result.toString();
    }
    public boolean hasValue()
    {
        String val = this.getValue();
        return val != null && val.length() > 0;
    }

    /**
     * Unlike getValue, this uses args with no null check, so setArgs must have supplied a list
     * first.
     */
    @Override
    public void substituteNode (DataModelNode existingNode, DataModelNode replacementNode)
    {
        this.args.substituteNode(existingNode, replacementNode);
    }
}
