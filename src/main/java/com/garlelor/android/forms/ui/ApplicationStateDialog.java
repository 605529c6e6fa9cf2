package com.garlelor.android.forms.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;

import com.garlelor.android.forms.R;
import com.garlelor.android.forms.net.CheckAssignmentTask;
import com.garlelor.android.forms.net.ServerConnector;
import com.garlelor.android.forms.net.ServerTask;

/**
 * Handles dialog displayed while performing an application state check.
 */
public class ApplicationStateDialog extends BroadcastReceiver {

	/** Progress dialog displayed while the state check runs. */
	private Dialog dialog;

	/**  
	 * Message displayed to indicate the reason for the check. 
	 */
	private CharSequence message;
	
	/**
	 * Resource ids used only if the check fails, to build the retry dialog.
	 */
	int failedTitleTextId;
	int failedMessageTextId;
	int failedButtonTextId;
	
	private ApplicationStateDialogListener listener;
	
	/**
	 * Main constructor.
	 * 
	 * @param context
	 * @param listener
	 * @param messageTextId
	 * @param failedTitleTextId
	 * @param failedMessageTextId
	 * @param failedButtonTextId
	 */
	private ApplicationStateDialog(Context context, ApplicationStateDialogListener listener,
			int messageTextId, int failedTitleTextId, int failedMessageTextId, int failedButtonTextId) {
		
		this.listener = listener;
		
		message = context.getResources().getText(messageTextId);

		this.failedTitleTextId = failedTitleTextId;
		this.failedMessageTextId = failedMessageTextId;
		this.failedButtonTextId = failedButtonTextId;
		
		// Showing the dialog and queueing the check happen in construction. The factories drop the
		// instance, and only the receiver registration keeps it reachable.
		show(context);
	}
	
	/**
	 * Performs a check of application state when known state is missing.
	 * 
	 * @param context
	 * @param listener
	 */
	public static void showNoState(Context context, ApplicationStateDialogListener listener) {
		new ApplicationStateDialog(context, listener, R.string.no_state_dialog_message,
				R.string.no_state_dialog_failed_title,
				R.string.no_state_dialog_failed_message,
				R.string.no_state_dialog_failed_button);
	}
	
	/**
	 * Performs a check of application state when known state is in conflict.
	 * 
	 * @param context
	 * @param listener
	 */
	public static void showConflict(Context context, ApplicationStateDialogListener listener) {
		new ApplicationStateDialog(context, listener, R.string.conflict_state_dialog_message,
				R.string.conflict_state_dialog_failed_title,
				R.string.conflict_state_dialog_failed_message,
				R.string.conflict_state_dialog_failed_button);
	}
	
	/**
	 * Handles broadcast when state update task starts, succeeds or fails.
	 * 
	 * @param context
	 * @param intent
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// STARTED passes the filter but is ignored. Success and failure both unregister, so one
		// check gives one callback.
		if (ServerTask.ACTION_TASK_SUCCEEDED.equals(action)) {
			BaseActivity.safelyUnregisterReceiver(context, this);
			BaseActivity.dismissDialog(dialog, "ApplicationStateDialog", "onReceive");
			if (listener != null) {
				listener.stateChangeSucceeded();
			}
		} else if (ServerTask.ACTION_TASK_FAILED.equals(action)) {
			BaseActivity.safelyUnregisterReceiver(context, this);
			BaseActivity.dismissDialog(dialog, "ApplicationStateDialog", "onReceive");
			if (listener != null) {
				listener.stateChangeFailed();
			}
			// The listener hears of the failure before the retry dialog appears.
			showFailedTask(context);
		}
	}
	
	/**
	 * Main processing of checking application state.
	 * 
	 * @param context
	 */
	void show(Context context) {
		dialog = ProgressDialog.show(context, "", message, true);
		register(context);
		// Registered before queueing so no broadcast from the task can arrive before the receiver
		// listens.
		ServerConnector.queueTask(context, new CheckAssignmentTask());
	}
	
	/**
	 * Register for notification of updates to the application state.
	 * 
	 * @param context
	 */
	void register(Context context) {
		IntentFilter filter = new IntentFilter();
		// Only intents carrying this category match; ServerTask adds its category through
		// getCategory().
		filter.addCategory(CheckAssignmentTask.CATEGORY_ASSIGNMENT_CHECK);
		filter.addAction(ServerTask.ACTION_TASK_STARTED);
		filter.addAction(ServerTask.ACTION_TASK_SUCCEEDED);
		filter.addAction(ServerTask.ACTION_TASK_FAILED);
		context.registerReceiver(this, filter);
	}
	
	/**
	 * Displays dialog when the application state check has failed, offering a retry or the settings.
	 * 
	 * @param context
	 */
	void showFailedTask(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(failedTitleTextId);
		builder.setMessage(failedMessageTextId);
		
		builder.setPositiveButton(failedButtonTextId, 
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Retry repeats the whole sequence. The receiver was unregistered on failure, so
				// show() registers it again and queues a new task.
				show(context);
			}
		});
		
		builder.setNeutralButton(R.string.app_state_dialog_settings_button,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// This does not rerun the check; the listener is told so the caller can decide
				// what follows.
				context.startActivity(new Intent(context, SettingsActivity.class));
				if (listener != null) {
					listener.settingsActivityStarted();
				}
			}			
		});
		
		builder.show();
	}
}
