package com.garlelor.android.forms.data;

public class ReferenceTable
{
	public String getIdentifier()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public ReferenceColumn getColumn(String columnIdentifier)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public int getRowCount()
	{
		throw new UnsupportedOperationException("not written yet");
	}
}
