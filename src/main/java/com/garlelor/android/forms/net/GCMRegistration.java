/*
 * Stores this device's GCM registration ID and a notification counter in a private preferences
 * file. A single static instance owns them, and its synchronized methods share one lazily opened
 * SharedPreferences. The first read of the ID compares the app version code saved at registration
 * with the current one and clears the ID when they differ, so an upgraded app registers again.
 * register obtains a new ID from GCM for the sender and saves it together with the current version
 * code.
 */
package com.garlelor.android.forms.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.garlelor.android.forms.FormsLog;
import com.garlelor.android.forms.Utils;

import java.io.IOException;

public class GCMRegistration
{
	static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	private static final String PREFERENCES_FILE = "FormsGCMRegistration";

	private static final String ID_KEY = "RegistrationID";
	private static final String APP_VERSION_CODE_KEY = "AppVersionCode";
	private static final String LAST_NOTIFICATION_ID_KEY = "LastNotificationID";
	
	private static GCMRegistration instance = new GCMRegistration();

	private SharedPreferences preferences;


	public static boolean isRegistered(Context context)
	{
		return( !TextUtils.isEmpty(instance.loadRegistrationID(context)) );
	}


	public static String getRegistrationID(Context context)
	{
		return( instance.loadRegistrationID(context) );
	}


	static boolean shouldRegister(Context context)
	{
		// Registration is attempted only when no ID is stored and Play Services is available.
		return( !isRegistered(context) && Utils.isGooglePlayServicesAvailable(context) );
	}


	/**
	 * The GCM register call blocks on the network and throws IOException on failure, in which case
	 * nothing is stored.
	 */
	static void register(Context context)
		throws IOException
	{
		// Register with Google GCM server
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
		instance.storeRegistrationID(gcm.register(SENDER_ID), context);
	}


	static int getNextNotificationID(Context context)
	{
		return( instance.incrementNotificationID(context) );
	}


	private synchronized String loadRegistrationID(Context context)
	{
		// The version check runs only on the first load in a process, because preferences stays
		// set afterwards. A missing saved version reads as -1 and counts as changed, so a fresh
		// install starts with the ID cleared.
		if (preferences == null)
		{
			createPreferences(context);
			if (appVersionHasChanged(context))
			{
				clearRegistrationID(context);
			}
		}

		return( preferences.getString(ID_KEY, null) );
	}


	private synchronized boolean storeRegistrationID(String regID, Context context)
	{
		if (preferences == null)
		{
			createPreferences(context);
		}

		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(ID_KEY, regID);
		try
		{
			// If the version code cannot be read, the ID is still saved, but the stored version
			// code is left as it was.
			editor.putInt(APP_VERSION_CODE_KEY, Utils.getAppVersionCode(context));
		}
		catch (PackageManager.NameNotFoundException e)
		{
			FormsLog.logError(context, getClass().getName(), "storeRegistrationID", e);
		}

		// commit writes synchronously and returns whether the write succeeded.
		return( editor.commit() );
	}


	private synchronized void clearRegistrationID(Context context)
	{
		// Writing a null ID removes the key, so getString later returns null. The call also stores
		// the current version code, so later first loads pass the check.
		storeRegistrationID(null, context);
	}


	private synchronized boolean appVersionHasChanged(Context context)
	{
		boolean changed = false;
		if (preferences == null)
		{
			createPreferences(context);
		}
		
		int registrationVersion = preferences.getInt(APP_VERSION_CODE_KEY, -1);
		try
		{
			if (Utils.getAppVersionCode(context) != registrationVersion)
			{
				changed = true;
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			FormsLog.logError(context, getClass().getName(), "appVersionHasChanged", e);
		}

		return( changed );
	}


	private synchronized int incrementNotificationID(Context context)
	{
		if (preferences == null)
		{
			createPreferences(context);
		}

		// The counter starts at 0 when absent, so IDs run 1, 2, 3 and so on, and the count
		// persists across restarts.
		int lastNotificationID = preferences.getInt(LAST_NOTIFICATION_ID_KEY, 0);

		int nextNotificationID = lastNotificationID + 1;
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(LAST_NOTIFICATION_ID_KEY, nextNotificationID);
		editor.commit();

		return( nextNotificationID );
	}


	private synchronized void createPreferences(Context context)
	{
		preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
	}

}
