/*
 * Fetches the server's resource list, turns it into Resource objects and hands them to the shared
 * ResourceStore, reporting progress through the ServerTask started/succeeded/failed callbacks. run
 * builds the URL, downloads the XML document, and passes it to parseList. parseList checks the
 * root and calls parseResource for each resource element. parseResource reads each field through
 * parseFormChild. Any parse error aborts the whole list, so the store is only updated when every
 * resource parsed.
 */
package com.garlelor.android.forms.net;

import android.os.Parcel;
import android.os.Parcelable;

import com.garlelor.android.forms.FormsApplication;
import com.garlelor.android.forms.Utils;
import com.garlelor.android.forms.data.Resource;
import com.garlelor.android.forms.data.ResourceStore;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PullResourcesListTask extends ServerTask 
{
	public static final String CATEGORY_PULL_RESOURCE_LIST = "com.garlelor.android.forms.CATEGORY_PULL_RESOURCE_LIST";
	public static String RESOURCES_URL_PART = "resources";
	
	/**
	 * A 404 is reported as a failure and also flags the application as out of step with the
	 * server. Other IOExceptions are reported without the exception, and anything else is reported
	 * with it.
	 */
	@Override
	public void run(ServerConnector connector) 
	{
		try {
			started(connector);
			
			// Pull list
			String url = connector.buildClientUrl(RESOURCES_URL_PART);
			Document list = connector.httpGetDocument(url);
			Vector<Resource> resources = parseList(list);
			// Runs only after the whole document parsed, so a malformed list never reaches the
			// store. An empty resource_list still passes an empty vector here.
			ResourceStore.getInstance().updateResources(resources, connector);
			
			succeeded(connector);
		}
		catch (ServerResponseException e) 
		{
			failed(connector, e);
			if (e.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND)
				FormsApplication.stateInConflictWithServer();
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

	@Override
	protected String getCategory() {
		return CATEGORY_PULL_RESOURCE_LIST;
	}
	
	/**
	 * Non-element children such as whitespace text or comments are skipped. Any element other than
	 * resource aborts the whole list rather than being ignored.
	 */
	private Vector<Resource> parseList(Document list) throws ServerTaskException
	{
		if (list == null)
			throw new ServerTaskException("PullResourcesListTask.parseList missing list document");
		Element root = list.getDocumentElement();
		if ((root == null) || !"resource_list".equalsIgnoreCase(root.getNodeName()))
			throw new ServerTaskException("PullResourcesListTask.parseList - invalid resource list root element");
		
		Vector<Resource> resources = new Vector<Resource>();

		NodeList resourceNodes = root.getChildNodes();
		for (int i = 0; i < resourceNodes.getLength(); ++i)
		{
			Node n = resourceNodes.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE)
			{
				if (!"resource".equalsIgnoreCase(n.getNodeName()))
					throw new ServerTaskException("PullResourcesListTask.parseList Unrecognized resource element '" + n.getNodeName() + "'");
			
				resources.add(parseResource(n));
			}
		}
		
		return resources;
	}
	
	/**
	 * The id and version must parse as numbers. If either element is missing, parseFormChild
	 * returns null, and Long.parseLong or Integer.parseInt then throws NumberFormatException,
	 * which becomes a ServerTaskException here. The identifier, content_md5 and mime_type must be
	 * non-empty after trimming. The generated MD5, generated MIME type and description are
	 * optional and reach Resource as null when absent.
	 */
	private Resource parseResource(Node node) throws ServerTaskException
	{
		Utils.assertTrue(node != null);
		Utils.assertTrue("resource".equalsIgnoreCase(node.getNodeName()));
		Utils.assertTrue(Node.ELEMENT_NODE == node.getNodeType());
		Element base = (Element)node;
		
		// Get required form fields
		long id;
		try
		{
			String idString = parseFormChild(base, "id");
			id = Long.parseLong(idString);
		}
		catch (NumberFormatException e)
		{
			throw new ServerTaskException("PullResourcesListTask.parseResource unable to parse id", e);
		}
		String identifier = parseFormChild(base, "identifier");
		if ((identifier == null) || (identifier.length() == 0))
			throw new ServerTaskException("PullFormsList.parseForm missing identifier");
		int version;
		try 
		{
			String versionStr = parseFormChild(base, "version");
			version = Integer.parseInt(versionStr);
		}
		catch (NumberFormatException e)
		{
			throw new ServerTaskException("PullResourcesListTask.parseResource unable to parse version", e);
		}
		String contentMD5 = parseFormChild(base, "content_md5");
		if ((contentMD5 == null) || (contentMD5.trim().length() == 0))
			throw new ServerTaskException("PullResourcesListTask.parseResource missing content MD5");
		String mimeType = parseFormChild(base, "mime_type");
		if ((mimeType == null) || (mimeType.trim().length() == 0))
			throw new ServerTaskException("PullResourcesListTask.parseResource missing mime type");
		
		// Get optional elements
		String generatedMD5 = parseFormChild(base, "generated_content_md5");
		String generatedMimeType = parseFormChild(base, "generated_mime_type");
		String description = parseFormChild(base, "description");
		
		return new Resource(id, identifier, version, contentMD5, mimeType, 
				generatedMD5, generatedMimeType, description);
	}
	
	/**
	 * Return the trimmed text of the unique child of the given form element with the 
	 * given name, or null if there is no such child element.  Throws a
	 * ServerTaskException if there is more than one such child element.
	 */
	private String parseFormChild(Element base, String childName) throws ServerTaskException
	{
		// Matching is case-insensitive, so "ID" and "id" count as the same child and together
		// trigger the duplicate error. getTextContent concatenates the text of all descendants,
		// not just direct text nodes.
		Utils.assertTrue((childName != null) && (childName.length() > 0));
		String value = null;
		boolean found = false;
		
		NodeList children = base.getChildNodes();
		for (int i = 0; i < children.getLength(); ++i)
		{
			Node n = children.item(i);
			if ((n.getNodeType() == Node.ELEMENT_NODE) && 
					(childName.equalsIgnoreCase(n.getNodeName())))
			{
				if (found)
					throw new ServerTaskException("PullResourcesListTask.parseFormChild resource element" +
							" has multiple '" + childName + "' children");
				value = n.getTextContent();
				found = true;
			}
		}
		
		return (value == null) ? null : value.trim();
	}

	// ---- Parcelable interface ----
	public static final Parcelable.Creator<PullResourcesListTask> CREATOR = new Parcelable.Creator<PullResourcesListTask>() 
	{
		// Nothing is read from the parcel because the task holds no per-instance state.
		public PullResourcesListTask createFromParcel(Parcel in)
		{
			return new PullResourcesListTask();
		}

		public PullResourcesListTask[] newArray(int size)
		{
			return new PullResourcesListTask[size];
		}
	};

}
