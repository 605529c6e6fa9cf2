/*
 * Base for boolean functions that take no arguments: validate has nothing to check and
 * substitution has no effect.
 */
package com.garlelor.android.forms.data.expressions;

abstract class BooleanConstant extends BooleanExpression implements Function
{
    private boolean argsSet;

    BooleanConstant ()
    {}

    @Override
    public void validate ()
    {
        // none
    }

    @Override
    public void setArgs (ExpressionList args, DataModelNode node)
    {
        // A null or empty list is accepted, and either one marks the args as set, so hasArgs turns
        // true after any call that does not throw.
        if (args != null && args.itemCount() != 0)
            throw new IllegalArgumentException ("boolean constant cannot have arguments");
        argsSet = true;
    }

    @Override
    public boolean hasArgs ()
    {
        return argsSet;
    }

    @Override
    public boolean deferArgumentParsing()
    {
        return false;
    }

    @Override
    public void substituteNode (DataModelNode existingNode, DataModelNode replacementNode)
    {
    }
}
