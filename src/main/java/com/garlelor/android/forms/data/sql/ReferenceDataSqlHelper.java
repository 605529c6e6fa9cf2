/*
 * Saves and loads the lookup tables of a resource version as a private SQLite database per
 * version, with each column's cells flattened into rows. writeTables fills a fresh database under
 * a temporary name inside one transaction and renames it into place. readTables takes the
 * existence of the final name as proof that complete data is present. It builds every column's
 * vector at its stored length, then fills in the non-blank cells. deleteAllReferenceDatabases
 * drops every version at once.
 */
package com.garlelor.android.forms.data.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garlelor.android.forms.data.Resource;
import com.garlelor.android.forms.data.ResourceException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The lookup tables of one resource version are kept in a database of their own, named by the
 * resource's identifier and version, e.g. "ReferenceData-customers-v3". It holds two tables:
 * ReferenceColumn (Key, TableIdentifier, ColumnIdentifier, RowCount), one row per column, and
 * ReferenceCell (ColumnKey, RowIndex, Value), one row per cell that is not blank, rows from 1.
 */
public class ReferenceDataSqlHelper
{
	public static final String DATABASE_NAME_PREFIX = "ReferenceData-";

	public static String getDatabaseName(Resource resource)
	{
		return DATABASE_NAME_PREFIX + resource.getIdentifier() + "-v" + Integer.toString(resource.getVersion());
	}

	/**
	 * Any database whose name begins with the prefix is deleted, leftover "-partial" databases
	 * included, since they share the prefix.
	 */
	public static void deleteAllReferenceDatabases(Context context)
	{
		for (String name : context.databaseList())
		{
			if (name.startsWith(DATABASE_NAME_PREFIX))
			{
				context.deleteDatabase(name);
			}
		}
	}

	/**
	 * Returns null when no database has been written for this resource version. The cells come
	 * keyed by table and then by column; a column's vector holds row 1 at index 0 and null for a
	 * blank cell.
	 */
	public static Map<String, Map<String, Vector<String>>> readTables(Context context, Resource resource)
	{
		File file = context.getDatabasePath(getDatabaseName(resource));
		// A missing file means the tables were never written or the write never completed, since
		// the final name only appears after the rename in writeTables.
		if (!file.exists())
		{
			return null;
		}

		Map<String, Map<String, Vector<String>>> tables = new HashMap<String, Map<String, Vector<String>>>();
		Map<Long, Vector<String>> columnsByKey = new HashMap<Long, Vector<String>>();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try
		{
			Cursor cursor = db.query("ReferenceColumn", new String[] { "Key", "TableIdentifier", "ColumnIdentifier", "RowCount" }, null, null, null, null, null);
			try
			{
				while (cursor.moveToNext())
				{
					Map<String, Vector<String>> columns = tables.get(cursor.getString(1));
					if (columns == null)
					{
						columns = new HashMap<String, Vector<String>>();
						tables.put(cursor.getString(1), columns);
					}
					Vector<String> cells = new Vector<String>();
					// setSize fills the vector with nulls. A blank cell, which has no
					// ReferenceCell row, therefore reads back as null, and trailing blanks keep
					// the column at its full length.
					cells.setSize(cursor.getInt(3));
					columns.put(cursor.getString(2), cells);
					// Cells refer to their column by Key alone, so this map lets the second pass
					// find the vector without the table or column names.
					columnsByKey.put(cursor.getLong(0), cells);
				}
			}
			finally
			{
				cursor.close();
			}

			cursor = db.query("ReferenceCell", new String[] { "ColumnKey", "RowIndex", "Value" }, null, null, null, null, null);
			try
			{
				while (cursor.moveToNext())
				{
					// RowIndex counts from 1. For example, RowCount 3 with cells only at rows 1
					// and 3 yields [v1, null, v3].
					columnsByKey.get(cursor.getLong(0)).set(cursor.getInt(1) - 1, cursor.getString(2));
				}
			}
			finally
			{
				cursor.close();
			}
		}
		finally
		{
			db.close();
		}
		return tables;
	}

	/**
	 * The database is written under a temporary name and renamed once complete, so a failed or
	 * interrupted write never leaves one that readTables would take for finished.
	 */
	public static void writeTables(Context context, Resource resource, Map<String, Map<String, Vector<String>>> tables) throws ResourceException
	{
		String name = getDatabaseName(resource);
		String partialName = name + "-partial";
		// Clears any partial database left by an earlier failed write, so the CREATE TABLE
		// statements start from an empty file.
		context.deleteDatabase(partialName);

		SQLiteDatabase db = context.openOrCreateDatabase(partialName, Context.MODE_PRIVATE, null);
		try
		{
			// One transaction covers all inserts. If any insertOrThrow throws,
			// setTransactionSuccessful is skipped and endTransaction rolls everything back.
			db.beginTransaction();
			try
			{
				db.execSQL("CREATE TABLE ReferenceColumn (Key INTEGER PRIMARY KEY, TableIdentifier TEXT, ColumnIdentifier TEXT, RowCount INTEGER)");
				db.execSQL("CREATE TABLE ReferenceCell (ColumnKey INTEGER, RowIndex INTEGER, Value TEXT)");
				for (Map.Entry<String, Map<String, Vector<String>>> table : tables.entrySet())
				{
					for (Map.Entry<String, Vector<String>> column : table.getValue().entrySet())
					{
						Vector<String> cells = column.getValue();
						ContentValues values = new ContentValues();
						values.put("TableIdentifier", table.getKey());
						values.put("ColumnIdentifier", column.getKey());
						values.put("RowCount", cells.size());
						long columnKey = db.insertOrThrow("ReferenceColumn", null, values);

						// Only non-null cells get a row; RowCount still records the full size,
						// trailing nulls included.
						for (int i = 0; i < cells.size(); i++)
						{
							if (cells.get(i) != null)
							{
								values = new ContentValues();
								values.put("ColumnKey", columnKey);
								values.put("RowIndex", i + 1);
								values.put("Value", cells.get(i));
								db.insertOrThrow("ReferenceCell", null, values);
							}
						}
					}
				}
				db.setTransactionSuccessful();
			}
			finally
			{
				db.endTransaction();
			}
		}
		finally
		{
			db.close();
		}

		// File.renameTo reports failure by returning false rather than throwing, so its result is
		// checked.
		if (!context.getDatabasePath(partialName).renameTo(context.getDatabasePath(name)))
		{
			throw new ResourceException("Failed to rename reference database " + partialName + " to " + name);
		}
	}
}
