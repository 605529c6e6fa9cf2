/*
 * Holds literal text fixed at construction; with no operands or node references, validation and
 * node substitution have nothing to do.
 */
package com.garlelor.android.forms.data.expressions;

/**
 * Quoted text in an expression. Like the string functions, it has a value only when not empty.
 */
final class StringLiteral extends Expression
{
    private final String value;

    StringLiteral (String value)
    {
        this.value = value;
    }

    @Override
    public String getValue ()
    {
        return value;
    }

    @Override
    public boolean hasValue ()
    {
        // value must be non-null, since length is called on it.
        return value.length() > 0;
    }

    @Override
    public void validate ()
    {
    }

    @Override
    public void substituteNode (DataModelNode existingNode, DataModelNode replacementNode)
    {
    }
}
