/*
 * Boolean function that tests whether the first argument's string value contains the second's.
 * validate demands exactly two arguments before it validates them.
 */
package com.garlelor.android.forms.data.expressions;

final class Contains extends BooleanExpression implements Function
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
        if (this.args == null || this.args.itemCount() != 2) {
            throw new IllegalStateException("requires exactly two arguments");
        }
        this.args.validate();
    }

    // value
    public Boolean getBooleanValue()
    {
        // An empty or null search text is always found, even in an empty container, and an empty
        // container finds nothing else. The test is case-sensitive, so ("abc","bc") is true and
        // ("abc","BC") is false.
        String container = args.getItem(0).getValue();
        String containee = args.getItem(1).getValue();
        if (containee == null || containee.length()==0)
            return Boolean.valueOf(true);
        else if (container == null || container.length()==0)
            return Boolean.valueOf(false);
        else
            return Boolean.valueOf(container.indexOf(containee)!=-1);
    }

    @Override
    public void substituteNode (DataModelNode existingNode, DataModelNode replacementNode)
    {
        this.args.substituteNode(existingNode, replacementNode);
    }
}
