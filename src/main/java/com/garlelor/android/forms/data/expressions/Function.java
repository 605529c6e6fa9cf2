package com.garlelor.android.forms.data.expressions;

/**
 * A function call, name(arg, ...). The arguments are checked later by validate.
 */
interface Function
{
    /**
     * args may be null or empty for a call with nothing inside the parentheses. node is the
     * context node of the expression.
     */
    public void setArgs (ExpressionList args, DataModelNode node);

    /**
     * Whether the call form, with its argument list, was given.
     */
    public boolean hasArgs ();

    /**
     * Whether the arguments are to be parsed or resolved when they are read, not up front.
     */
    public boolean deferArgumentParsing ();
}
