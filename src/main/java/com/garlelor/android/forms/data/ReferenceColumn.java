package com.garlelor.android.forms.data;

public class ReferenceColumn
{
	public String getRowValue(int row)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public int getMaxRowIndex()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public int getRowIndex(String value)
	{
		throw new UnsupportedOperationException("not written yet");
	}
}
