/*
 * Receives Google Cloud Messaging deliveries. onReceive keeps only plain data messages and hands
 * them to handleMessage, which logs the extras and posts a system notification when a non-empty
 * message extra is present. handleMessage then always rebroadcasts a bare ACTION_PUSH_RECEIVED
 * intent with the push category. Notification IDs come from GCMRegistration's persistent counter,
 * so each notification gets a new ID and earlier ones are not replaced.
 */
package com.garlelor.android.forms.net;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.garlelor.android.forms.FormsLog;
import com.garlelor.android.forms.R;
import com.garlelor.android.forms.ui.BaseActivity;

public final class GCMReceiver
	extends BroadcastReceiver
{
	public static final String ACTION_PUSH_RECEIVED =
		"com.garlelor.android.forms.ACTION_PUSH_RECEIVED";
	public static final String CATEGORY_PUSH_NOTIFICATION =
		"com.garlelor.android.forms.CATEGORY_PUSH_NOTIFICATION";


	public GCMReceiver()
	{
	}

	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		GoogleCloudMessaging googleMessaging = GoogleCloudMessaging.getInstance(context);
		// Other GCM message types, such as send errors or deleted-message notices, are only
		// logged.
		String messageType = googleMessaging.getMessageType(intent);
		if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
		{
			handleMessage(context, intent);
		}
		else
		{
			FormsLog.logInfo(getClass().getName(), "Ignoring GCM message of type " + messageType);
		}
	}


	private void handleMessage(Context context, Intent intent)
	{
		FormsLog.logInfo(getClass().getName(), "message received, rebroadcasting to app");
		
		Bundle extras = intent.getExtras();
		if ((extras != null) && !extras.isEmpty())
		{
			FormsLog.logInfo(getClass().getName(), "message has extras: " + extras.toString());

			CharSequence message = extras.getCharSequence("message");
			if (!TextUtils.isEmpty(message))
			{
				// Notify user through the Android notifications framework too
				notifyUser(context, message);
			}
		}
		
		// The rebroadcast carries no extras, so the message text reaches the user only through the
		// notification.
		Intent pushNotification = new Intent(ACTION_PUSH_RECEIVED);
		pushNotification.addCategory(CATEGORY_PUSH_NOTIFICATION);
		context.sendBroadcast(pushNotification);
	}


	private void notifyUser(Context context, CharSequence message)
	{
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(R.drawable.dm_notification_icon);
		builder.setContentTitle(context.getText(R.string.user_notification_title));
		builder.setContentText(message);
		
		// Tapping the notification opens BaseActivity with its declared parent stack built beneath
		// it. Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
		// PendingIntent, which is updated in place.
		Intent resultIntent = new Intent(context, BaseActivity.class);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addParentStack(BaseActivity.class);
		stackBuilder.addNextIntent(resultIntent);
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(resultPendingIntent);
		
		NotificationManager notificationManager =
			(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// getSystemService may return null; in that case the notification is skipped and no ID is
		// consumed.
		if (notificationManager != null)
		{
			int notificationID = GCMRegistration.getNextNotificationID(context);
			notificationManager.notify(notificationID, builder.build());
		}
	}

}
