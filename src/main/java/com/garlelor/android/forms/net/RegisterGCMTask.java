/*
 * Runs a Google Cloud Messaging registration only when GCMRegistration says one is needed, and
 * reports success when registration was not needed at all. IOExceptions are logged locally and
 * reported as failures without the exception attached. Any other exception is passed to failed
 * with the exception.
 */
package com.garlelor.android.forms.net;

import android.os.Parcel;
import android.os.Parcelable;

import com.garlelor.android.forms.FormsLog;

import java.io.IOException;

/**
 * Registers with Google Cloud Messaging when registration is needed.
 */
public class RegisterGCMTask extends ServerTask {

	public static final String CATEGORY_REGISTER_GCM = "com.garlelor.android.forms.CATEGORY_REGISTER_GCM";
	
	@Override
	public void run(ServerConnector connector) {
		started(connector);
		try 
		{
			if (GCMRegistration.shouldRegister(connector))
				GCMRegistration.register(connector);
			succeeded(connector);
		}
		catch (IOException e)
		{
			FormsLog.logErrorLocally("RegisterGCMTask", "run", e);
			failed(connector);
		}
		catch (Exception e)
		{
			failed(connector, e);
		}
	}
	
	@Override
	protected String getCategory() {
		return CATEGORY_REGISTER_GCM;
	}

	// ---- Parcelable interface ----
	public static final Parcelable.Creator<RegisterGCMTask> CREATOR = new Parcelable.Creator<RegisterGCMTask>() 
	{
		public RegisterGCMTask createFromParcel(Parcel in) 
		{
			return new RegisterGCMTask();
		}

		public RegisterGCMTask[] newArray(int size) 
		{
			return new RegisterGCMTask[size];
		}
	};
}
