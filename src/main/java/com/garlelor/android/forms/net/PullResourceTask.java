/*
 * Downloads one resource's content and, separately, its generated content from the resources
 * endpoint, each only if the resource reports it still needs it. It then lets the resource process
 * the generated content and reports the resource to the resource store. The resource is the task's
 * only state: writeToParcel writes it and CREATOR rebuilds the task from the same parcel data, so
 * the two must stay in step.
 */
package com.garlelor.android.forms.net;

import android.os.Parcel;
import android.os.Parcelable;

import com.garlelor.android.forms.data.Resource;
import com.garlelor.android.forms.data.ResourceStore;

import java.io.IOException;
import java.io.InputStream;

public class PullResourceTask
	extends ServerTask
{
	public static final String CATEGORY_PULL_RESOURCE =
		"com.garlelor.android.forms.CATEGORY_PULL_RESOURCE";

	public static final Parcelable.Creator<PullResourceTask> CREATOR =
		new Parcelable.Creator<PullResourceTask>()
		{
			public PullResourceTask createFromParcel(Parcel source)
			{
				return new PullResourceTask( new Resource(source) );
			}
			
			public PullResourceTask[] newArray(int size)
			{
				return new PullResourceTask[size];
			}
		};

	private Resource resource;


	public PullResourceTask(Resource resource)
	{
		this.resource = resource;
	}


	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		resource.writeToParcel(out);
	}


	public void run(ServerConnector connector)
	{
		try
		{
			started(connector);

			downloadContent(connector);
			downloadGeneratedContent(connector);
			// processGeneratedContent runs even when neither download happened.
			// pullResourceSucceeded and succeeded are reached only if every earlier step completed
			// without throwing.
			resource.processGeneratedContent();

			ResourceStore.getInstance().pullResourceSucceeded(resource);
			succeeded(connector);
		}
		catch (IOException e)
		{
			failed(connector);
		}
		catch (Exception e)
		{
			failed(connector, e);
		}
	}


	protected String getCategory()
	{
		return( CATEGORY_PULL_RESOURCE );
	}


	private void downloadContent(ServerConnector connector)
		throws Exception
	{
		// Download the resource's content if it still needs it.
		if (resource.needsToDownloadContent())
		{
			// The URL is the resources path plus the server ID, for example resources/57 for
			// server ID 57.
			String url = connector.buildClientUrl(
				PullResourcesListTask.RESOURCES_URL_PART + "/" +
					Long.toString(resource.getServerId()));
			// The request uses the resource's own MIME type, and the response stream goes straight
			// to the resource for storage.
			connector.httpGet(url, resource.getMimeType(),
				new ServerConnector.ResponseHandler()
				{
					public void processResponse(ServerResponse response, InputStream content)
						throws Exception
					{
						resource.storeContent(content);
					}
				},
				true);
		}
	}
	
	
	private void downloadGeneratedContent(ServerConnector connector)
		throws Exception
	{
		// Download the resource's generated content if it still needs it.
		if (resource.needsToDownloadGeneratedContent())
		{
			// Same resource path with ?generated=true appended, for example
			// resources/57?generated=true, requested with the generated MIME type.
			String url = connector.buildClientUrl(
				PullResourcesListTask.RESOURCES_URL_PART + "/" +
					Long.toString(resource.getServerId()) + "?generated=true");
			connector.httpGet(url, resource.getGeneratedMimeType(),
				new ServerConnector.ResponseHandler()
				{
					public void processResponse(ServerResponse response, InputStream content)
						throws Exception
					{
						resource.storeGeneratedContent(content);
					}
				},
				true);
		}
	}

}
