/*
 * Uploads one queued form submission and then verifies it reached the server. The Parcelable task
 * carries only the submission's database key. run loads the submission from FormStore, and the
 * second run overload uploads the serialized XML payload and persists the uploaded flag. It then
 * either tells the server about a custom-URL delivery or queries the server to confirm receipt.
 * Success or failure, with an error string, is recorded back in FormStore. A failed confirmation
 * clears the uploaded flag so the next attempt uploads again.
 */
package com.garlelor.android.forms.net;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.garlelor.android.forms.Utils;
import com.garlelor.android.forms.data.Form;
import com.garlelor.android.forms.data.FormException;
import com.garlelor.android.forms.data.FormStore;
import com.garlelor.android.forms.data.Submission;
import com.garlelor.android.forms.data.XmlWriter;
import com.garlelor.android.forms.data.answers.Answer;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Pushes a submission to the server.
 */
public final class PushSubmissionTask extends ServerTask 
{
	public static final String CATEGORY_PUSH_SUBMISSION = "com.garlelor.android.forms.CATEGORY_PUSH_SUBMISSION";
	public static final String SUBMISSION_FILE_PREFIX = "SubmissionPush-";
	
	private long submissionSqlKey;

	public PushSubmissionTask(long submissionSqlKey)
	{
		this.submissionSqlKey = submissionSqlKey;
	}
	
	/**
	 * Success returns early so that the failure bookkeeping below runs only after an exception.
	 */
	@Override
	public void run(ServerConnector connector)
	{
		// Upload submission
		started(connector);
		Submission submission = null;
		String lastError = null;
		try
		{
			submission = FormStore.getInstance().getUploadQueueSubmission(submissionSqlKey);
			run(connector, submission);
			FormStore.getInstance().submissionUploadSucceeded(submission);
			succeeded(connector);
			return;
		}
		catch (IOException e)
		{
			failed(connector);
			lastError = e.getClass().getName() + ": " + e.getMessage();
		}
		catch (Exception e)
		{
			failed(connector, e);
			lastError = e.getClass().getName() + ": " + e.getMessage();
		}
		
		// If loading the submission itself threw, there is nothing to mark as failed in the store.
		if (submission != null)
			FormStore.getInstance().submissionUploadFailed(submission, lastError);
	}
	
	/**
	 * The upload is skipped when the submission is already flagged as uploaded. So a retry after a
	 * failed custom-URL notification only re-sends the notification, while a retry after a failed
	 * confirmation re-uploads, because confirmSubmissionDelivery clears the flag. The status
	 * change is persisted immediately so the flag survives a failure in the second phase.
	 */
	public void run(ServerConnector connector, Submission submission) 
		throws IOException, FormException, ParserConfigurationException, SAXException
	{
		// Upload the payload
		if (!submission.isUploaded())
		{
			uploadSubmissionPayload(connector, submission);
			Utils.assertTrue(submission.isUploaded());
			FormStore.getInstance().submissionUploadStatusChanged(submission);
		}
		
		// Either notify the server of the custom URL submission or check that the payload was submitted
		if (submission.getForm().hasCustomSubmissionURL())
		{
			notifyOfCustomUrlSubmission(connector, submission);
		}
		else
		{
			confirmSubmissionDelivery(connector, submission);
		}
	}

	@Override
	protected String getCategory() 
	{
		return CATEGORY_PUSH_SUBMISSION;
	}

	/**
	 * Attempts to upload the submission and throws IOException on a connection
	 * issue or FormException on a server side issue.
	 */
	private static void uploadSubmissionPayload(ServerConnector connector, Submission submission) throws IOException, FormException
	{
		// The uploaded flag is set only after the server reports success, so a rejected or
		// interrupted post leaves the submission eligible for a full retry.
		ServerResponse response = postSubmission(connector, submission);
		if (!response.succeeded())
			throw new FormException("Server rejected submission upload with status " + response.getStatusLine());
		submission.setUploaded(true);
	}
	
	/**
	 * Returns the response to posting a generated form XML.
	 */
	private static ServerResponse postSubmission(ServerConnector connector, Submission submission) throws IOException
	{
		Form form = submission.getForm();
		String url;
		if (form.hasCustomSubmissionURL())
			url = form.getCustomSubmissionURL();
		else
			url = connector.buildClientUrl(PullFormsListTask.FORMS_URL_PART);
		
		// A random UUID in the name keeps concurrent pushes from sharing a temporary file.
		String filename = SUBMISSION_FILE_PREFIX + UUID.randomUUID().toString() + ".xml";
		File file = connector.getFileStreamPath(filename);
		try 
		{
			writeSubmissionToFile(submission, file, connector);
			return connector.httpPost(url, file, ServerConnector.XML_CONTENT_TYPE);
		}
		finally 
		{
			// The temporary file is removed whether the post succeeds or throws.
			file.delete();
		}
	}
	
