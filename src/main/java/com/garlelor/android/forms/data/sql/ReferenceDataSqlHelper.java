package com.garlelor.android.forms.data.sql;

import android.content.Context;

public class ReferenceDataSqlHelper
{
	public static void deleteAllReferenceDatabases(Context context)
	{
		throw new UnsupportedOperationException("not written yet");
	}
}
