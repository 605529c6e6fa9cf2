/*
 * Moves lookup tables between JSON, the resource version's database and memory. generate parses
 * the JSON and passes the cells to ReferenceDataSqlHelper. getReferenceData reads the cells back
 * and wraps each table in a ReferenceTable. addDatabaseNames reports which database belongs to the
 * resource. getReferenceData has nothing to return until generate has run for that resource
 * version.
 */
package com.garlelor.android.forms.data;

import android.content.Context;

import com.garlelor.android.forms.data.sql.ReferenceDataSqlHelper;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The lookup tables of one resource version, read from its reference database and held in memory
 * until the resource drops them.
 */
public class ReferenceData
{
	/**
	 * Keyed by table identifier, so getTable gives null for a name the data does not hold.
	 */
	private Map<String, ReferenceTable> tables = new HashMap<String, ReferenceTable>();

	/**
	 * Returns null until generate has written the tables of this resource version.
	 */
	public static ReferenceData getReferenceData(Resource resource, Context context)
	{
		Map<String, Map<String, Vector<String>>> tableCells = ReferenceDataSqlHelper.readTables(context, resource);
		return tableCells == null ? null : new ReferenceData(tableCells);
	}

	/**
	 * Reads an object of named tables, each an object of named columns, each an array of cells
	 * (strings, or null for a blank cell), e.g. {"customers": {"id": ["c1", "c2"]}}, and writes
	 * them to the resource version's database.
	 */
	public static void generate(Resource resource, JsonReader reader, Context context) throws Exception
	{
		// Linked maps keep tables and columns in the order the JSON lists them when they are
		// passed on to be written.
		Map<String, Map<String, Vector<String>>> tableCells = new LinkedHashMap<String, Map<String, Vector<String>>>();
		reader.beginObject();
		while (reader.hasNext())
		{
			Map<String, Vector<String>> columns = new LinkedHashMap<String, Vector<String>>();
			tableCells.put(reader.nextName(), columns);
			reader.beginObject();
			while (reader.hasNext())
			{
				Vector<String> cells = new Vector<String>();
				columns.put(reader.nextName(), cells);
				reader.beginArray();
				while (reader.hasNext())
				{
					// A JSON null is kept as a null cell, so the cells after it keep their row
					// numbers. nextString also reads a number as its text, and any other token
					// throws.
					if (reader.peek() == JsonToken.NULL)
					{
						reader.nextNull();
						cells.add(null);
					}
					else
					{
						cells.add(reader.nextString());
					}
				}
				reader.endArray();
			}
			reader.endObject();
		}
		reader.endObject();

		// Nothing is written unless the whole object parsed, because a malformed token throws
		// before this call.
		ReferenceDataSqlHelper.writeTables(context, resource, tableCells);
	}

	public static void addDatabaseNames(Resource resource, Collection<String> names)
	{
		names.add(ReferenceDataSqlHelper.getDatabaseName(resource));
	}

	public ReferenceTable getTable(String tableIdentifier)
	{
		return tables.get(tableIdentifier);
	}

	private ReferenceData(Map<String, Map<String, Vector<String>>> tableCells)
	{
		for (Map.Entry<String, Map<String, Vector<String>>> table : tableCells.entrySet())
		{
			// Each table's identifier is both the map key and the identifier the ReferenceTable
			// reports.
			tables.put(table.getKey(), new ReferenceTable(table.getKey(), table.getValue()));
		}
	}
}
