/*
 * Downloads the list of forms available to this client as XML and hands it to the form store.
 * parseList requires a forms_list root, records its themeIdentifier attribute, and turns each form
 * child into a Form via parseForm, which reads single-valued child elements through
 * parseFormChild. After the store is updated, the theme is refreshed with the recorded identifier.
 * A 404 answer additionally marks the app as conflicting with the server. Any other element under
 * the root fails the whole pull, and nothing is stored.
 */
package com.garlelor.android.forms.net;

import android.os.Parcel;
import android.os.Parcelable;

import com.garlelor.android.forms.FormsApplication;
import com.garlelor.android.forms.Utils;
import com.garlelor.android.forms.data.Form;
import com.garlelor.android.forms.data.FormException;
import com.garlelor.android.forms.data.FormStore;
import com.garlelor.android.forms.ui.Theme;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PullFormsListTask
	extends ServerTask
{
	/** The URL part identifying a REST forms collection access */
	public static String FORMS_URL_PART = "forms";
	
	public static final String CATEGORY_PULL_FORM_LIST =
		"com.garlelor.android.forms.CATEGORY_PULL_FORM_LIST";

	public static final Parcelable.Creator<PullFormsListTask> CREATOR =
		new Parcelable.Creator<PullFormsListTask>()
		{
			public PullFormsListTask createFromParcel(Parcel source)
			{
				return new PullFormsListTask();
			}
			
			public PullFormsListTask[] newArray(int size)
			{
				return new PullFormsListTask[size];
			}
		};

	/**
	 * Set by parseList and read right after by Theme.update in the same run. An absent attribute
	 * gives an empty string, since DOM getAttribute returns that rather than null.
	 */
	private String themeIdentifier;


	public void run(ServerConnector connector)
	{
		try
		{
			started(connector);
			
			Document doc;
			// Requests the forms sub-path of the client URL.
			String url = connector.buildClientUrl(FORMS_URL_PART);
			doc = connector.httpGetDocument(url);
			Vector<Form> forms = parseList(doc);
			// The store is updated only after the whole list has parsed, so a bad form leaves the
			// stored forms unchanged and skips the theme update.
			FormStore.getInstance().updateForms(forms);

			Theme.update(connector, themeIdentifier);
			
			succeeded(connector);
		}
		catch (ServerResponseException e)
		{
			failed(connector, e);

			if (e.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND)
			{
				// The server no longer knows this client; note the state
				// inconsistency right away.
				FormsApplication.stateInConflictWithServer();
			}
		}
		catch (IOException e)
		{
			failed(connector);
		}
		catch (Exception e)
		{
			// Remaining errors, including FormException and XML parsing errors, pass their
			// exception to failed.
			failed(connector, e);
		}
	}


	protected String getCategory()
	{
		return( CATEGORY_PULL_FORM_LIST );
	}

	
	private Vector<Form> parseList(Document doc)
		throws ServerTaskException, FormException
	{
		if (doc == null)
		{
			throw new ServerTaskException("PullFormsListTask.parseList missing list document");
		}
		
		Element root = doc.getDocumentElement();
		if ((root == null) || !("forms_list".equalsIgnoreCase(root.getNodeName())))
		{
			throw new ServerTaskException("PullFormsListTask.parseList Invalid forms list root element");
		}
		
		themeIdentifier = root.getAttribute("themeIdentifier");

		Vector<Form> forms = new Vector<Form>();
		NodeList formNodes = root.getChildNodes();
		// Non-element children such as whitespace text are skipped. An empty forms_list yields an
		// empty vector, which is still passed to the store.
		for (int i = 0; i < formNodes.getLength(); i++)
		{
			Node node = formNodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				if ("form".equalsIgnoreCase(node.getNodeName()))
				{
					forms.add(parseForm(node));
				}
				else
				{
					throw new ServerTaskException(
						"PullFormsListTask.parseList Unrecognized form element '" +
							node.getNodeName() + "'");
				}
			}
		}
		
		return( forms );
	}
	
	
	private Form parseForm(Node node)
		throws ServerTaskException, FormException
	{
		// Callers must pass a form element node; parseList only calls this for such nodes.
		Utils.assertTrue(node != null);
		Utils.assertTrue("form".equalsIgnoreCase(node.getNodeName()));
		Utils.assertTrue(Node.ELEMENT_NODE == node.getNodeType());
		
		Element formRoot = (Element)node;
		
		long identifier;
		// A missing identifier gives null, and Long.parseLong(null) throws NumberFormatException,
		// so absent and non-numeric identifiers both fail here. For example, "17" parses but " 17"
		// does not.
		String identifierString = parseFormChild(formRoot, "identifier");
		try
		{
			identifier = Long.parseLong(identifierString);
		}
		catch (NumberFormatException e)
		{
			throw new ServerTaskException("PullFormsListTask.parseForm unable to parse identifier", e);
		}
		
		String title = parseFormChild(formRoot, "title");
		if ((title == null) || (title.trim().length() == 0))
		{
			throw new ServerTaskException("PullFormsListTask.parseForm missing title");
		}
		
		// Description, version and submission_url are optional and stay null when absent.
		String description = parseFormChild(formRoot, "description");
		String version = parseFormChild(formRoot, "version");
		String customSubmissionURL = parseFormChild(formRoot, "submission_url");

		boolean oneshot = false;
		// For example, " TRUE " trims and lowercases to true; an empty or missing value means
		// false; "yes" throws.
		String isOneshot = parseFormChild(formRoot, "is_oneshot");
		if (isOneshot != null)
		{
			isOneshot = isOneshot.trim().toLowerCase();
			if ("true".equals(isOneshot))
			{
				oneshot = true;
			}
			else if (isOneshot.length() > 0)
			{
				if (!"false".equals(isOneshot))
				{
					throw new ServerTaskException(
						"PullFormsListTask.parseForm unrecognized is_oneshot value '" + isOneshot + "'");
				}
			}
		}
		
		// Each pulled Form is stamped with the current time, and the two literal false flags are
		// the same for every form built here.
		return( new Form(identifier, title, version, description,
			false,
			oneshot,
			false,
			new Date(), customSubmissionURL) );
	}
	
	
	/**
	 * Returns the text of the single direct child element named childName, matched ignoring case,
	 * or null if there is none; a second match throws. Nested descendants are not searched.
	 */
	private String parseFormChild(Element formRoot, String childName)
		throws ServerTaskException
	{
		Utils.assertTrue((childName != null) && (childName.length() > 0));
		String childValue = null;
		boolean found = false;
		
		NodeList children = formRoot.getChildNodes();
		for (int idx = 0; idx < children.getLength(); idx++)
		{
			Node n = children.item(idx);
			if ((n.getNodeType() == Node.ELEMENT_NODE) &&
					childName.equalsIgnoreCase(n.getNodeName()))
			{
				if (!found)
				{
					childValue = n.getTextContent();
					found = true;
				}
				else
				{
					throw new ServerTaskException(
						"PullFormsListTask.parseFormChild form element has multiple '" +
							childName + "' children");
				}
			}
		}
		
		return( childValue );
	}

}