	/**
	 * Produces an instance element carrying the namespace, server-facing id, device id, write time
	 * and form version. Inside it sits an element named after the form's model, holding only
	 * answers that have a value and are currently relevant. The time uses the submission's last
	 * update, or now if there is none, with a numeric zone suffix such as -0800. A missing form
	 * version is written as an empty string rather than omitted.
	 */
	private static void writeSubmissionToFile(Submission submission, File file, Context context) throws IOException
	{
		XmlWriter writer = new XmlWriter(file);
		try 
		{
			HashMap<String, String> attributes = new HashMap<String, String>();
			attributes.put("xmlns", submission.getForm().getModelNamespace());
			attributes.put("submissionIdentifier", submission.getIdToServer());
			attributes.put("submittingDevice", ServerConnector.getClientID(context));
			Date lastUpdate = submission.getLastUpdate();
			String formattedDate = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ssZZZ", Locale.US).format(lastUpdate == null ? new Date() : lastUpdate);
			attributes.put("writeTime", formattedDate);
			String formVersion = submission.getForm().getVersion();
			if (formVersion == null) formVersion = "";
			attributes.put("formVersion", formVersion);
			writer.startElement("instance", attributes);

			writer.startElement(submission.getForm().getModelName());
			for (Answer answer : submission)
				if (answer.hasAnswer() && answer.isRelevant())
					answer.saveAnswer(writer);
			writer.endElement();
			
			writer.endElement();
		}
		finally 
		{
			// Closing in finally releases the file even when an answer fails to serialize.
			writer.close();
		}
	}

	/**
	 * Notifies server that submission has been made by posting NV pairs. Server can then delete queued submission. Assumes the submission has form with custom submission URL.
	 */
	private static void notifyOfCustomUrlSubmission (ServerConnector connector, Submission submission) throws IOException, FormException
	{
		// Both query values are URL-encoded as UTF-8. The post carries no body, only the
		// form-encoded content type.
		StringBuffer url = new StringBuffer();
		url.append(connector.buildClientUrl(PullFormsListTask.FORMS_URL_PART));
		url.append("?form_namespace=");
		url.append(URLEncoder.encode(submission.getForm().getModelNamespace(), "UTF-8"));
		url.append("&custom_submission_url=");
		url.append(URLEncoder.encode(submission.getForm().getCustomSubmissionURL(), "UTF-8"));

		ServerResponse response = connector.httpPost(url.toString(), ServerConnector.FORM_URL_ENCODED_CONTENT_TYPE);
		if (!response.succeeded())
			throw new FormException("Server rejected custom URL submission notification with status " + response.getStatusLine());
	}

	/**
	 * Confirms that the server has the submission after uploading. Throws an exception if the server does not.
	 */
	private static void confirmSubmissionDelivery(ServerConnector connector, Submission submission) 
		throws IOException, ParserConfigurationException, SAXException, FormException
	{
		// A submission without a server id cannot be looked up, so it is treated as delivered
		// without checking.
		if (TextUtils.isEmpty(submission.getIdToServer()))
			return;
		
		// Check that the server has a submission matching the local identifier
		StringBuffer url = new StringBuffer();
		url.append(connector.buildClientUrl("submissions.xml"));
		url.append("?device_submission_identifier=");
		url.append(URLEncoder.encode(submission.getIdToServer(), "UTF-8"));
		Document doc = connector.httpGetDocument(url.toString());
		if (doc != null)
		{
			// Delivery is confirmed as soon as any submission element has a child whose local name
			// is device_identifier and whose text equals this submission's id exactly. The query
			// parameter and the response element use different names.
			NodeList nodes = doc.getElementsByTagName("submission");
			for (int i = 0; i < nodes.getLength(); ++i)
			{
				NodeList properties = nodes.item(i).getChildNodes();
				for (int j = 0; j < properties.getLength(); ++j)
				{
					String name = properties.item(j).getLocalName();
					String value = properties.item(j).getTextContent();
					if ("device_identifier".equals(name))
					{
						if (submission.getIdToServer().equals(value))
						{
							return;
						}
					}
				}
			}
		}
		
		// Reset the local knowledge that the submission has been delivered
		submission.setUploaded(false);
		FormStore.getInstance().submissionUploadStatusChanged(submission);
		throw new FormException("Server did not receive submission with identifier " + submission.getIdToServer());
	}

	// ---- Parcelable interface ----
	
	@Override
	public void writeToParcel(Parcel out, int flags) 
	{
		// Only the key is parcelled, and the submission is reloaded from FormStore when the task
		// runs.
		out.writeLong(submissionSqlKey);
	}
	
	public static final Parcelable.Creator<PushSubmissionTask> CREATOR = new Parcelable.Creator<PushSubmissionTask>()
	{
		public PushSubmissionTask createFromParcel(Parcel in)
		{
			return new PushSubmissionTask(in.readLong());
		}
		
		public PushSubmissionTask[] newArray(int size)
		{
			return new PushSubmissionTask[size];
		}
	};
}
