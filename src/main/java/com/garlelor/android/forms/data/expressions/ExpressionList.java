/*
 * Holds a function's arguments in one of two forms: already parsed, or as token lists that are
 * parsed again on every read against the context node. Every accessor goes through items(). For a
 * deferred list, itemCount, getItem and validate each parse again, so they can see different
 * counts if the data model changes between calls.
 */
package com.garlelor.android.forms.data.expressions;

import java.util.List;
import java.util.Vector;

/**
 * The parsed arguments of a function call, in order.
 */
final class ExpressionList implements ValueList
{
    private final Vector<Expression> items;

    // for deferred arguments, their tokens and the node their paths start from
    private final Vector<List<Token>> deferredArguments;
    /**
     * Not final, because substituteNode may replace it.
     */
    private DataModelNode contextNode;

    ExpressionList (Vector<Expression> items)
    {
        // The vector is copied, so later changes to the caller's vector do not change the
        // arguments.
        this.items = new Vector<Expression>(items);
        this.deferredArguments = null;
    }

    /**
     * A deferred list parses its arguments each time its items are read, so a path through a
     * repeat gives one item for each group there is then.
     */
    ExpressionList (Vector<List<Token>> arguments, DataModelNode contextNode)
    {
        this.items = null;
        this.deferredArguments = arguments;
        this.contextNode = contextNode;
    }

    private Vector<Expression> items ()
    {
        if (deferredArguments == null)
            return items;
        // A lone path may add zero, one or many items: a path through a repeat with three groups
        // adds three.
        Vector<Expression> parsed = new Vector<Expression>();
        for (List<Token> argument : deferredArguments)
            ExpressionParser.addDeferredItems(argument, contextNode, parsed);
        return parsed;
    }

    @Override
    public int itemCount ()
    {
        return items().size();
    }

    @Override
    public Expression getItem (int index)
    {
        return items().elementAt(index);
    }

    /**
     * Validates every item, in order.
     */
    public void validate ()
    {
        for (Expression item : items())
            item.validate();
    }

    /**
     * Node substitution is forwarded to every item.
     */
    public void substituteNode (DataModelNode existingNode, DataModelNode replacementNode)
    {
        // Deferred items are parsed afresh from the context node, so that is what changes.
        if (deferredArguments != null && contextNode == existingNode)
            contextNode = replacementNode;
        // For a deferred list this walks a fresh parse that is then dropped, so only the
        // contextNode change above lasts.
        for (Expression item : items())
            item.substituteNode(existingNode, replacementNode);
    }
}
