package com.garlelor.android.forms.data.sql;

import android.content.Context;
import com.garlelor.android.forms.data.Resource;
import com.garlelor.android.forms.data.ResourceException;
import java.util.Set;

public class ResourcesSqlHelper
{
	public ResourcesSqlHelper(Context context)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public Resource[] getResources()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public void deleteRemovedResources(Set<String> identifiersToKeep)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public void updateResource(Resource resource) throws ResourceException
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public void reset()
	{
		throw new UnsupportedOperationException("not written yet");
	}
}
