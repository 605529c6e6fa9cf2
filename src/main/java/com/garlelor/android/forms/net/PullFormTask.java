/*
 * Fetches one form's definition document from the server and feeds it to the form FormStore
 * already holds. run reports started to the connector first, then succeeded or failed. On success
 * the store learns that the definition arrived; on failure the store receives the exception's
 * class name and message. Only the identifier is parceled, so a recreated task looks the form up
 * again.
 */
package com.garlelor.android.forms.net;

import android.os.Parcel;
import android.os.Parcelable;

import com.garlelor.android.forms.data.Form;
import com.garlelor.android.forms.data.FormDefinitionReader;
import com.garlelor.android.forms.data.FormStore;

import java.io.IOException;

import org.w3c.dom.Document;

/**
 * Downloads a form's definition, reads it into the form and hands the form to the store. Any
 * failure becomes the form's error.
 */
public class PullFormTask
	extends ServerTask
{
	public static final String CATEGORY_PULL_FORM =
		"com.garlelor.android.forms.CATEGORY_PULL_FORM";

	public static final Parcelable.Creator<PullFormTask> CREATOR =
		new Parcelable.Creator<PullFormTask>()
		{
			public PullFormTask createFromParcel(Parcel source)
			{
				// Reads back the single long that writeToParcel writes, so the two must stay in
				// step.
				return new PullFormTask(source.readLong());
			}

			public PullFormTask[] newArray(int size)
			{
				return new PullFormTask[size];
			}
		};

	/** The form's server identifier, the only value parceled. */
	private long formIdentifier;


	public PullFormTask(long formIdentifier)
	{
		this.formIdentifier = formIdentifier;
	}


	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeLong(formIdentifier);
	}


	public void run(ServerConnector connector)
	{
		started(connector);
		// Stays null if the store has no such form, which skips the failure record below.
		Form form = null;
		String lastError = null;
		try
		{
			form = FormStore.getInstance().findFormById(formIdentifier);
			// For identifier 42 the path is FORMS_URL_PART followed by "/42".
			String url = connector.buildClientUrl(
				PullFormsListTask.FORMS_URL_PART + "/" + Long.toString(formIdentifier));
			Document doc = connector.httpGetDocument(url);
			FormDefinitionReader.read(form, doc);
			FormStore.getInstance().formDefinitionDownloaded(form);
			succeeded(connector);
			return;
		}
		catch (IOException e)
		{
			// IOExceptions, including ServerResponseException for a status that is not accepted,
			// are reported without the exception object; any other failure passes it along.
			failed(connector);
			lastError = e.getClass().getName() + ": " + e.getMessage();
		}
		catch (Exception e)
		{
			failed(connector, e);
			lastError = e.getClass().getName() + ": " + e.getMessage();
		}

		if (form != null)
			FormStore.getInstance().formDefinitionFailed(form, lastError);
	}


	protected String getCategory()
	{
		return( CATEGORY_PULL_FORM );
	}

}
