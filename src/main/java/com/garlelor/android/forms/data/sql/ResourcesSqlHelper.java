/*
 * Tracks which resources the device holds, with their version and checksums, one row per
 * identifier in a database opened through SQLiteOpenHelper. updateResource writes or overwrites a
 * resource's row and hands the row key back to the Resource. getResources reads every row, and
 * deleteRemovedResources and reset remove rows.
 */
package com.garlelor.android.forms.data.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garlelor.android.forms.data.Resource;
import com.garlelor.android.forms.data.ResourceException;

import java.util.Set;

/**
 * Keeps the metadata of the downloaded resources, one row per identifier, in the database
 * "Resources.db".
 */
public class ResourcesSqlHelper extends SQLiteOpenHelper
{
	private static final String DATABASE_NAME = "Resources.db";
	private static final int DATABASE_VERSION = 1;

	public ResourcesSqlHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Identifier is UNIQUE, which is what lets updateResource replace a row by identifier with
		// CONFLICT_REPLACE.
		db.execSQL("CREATE TABLE Resource ("
				+ "Key                 INTEGER PRIMARY KEY, "
				+ "ServerId            INTEGER, "
				+ "Identifier          TEXT UNIQUE, "
				+ "Version             INTEGER, "
				+ "ContentMD5          TEXT, "
				+ "MimeType            TEXT, "
				+ "GeneratedContentMD5 TEXT, "
				+ "GeneratedMimeType   TEXT, "
				+ "Description         TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	/**
	 * Every stored resource, each with its SQL key; empty when there are none.
	 */
	public Resource[] getResources()
	{
		Cursor cursor = getReadableDatabase().query("Resource",
				new String[] { "Key", "ServerId", "Identifier", "Version", "ContentMD5", "MimeType", "GeneratedContentMD5", "GeneratedMimeType", "Description" },
				null, null, null, null, null);
		try
		{
			// The array is sized from the row count up front and filled by cursor position; the
			// column indexes follow the projection order above.
			Resource[] resources = new Resource[cursor.getCount()];
			for (int i = 0; cursor.moveToNext(); i++)
			{
				resources[i] = new Resource(cursor.getLong(1), cursor.getString(2), cursor.getInt(3), cursor.getString(4),
						cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getString(8));
				resources[i].setSqlKey(cursor.getLong(0));
			}
			return resources;
		}
		finally
		{
			cursor.close();
		}
	}

	/**
	 * Keeps the rows whose identifier is in the given set and deletes the rest one by one; an
	 * empty set deletes every row.
	 */
	public void deleteRemovedResources(Set<String> identifiersToKeep)
	{
		SQLiteDatabase db = getWritableDatabase();
		for (Resource resource : getResources())
		{
			if (!identifiersToKeep.contains(resource.getIdentifier()))
			{
				db.delete("Resource", "Identifier=?", new String[] { resource.getIdentifier() });
			}
		}
	}

	/**
	 * Replaces the row with the resource's identifier, or adds one, and sets the row's key on the
	 * resource.
	 */
	public void updateResource(Resource resource) throws ResourceException
	{
		ContentValues values = new ContentValues();
		values.put("ServerId", resource.getServerId());
		values.put("Identifier", resource.getIdentifier());
		values.put("Version", resource.getVersion());
		values.put("ContentMD5", resource.getContentMD5());
		values.put("MimeType", resource.getMimeType());
		values.put("GeneratedContentMD5", resource.getGeneratedContentMD5());
		values.put("GeneratedMimeType", resource.getGeneratedMimeType());
		values.put("Description", resource.getDescription());

		// With CONFLICT_REPLACE, a clash on Identifier deletes the old row and inserts a new one,
		// so the returned key can differ from the key the resource had before; -1 means the insert
		// failed.
		long key = getWritableDatabase().insertWithOnConflict("Resource", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		if (key == -1)
		{
			throw new ResourceException("Failed to write resource " + resource.getIdentifier() + " to SQL Resource table");
		}
		resource.setSqlKey(key);
	}

	/**
	 * Removes every resource row but leaves the table in place.
	 */
	public void reset()
	{
		getWritableDatabase().delete("Resource", null, null);
	}
}
