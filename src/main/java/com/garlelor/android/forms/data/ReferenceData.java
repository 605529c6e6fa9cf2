package com.garlelor.android.forms.data;

import android.content.Context;
import com.google.gson.stream.JsonReader;
import java.util.Collection;

public class ReferenceData
{
	public static ReferenceData getReferenceData(Resource resource, Context context)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public static void generate(Resource resource, JsonReader reader, Context context) throws Exception
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public static void addDatabaseNames(Resource resource, Collection<String> names)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public ReferenceTable getTable(String tableIdentifier)
	{
		throw new UnsupportedOperationException("not written yet");
	}
}
