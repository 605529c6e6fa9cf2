/*
 * Answers lookups on one column's cells by 1-based row or by value. The vector is kept as given,
 * and maxRowIndex is computed once in the constructor, so later changes to that vector do not
 * update it.
 */
package com.garlelor.android.forms.data;

import java.util.Vector;

/**
 * The cells of one column; row 1 is the first cell.
 */
public class ReferenceColumn
{
	private Vector<String> cells;
	private int maxRowIndex;

	/**
	 * Null for a blank cell and for a row outside the column.
	 */
	public String getRowValue(int row)
	{
		return row >= 1 && row <= cells.size() ? cells.get(row - 1) : null;
	}

	/**
	 * The last row that is not blank, 0 when the whole column is blank.
	 */
	public int getMaxRowIndex()
	{
		return maxRowIndex;
	}

	/**
	 * The first row holding the value, -1 when none does.
	 */
	public int getRowIndex(String value)
	{
		for (int i = 0; i < cells.size(); i++)
		{
			if (cells.get(i) != null && cells.get(i).equals(value))
			{
				// Converts the 0-based vector index back to a 1-based row.
				return i + 1;
			}
		}
		return -1;
	}

	ReferenceColumn(Vector<String> cells)
	{
		this.cells = cells;
		for (int i = 0; i < cells.size(); i++)
		{
			if (cells.get(i) != null)
			{
				// Every non-null cell overwrites the result, so the last one wins: cells ["a",
				// null, "b", null] give 3.
				maxRowIndex = i + 1;
			}
		}
	}
}
