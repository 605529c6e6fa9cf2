/*
 * Asks the server to drop this client's assignment with an HTTP DELETE on the client URL. On
 * success it moves the app to NOT_ASSIGNED with operator, email and organization cleared, resets
 * the form store, then reports success; otherwise it reports failure through the ServerTask
 * callbacks.
 */
package com.garlelor.android.forms.net;

import android.os.Parcel;
import android.os.Parcelable;

import com.garlelor.android.forms.ApplicationState;
import com.garlelor.android.forms.FormsApplication;
import com.garlelor.android.forms.data.FormStore;

import java.io.IOException;

public final class CancelAssignmentTask extends ServerTask
{
	public static final String CATEGORY_CANCEL_ASSIGNMENT =
		"com.garlelor.android.forms.CATEGORY_CANCEL_ASSIGNMENT";

	public static final Parcelable.Creator<CancelAssignmentTask> CREATOR =
		new Parcelable.Creator<CancelAssignmentTask>()
		{
			public CancelAssignmentTask createFromParcel(Parcel source)
			{
				// The task has no fields, so nothing is read from the parcel.
				return new CancelAssignmentTask();
			}

			public CancelAssignmentTask[] newArray(int size)
			{
				return new CancelAssignmentTask[size];
			}
		};


	@Override
	public void run(ServerConnector connector)
	{
		try
		{
			started(connector);

			String url = connector.buildClientUrl(null);
			ServerResponse response = connector.httpDelete(url);

			if (response.succeeded())
			{
				// The state and store are cleared before succeeded is called, so the assignment is
				// already gone when success is reported.
				FormsApplication.updateState(ApplicationState.NOT_ASSIGNED, null, null, null, null);
				FormStore.getInstance().reset();
				succeeded(connector);
			}
			else
			{
				failed(connector, response.toException());
			}
		}
		catch (IOException e)
		{
			// I/O errors use the failed overload with no exception, while non-success HTTP
			// responses pass the exception built from the response.
			failed(connector);
		}
	}


	protected String getCategory()
	{
		return( CATEGORY_CANCEL_ASSIGNMENT );
	}

}
