/*
 * Walks a slash-separated path one step at a time over a set of nodes, starting from a single
 * node. resolve follows one branch and may create repeat groups on the way, so its set never holds
 * more than one node. resolveAll fans out over every group and changes nothing.
 */
package com.garlelor.android.forms.data.expressions;

import java.util.Vector;

/**
 * Finds data model nodes by path. A path starting with "/" is absolute and its first step names
 * the root, as in "/model/q"; any other path starts at the given node. A step is a node name, "."
 * for the node itself or ".." for its parent. "rep[i]" names group i of the repeat rep, counted
 * from 0 as RepeatAnswer writes paths.
 */
public class PathResolver
{
	/**
	 * The node at the path, or null when nothing matches. Through a repeat, a plain name takes the
	 * first group and "rep[i]" group i; groups up to the one named are added, so answers can be
	 * loaded into groups that do not exist yet.
	 */
	public static DataModelNode resolve(DataModelNode node, String path)
	{
		Vector<DataModelNode> nodes = walk(node, path, true);
		// Each step in resolve maps one node to at most one, so the vector holds zero or one node.
		return nodes.isEmpty() ? null : nodes.firstElement();
	}

	/**
	 * Every node the path matches, through all the groups of a repeat, possibly none. No group is
	 * added.
	 */
	static Vector<DataModelNode> resolveAll(DataModelNode node, String path)
	{
		return walk(node, path, false);
	}

	private static Vector<DataModelNode> walk(DataModelNode node, String path, boolean addGroups)
	{
		Vector<DataModelNode> nodes = new Vector<DataModelNode>();
		// The -1 limit keeps trailing empty steps; "/model/q" splits into an empty step, "model"
		// and "q".
		String[] steps = path.split("/", -1);
		int first = 0;
		if (path.startsWith("/"))
		{
			// steps[0] is empty and steps[1] must name the root.
			node = node.getRoot();
			// A first step naming anything but the root, such as "/other/q" when the root is named
			// model, gives no match.
			if (steps.length < 2 || !steps[1].equals(node.getNodeName()))
				return nodes;
			first = 2;
		}
		nodes.add(node);
		for (int i = first; i < steps.length; i++)
			nodes = step(nodes, steps[i], addGroups);
		return nodes;
	}

	/**
	 * The nodes one step on from each of the given nodes.
	 */
	private static Vector<DataModelNode> step(Vector<DataModelNode> nodes, String step, boolean addGroups)
	{
		Vector<DataModelNode> next = new Vector<DataModelNode>();
		int bracket = step.indexOf('[');
		String name = bracket < 0 ? step : step.substring(0, bracket);
		// For "rep[2]" the name is "rep" and the index is the text between '[' and the last
		// character, 2; without a bracket the index is -1. A non-numeric index makes parseInt
		// throw NumberFormatException.
		int index = bracket < 0 ? -1 : Integer.parseInt(step.substring(bracket + 1, step.length() - 1));
		for (DataModelNode node : nodes)
		{
			if (step.equals("."))
				next.add(node);
			else if (step.equals(".."))
			{
				if (node.getParent() != null)
					next.add(node.getParent());
			}
			else if (addGroups)
			{
				// RepeatAnswer.getChild adds the first group, or the groups up to index.
				DataModelNode child = node.getChild(name);
				if (child != null && index >= 0)
					child = child.getChild(index);
				if (child != null)
					next.add(child);
			}
			else
			{
				// getChildren gives the named child of every group, and adds none.
				Vector<DataModelNode> children = node.getChildren(name);
				if (children != null)
				{
					for (DataModelNode child : children)
					{
						// A group past the last one is skipped, not added, so "rep[5]" over a
						// repeat of 3 groups gives nothing.
						if (index < 0)
							next.add(child);
						else if (index < child.childCount())
							next.add(child.getChild(index));
					}
				}
			}
		}
		return next;
	}
}
