package com.garlelor.android.forms.data.expressions;

import java.text.ParseException;

public class ExpressionParser
{
	public static Expression parse(DataModelNode contextNode, String text) throws ParseException
	{
		if (text == null || text.trim().length() == 0)
		{
			return null;
		}
		throw new UnsupportedOperationException("not written yet");
	}
}
