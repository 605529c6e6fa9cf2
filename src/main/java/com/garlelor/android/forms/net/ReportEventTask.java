package com.garlelor.android.forms.net;

import android.os.Parcel;
import android.os.Parcelable;

import com.garlelor.android.forms.FormsLog;

import java.io.File;
import java.io.IOException;

/**
 * Sends the first queued error log file up to the server.
 */
public class ReportEventTask extends ServerTask {

	public static final String CATEGORY_REPORT_ERROR = "com.garlelor.android.forms.CATEGORY_REPORT_ERROR";
	 private static String EVENT_URL_PART = "events";
	
	@Override
	public void run(ServerConnector connector) {
		try
		{
			started(connector);
			// Posts one file per pass and requeues itself while files remain. The chain ends when
			// no file is left.
			if (postEventFile(connector))
			{
				// A file was posted; queue another pass for any remaining files
				ServerConnector.queueTask(connector, new ReportEventTask());
			}
			succeeded(connector);
		}
		catch (IOException e)
		{
			failed(connector);
		}
		catch (ServerTaskException e)
		{
			failed(connector, e);
		}
	}

	@Override
	protected String getCategory() {
		return CATEGORY_REPORT_ERROR;
	}
	
	/**
	 * Attempts to post one error file to the server.  Returns true if a file was
	 * posted and deleted, false if there was no error file to upload.
	 */
	private synchronized static boolean postEventFile(ServerConnector connector) throws IOException, ServerTaskException
	{
		String url = connector.buildClientUrl(EVENT_URL_PART);
		File file = FormsLog.firstErrorFile(connector);
		// Returning false stops the requeue chain.
		if ((file == null) || !file.exists())
			return false;
		
		ServerResponse response = connector.httpPost(url, file, ServerConnector.XML_CONTENT_TYPE);
		if (!response.succeeded())
			throw new ServerTaskException(
					"ReportEventTask.postEventFile unexpected HTTP response: " + response.getStatusLine());
		// A file that cannot be deleted would be picked again and posted twice, so this is treated
		// as an error.
		if (!file.delete())
			throw new ServerTaskException("ReportEventTask.postEventFile unable to delete event file");
		return true;
	}
	
	// ---- Parcelable interface ----
	public static final Parcelable.Creator<ReportEventTask> CREATOR = new Parcelable.Creator<ReportEventTask>() 
	{
		public ReportEventTask createFromParcel(Parcel in) 
		{
			return new ReportEventTask();
		}

		public ReportEventTask[] newArray(int size) 
		{
			return new ReportEventTask[size];
		}
	};

}
