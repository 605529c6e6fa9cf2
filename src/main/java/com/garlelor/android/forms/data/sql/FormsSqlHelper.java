package com.garlelor.android.forms.data.sql;

import android.database.sqlite.SQLiteDatabase;

public class FormsSqlHelper
{
	static long[] getAllKeys(SQLiteDatabase db, String table, String keyColumn)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	static String whereClauseList(long[] keys)
	{
		throw new UnsupportedOperationException("not written yet");
	}
}
