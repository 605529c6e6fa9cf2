/*
 * Keeps the argument list of a numeric function call and gives subclasses each argument's value as
 * a Number once validate has confirmed that all the arguments are numeric.
 */
package com.garlelor.android.forms.data.expressions;

/**
 * Base for numeric functions over one or more numeric arguments.
 */
abstract class NumericFunction extends NumericExpression implements Function
{
    protected ExpressionList args;

    @Override
    public void setArgs (ExpressionList args, DataModelNode node)
    {
        // The context node is not kept, and an empty list still counts as given for hasArgs.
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

    /**
     * At least one argument is required, and every argument must be numeric before the list is
     * validated, so argValue can call asNumeric.
     */
    @Override
    public void validate()
    {
        boolean valid = args != null && args.itemCount() > 0;
        // valid is tested first, so when args is null neither the loop body nor itemCount is
        // reached and the check fails without a NullPointerException.
        for (int i=0; valid && i<args.itemCount(); i++) {
            if (!args.getItem(i).isNumeric())
                valid = false;
        }
        if (!valid) {
            throw new IllegalStateException("function requires one or more numeric arguments");
        }
        this.args.validate();
    }

    /**
     * Returns null when the argument has no value.
     */
    protected Number argValue (int index)
    {
        return args.getItem(index).asNumeric().getNumericValue();
    }

    protected int argCount ()
    {
        // Works before validate too, giving 0 when no list was given.
        return args == null ? 0 : args.itemCount();
    }

    @Override
    public void substituteNode (DataModelNode existingNode, DataModelNode replacementNode)
    {
        this.args.substituteNode(existingNode, replacementNode);
    }

}
