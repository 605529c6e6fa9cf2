package com.garlelor.android.forms.data.expressions;

public class PathResolver
{
	public static DataModelNode resolve(DataModelNode node, String path)
	{
		throw new UnsupportedOperationException("not written yet");
	}
}
