/*
 * Root of the expression tree. Each node keeps a link to its enclosing operator and answers type
 * queries, and subclasses override the isX/asX pair for their own kind. The parser builds the
 * tree, validate checks it before any value is read, and substituteNode rebinds data nodes
 * afterwards.
 */
package com.garlelor.android.forms.data.expressions;

/**
 * Base of every node in a parsed expression tree. Each isX() query reports whether the value is of
 * that kind, and the matching asX() gives the typed view. By default an expression is of no kind
 * and its typed views are null.
 */
public abstract class Expression implements Value
{
    // the enclosing operator, or null
    private Expression parent;


    // tree links

    Expression getParent ()
    {
        return parent;
    }
    /**
     * Package-private, so only code in this package links nodes together.
     */
    void setParent (Expression parent)
    {
        this.parent = parent;
    }

    // type queries

    public boolean isBoolean ()
    {
        return false;
    }
    /**
     * A subclass that returns true from an isX must return a non-null asX, because callers such as
     * the date-time functions call asX once isX has passed.
     */
    public BooleanValue asBoolean ()
    {
        return null;
    }

    public boolean isNumeric ()
    {
        return false;
    }
    public NumericValue asNumeric ()
    {
        return null;
    }

    public boolean isDateTime ()
    {
        return false;
    }
    public DateTimeValue asDateTime ()
    {
        return null;
    }

    public boolean isList ()
    {
        return false;
    }
    public ValueList asList ()
    {
        return null;
    }

    public boolean isLocation ()
    {
        return false;
    }
    public LocationValue asLocation ()
    {
        return null;
    }

    /**
     * Checks the structure and the operand types of the tree and throws IllegalStateException when
     * they are wrong. The value getters cast without checks, so they rely on this having passed.
     */
    public abstract void validate ();

    /**
     * Replaces every reference to existingNode in the tree with replacementNode. Nodes are matched
     * by identity.
     */
    public abstract void substituteNode (DataModelNode existingNode, DataModelNode replacementNode);

}
