package com.garlelor.android.forms.data.expressions;

/**
 * Wraps a data model node as an expression and as a one-item list. Each type query tests whether
 * the node implements the matching value interface, and each as method casts the node to it, so a
 * caller that skips the type query can get a ClassCastException. Index 0 is the wrapped node
 * itself; any other index searches the parent of the node for the nth child with the same node
 * name, which lets repeated sibling nodes be reached by index. substituteNode swaps the wrapped
 * node when it is the one being replaced.
 */
final class NodeExpression extends Expression implements ValueList {
    
    
    private DataModelNode node;


    NodeExpression(DataModelNode node) {
        this.node = node;
    }
    
    
    @Override
    public void validate() {
        if (node == null)
            throw new IllegalStateException("null data model node");
    }
    
    
    public DataModelNode getDataModelNode() {
        return node;
    }
    
    
    @Override
    public boolean isBoolean() {
        return node instanceof BooleanValue;
    }


    @Override
    public BooleanValue asBoolean() {
        return (BooleanValue) node;
    }


    @Override
    public boolean isDateTime() {
        return node instanceof DateTimeValue;
    }


    @Override
    public DateTimeValue asDateTime() {
        return (DateTimeValue) node;
    }


    @Override
    public boolean isNumeric() {
        return node instanceof NumericValue;
    }


    @Override
    public NumericValue asNumeric() {
        return (NumericValue) node;
    }


    @Override
    public boolean isList() {
        return true;
    }


    @Override
    public ValueList asList() {
        return this;
    }


    @Override
    public boolean isLocation() {
        return node instanceof LocationValue;
    }


    @Override
    public LocationValue asLocation() {
        return (LocationValue) node;
    }


    @Override
    public String getValue() {
        // A node that is not a Value has a null value, and hasValue gives false for it.
        return node instanceof Value ? ((Value) node).getValue() : null;
    }
    
    
    @Override
    public boolean hasValue() {
        return node instanceof Value ? ((Value) node).hasValue() : false;
    }


    @Override
    public Expression getItem(int index) {
        // Index 0 always returns this expression, even when other same-named siblings come before
        // this node.
        NodeExpression result = this;//default return is this node expression
        if (index != 0){
            result = null;//default return is now null
            String nodeName = node.getNodeName();
            DataModelNode parent = node.getParent();
            // An unnamed node or one with no parent has no siblings to search, so any nonzero
            // index ends in the exception below.
            if (nodeName != null && parent != null) {
                int i = -1;
                // The count includes this node itself; with siblings a, b, a, a and node name a,
                // index 2 gives the third a, and index 3 throws.
                for (int j = 0; j < parent.childCount(); ++j) {
                    DataModelNode child = parent.getChild(j);
                    if (nodeName.equals(child.getNodeName())) {
                        ++i;
                        if (i == index) {
                            result = new NodeExpression(child);
                            break;//exit the loop
                        }
                    }
                }
            }
            if (result == null)
                throw new IndexOutOfBoundsException("No node at index " + index);
        }
        return result;
    }


    @Override
    public int itemCount() {
        return 1;
    }


    @Override
    public void substituteNode(DataModelNode existingNode, DataModelNode replacementNode) {
        // Both arguments are checked even when this node is not the one being replaced, so a null
        // argument fails on every node expression it reaches.
        if (existingNode == null || replacementNode == null)
            throw new IllegalStateException("null data model substitution node");
        // Matched by reference identity, not by equals.
        if (node == existingNode)
            node = replacementNode;
    }

}
