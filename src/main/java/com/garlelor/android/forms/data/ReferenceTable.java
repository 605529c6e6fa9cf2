/*
 * Builds a ReferenceColumn for each named column and records the longest column's length as the
 * row count. Columns may differ in length, so a row up to getRowCount can lie past the end of a
 * shorter column, where getRowValue gives null.
 */
package com.garlelor.android.forms.data;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Named columns whose cells are addressed by row, from 1 to getRowCount.
 */
public class ReferenceTable
{
	private String identifier;
	private Map<String, ReferenceColumn> columns = new HashMap<String, ReferenceColumn>();
	private int rowCount;

	public String getIdentifier()
	{
		return identifier;
	}

	public ReferenceColumn getColumn(String columnIdentifier)
	{
		return columns.get(columnIdentifier);
	}

	/**
	 * The length of the longest column, blank cells included.
	 */
	public int getRowCount()
	{
		return rowCount;
	}

	ReferenceTable(String identifier, Map<String, Vector<String>> columnCells)
	{
		this.identifier = identifier;
		for (Map.Entry<String, Vector<String>> column : columnCells.entrySet())
		{
			columns.put(column.getKey(), new ReferenceColumn(column.getValue()));
			// Columns of 3 and 5 cells give a row count of 5.
			rowCount = Math.max(rowCount, column.getValue().size());
		}
	}
}
