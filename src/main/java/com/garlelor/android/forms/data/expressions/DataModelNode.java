/*
 * Read-only navigation over the data model tree. It exposes a node's name and path, its links up
 * to the parent and the root, and its children by name or by position. Path resolution and
 * substitution compare the nodes it returns.
 */
package com.garlelor.android.forms.data.expressions;

import java.util.Vector;

/**
 * A node of the data model tree: the submission at the root, with answers and repeat groups below
 * it. Node expressions and path resolution walk the tree through this interface.
 */
public interface DataModelNode {

  String getNodeName();

  /**
   * Absolute path, for example "/model/q" or "/model/rep[0]/q".
   */
  String getPath();

  DataModelNode getRoot();

  /**
   * Null for the root.
   */
  DataModelNode getParent();

  /**
   * All children with the given name. May return null when there are none.
   */
  Vector<DataModelNode> getChildren(String nodeName);

  DataModelNode getChild(String nodeName);

  DataModelNode getChild(int index);

  int childCount();

}
