package com.garlelor.android.forms.data.expressions;

/**
 * Binary operator that picks one item from its left operand by the numeric right operand. Type
 * queries follow the list operand, while value accessors forward to the item that indexedItem
 * selects. setLeft and setRight also make this indexer the parent of each operand they are given.
 */
final class ListIndexer extends Expression implements BinaryOperator {

    
    private Expression list;
    private Expression index;


    ListIndexer() { }


    @Override
    public Expression getLeft() {
        return list;
    }


    @Override
    public void setLeft(Expression expr) {
        list = expr;
        if (list != null)
            list.setParent(this);
    }


    @Override
    public Expression getRight() {
        return index;
    }


    @Override
    public void setRight(Expression expr) {
        index = expr;
        if (index != null)
            index.setParent(this);
    }


    /**
     * The operands' presence and the index type are checked, then the operands themselves.
     */
    @Override
    public void validate() {
        // Presence and index type are checked first, so a null operand is reported before validate
        // is called on anything nested.
        if (list == null)
            throw new IllegalStateException("list cannot be null");
        if (index == null || !index.isNumeric())
            throw new IllegalStateException("list index must be non-null numeric");
        list.validate();
        index.validate();
    }


    @Override
    public double getPrecendence() {
        // Precedence 19.0 is higher than any other operator here, so indexing binds tighter than
        // Negate (16.0) and Multiply (9.0).
        return 19.0;
    }


    @Override
    public boolean isBoolean() {
        // The type comes from the list operand, not from the selected item, so it is known before
        // any index is evaluated.
        return list.isBoolean();
    }


    @Override
    public BooleanValue asBoolean() {
        return indexedItem().asBoolean();
    }


    @Override
    public boolean isDateTime() {
        return list.isDateTime();
    }


    @Override
    public DateTimeValue asDateTime() {
        return indexedItem().asDateTime();
    }


    @Override
    public boolean isNumeric() {
        return list.isNumeric();
    }


    @Override
    public NumericValue asNumeric() {
        return indexedItem().asNumeric();
    }


    @Override
    public String getValue() {
        return indexedItem().getValue();
    }


    @Override
    public boolean hasValue() {
        // A valueless index gives a null item, which is reported here as no value.
        Expression item = indexedItem();
        return item != null && item.hasValue();
    }


    /**
     * Returns the indexed list item.
     */
    private Expression indexedItem() {
        // A fractional index is truncated by intValue(), so 2.7 selects item 2. A non-list operand
        // is returned whatever the index is. An index with no value selects nothing.
        Number idx = index.asNumeric().getNumericValue();
        if (idx == null)
            return null;
        // The ValueList cast depends on isList being true; a NodeExpression list answers getItem
        // by searching its same-named sibling nodes.
        return list.isList() ? ((ValueList) list).getItem(idx.intValue()) : list;
    }


    @Override
    public void substituteNode(DataModelNode existingNode, DataModelNode replacementNode) {
        list.substituteNode(existingNode, replacementNode);
        index.substituteNode(existingNode, replacementNode);
    }

}
