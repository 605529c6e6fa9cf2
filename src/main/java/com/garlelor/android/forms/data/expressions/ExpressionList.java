package com.garlelor.android.forms.data.expressions;

import java.util.Vector;

/**
 * The parsed arguments of a function call, in order.
 */
final class ExpressionList implements ValueList
{
    private final Vector<Expression> items;

    ExpressionList (Vector<Expression> items)
    {
        this.items = new Vector<Expression>(items);
    }

    @Override
    public int itemCount ()
    {
        return items.size();
    }

    @Override
    public Expression getItem (int index)
    {
        return items.elementAt(index);
    }

    /**
     * Validates every item, in order.
     */
    public void validate ()
    {
        for (Expression item : items)
            item.validate();
    }

    /**
     * Node substitution is forwarded to every item.
     */
    public void substituteNode (DataModelNode existingNode, DataModelNode replacementNode)
    {
        for (Expression item : items)
            item.substituteNode(existingNode, replacementNode);
    }
}
