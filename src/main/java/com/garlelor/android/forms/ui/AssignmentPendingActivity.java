/*
 * Drives the pending-assignment screen from the stored application state. On creation it either
 * sends an assignment request or checks one that is already pending, and a push notification while
 * the state is ASSIGNMENT_PENDING starts another check. Each task is queued through
 * ServerConnector, and its outcome comes back as a broadcast tagged with that task's category. The
 * matching inner receiver then calls back into the activity to show a dialog or toast, restore the
 * buttons and reset the info text. The push receiver is registered only from onResume until
 * onPause.
 */
package com.garlelor.android.forms.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garlelor.android.forms.ApplicationState;
import com.garlelor.android.forms.FormsApplication;
import com.garlelor.android.forms.R;
import com.garlelor.android.forms.Utils;
import com.garlelor.android.forms.net.CancelAssignmentTask;
import com.garlelor.android.forms.net.CheckAssignmentTask;
import com.garlelor.android.forms.net.GCMReceiver;
import com.garlelor.android.forms.net.RequestAssignmentTask;
import com.garlelor.android.forms.net.ServerConnector;
import com.garlelor.android.forms.net.ServerTask;

/**
 * Screen for sending, checking or cancelling an assignment. Each action registers a one-shot
 * receiver and hides the buttons until that task broadcasts success or failure; a receiver still
 * waiting when the screen is destroyed is unregistered then.
 */
public class AssignmentPendingActivity extends Activity {

	/**
	 * Non-null only while the screen is in the foreground; the null checks in onResume and onPause
	 * keep it from being registered twice or unregistered twice.
	 */
	private PushNotificationReceiver pushReceiver;
	
	// The receivers of the task last queued for each action, unregistered when the screen goes.
	private SendReceiver sendReceiver;
	private UpdateReceiver updateReceiver;
	private CancelReceiver cancelReceiver;
	
	/**
	 * Shows what the current task is doing, and goes back to the default text through
	 * resetInfoText when a task ends.
	 */
	private TextView infoText;
	
	private Button updateButton;
	
	private Button cancelButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.assignment_pending_activity_title);
		
		setContentView(R.layout.assignment_pending);
		
		configureTextViews();
		configureButtons();
		
		// Must run after the two configure calls, because every branch it starts calls
		// disableButtons and sets infoText.
		runInitialServerTask();
	}
	
	@Override
	protected void onPause() {
		if (pushReceiver != null) {
			// Set back to null so that the next onResume builds and registers a fresh receiver.
			pushReceiver.unregister();
			pushReceiver = null;
		}
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (pushReceiver == null) {
			pushReceiver = new PushNotificationReceiver(this);
			pushReceiver.register();
		}
	}

	@Override
	protected void onDestroy() {
		// Any of these may be null because that action never ran, or may already be unregistered
		// after its final broadcast; all three are passed to the helper either way.
		BaseActivity.safelyUnregisterReceiver(this, sendReceiver);
		BaseActivity.safelyUnregisterReceiver(this, updateReceiver);
		BaseActivity.safelyUnregisterReceiver(this, cancelReceiver);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// The cancel button is disabled while a task is in flight, so a back press is ignored
		// then. Because super is never called, back never just closes this screen.
		if (cancelButton.isEnabled()) {
			FormsApplication.shutdown();
		}
	}
	
	void pushNotificationReceived() {
		// In any other state, for example while the first request is still being sent, a push does
		// not start a check.
		if (FormsApplication.getState() == ApplicationState.ASSIGNMENT_PENDING) {
			updatePendingAssignment();
		}
	}
	
	private void configureTextViews() {

		// Both fields are read-only displays of the values stored in FormsApplication: they are
		// disabled and cannot take focus.
		EditText editView = (EditText) findViewById(R.id.AssignmentPendingOperatorText);
		editView.setEnabled(false);
		editView.setFocusable(false);
		editView.setText(FormsApplication.getOperatorName());
				
		editView = (EditText) findViewById(R.id.AssignmentPendingOrgKeyText);
		editView.setEnabled(false);
		editView.setFocusable(false);
		editView.setText(FormsApplication.getOrgKey());
		
		infoText = (TextView) findViewById(R.id.AssignmentPendingInformation);
	}
	
	private void configureButtons() {

		updateButton = (Button) findViewById(R.id.AssignmentPendingUpdateButton);		
		updateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				updatePendingAssignment();
			}
		});
		
		cancelButton = (Button) findViewById(R.id.AssignmentPendingCancelButton);		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				cancelPendingAssignment();
			}
		});
	}
	
	private void runInitialServerTask() {
		ApplicationState state = FormsApplication.getState();
		// REQUEST_ASSIGNMENT sends a new request and ASSIGNMENT_PENDING checks the existing one.
		// Any other state goes to Utils.assertError, and no task is queued.
		switch (state) {
			case REQUEST_ASSIGNMENT: {
				sendAssignmentRequest();
				break;
			}
			case ASSIGNMENT_PENDING: {
				updatePendingAssignment();
				break;
			}
			default: {
				Utils.assertError();
				break;
			}
		}
	}
	
	private void sendAssignmentRequest() {

		// The receiver is registered before the task is queued, so a receiver is already listening
		// when the task's first broadcast is sent.
		sendReceiver = new SendReceiver(this);
		sendReceiver.register();
		
		disableButtons();
		infoText.setText(R.string.assignment_pending_info_sending);
		ServerConnector.queueTask(this, new RequestAssignmentTask());
	}
	
	/**
	 * Shown after a request fails with the bad organization key action. Its only button resets the
	 * state to NOT_ASSIGNED and finishes, returning to the previous screen.
	 */
	private void badOrgKeyInAssignmentRequest() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(R.string.assignment_pending_dialog_bad_org_key_title);
		builder.setMessage(R.string.assignment_pending_dialog_bad_org_key_message);

		builder.setPositiveButton(R.string.assignment_pending_dialog_bad_org_key_button, 
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				FormsApplication.updateState(ApplicationState.NOT_ASSIGNED);
				finish();
			}
		});
		
		builder.show();
	}
	
	/**
	 * Retry sends the request again, which registers a new SendReceiver. Abandon resets the state
	 * to NOT_ASSIGNED and closes the screen.
	 */
	private void sendingAssignmentRequestFailed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(R.string.assignment_pending_dialog_send_failed_title);
		builder.setMessage(R.string.assignment_pending_dialog_send_failed_message);

		builder.setPositiveButton(R.string.assignment_pending_dialog_send_failed_retry, 
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				sendAssignmentRequest();
			}
		});

		builder.setNegativeButton(R.string.assignment_pending_dialog_send_failed_abandon, 
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				FormsApplication.updateState(ApplicationState.NOT_ASSIGNED);
				finish();
			}
		});
				
		builder.show();
	}

	/**
	 * Reached from the initial state, the update button, a push notification, and a successful
	 * send.
	 */
	private void updatePendingAssignment() {
		
		updateReceiver = new UpdateReceiver(this);
		updateReceiver.register();
		
		disableButtons();
		infoText.setText(R.string.assignment_pending_info_updating);
		ServerConnector.queueTask(this, new CheckAssignmentTask());
	}
	
	/**
	 * Only a short toast is shown; the UpdateReceiver restores the buttons and the text right
	 * after this call.
	 */
	private void updatingPendingAssignmentFailed() {
		// TODO add dialog box to warn?
		Toast.makeText(this, R.string.assignment_pending_update_failed, 
				Toast.LENGTH_SHORT).show();
	}
		
	private void cancelPendingAssignment() {
		
		cancelReceiver = new CancelReceiver(this);
		cancelReceiver.register();
		
		disableButtons();
		infoText.setText(R.string.assignment_pending_info_canceling);
		ServerConnector.queueTask(this, new CancelAssignmentTask());
	}	

	/**
	 * Only closes the screen; the application state is not changed here.
	 */
	private void pendingAssignmentCancelled() {
		finish();				
	}
	
	private void cancelingPendingAssignmentFailed() {
		// TODO add dialog box to warn?
		Toast.makeText(this, R.string.assignment_pending_cancel_failed, 
				Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * The buttons are hidden as well as disabled. The enabled flag of the cancel button also
	 * decides whether a back press shuts the application down.
	 */
	private void disableButtons() {
		updateButton.setEnabled(false);
		cancelButton.setEnabled(false);
		updateButton.setVisibility(Button.GONE);
		cancelButton.setVisibility(Button.GONE);
	}

	private void enableButtons() {
		updateButton.setEnabled(true);
		cancelButton.setEnabled(true);
		updateButton.setVisibility(Button.VISIBLE);
		cancelButton.setVisibility(Button.VISIBLE);
	}
	
	private void resetInfoText() {
		infoText.setText(R.string.assignment_pending_information);
	}

	/**
	 * Forwards every matching push broadcast to the activity, which decides by state whether to
	 * start a check.
	 */
	class PushNotificationReceiver extends BroadcastReceiver {
			
		AssignmentPendingActivity activity;
		
		PushNotificationReceiver(AssignmentPendingActivity activity) {
			this.activity = activity;
		}
				
		@Override
		public void onReceive(Context context, Intent intent) {
			activity.pushNotificationReceived();
		}
		
		void register() {
			IntentFilter filter = new IntentFilter();
			filter.addCategory(GCMReceiver.CATEGORY_PUSH_NOTIFICATION);
			filter.addAction(GCMReceiver.ACTION_PUSH_RECEIVED);
			activity.registerReceiver(this, filter);
		}
		
		void unregister() {
			BaseActivity.safelyUnregisterReceiver(activity, this);
		}
	}
	
	/**
	 * Ignores the started broadcast and unregisters on the first other action, so only one outcome
	 * is ever handled. For example, a success unregisters, queues a check whose UpdateReceiver
	 * takes over, and returns before the buttons are restored.
	 */
	class SendReceiver extends BroadcastReceiver {

		AssignmentPendingActivity activity;
		
		SendReceiver(AssignmentPendingActivity activity) {
			this.activity = activity;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ServerTask.ACTION_TASK_STARTED.equals(action)) {
				// Currently do nothing, but value in checking just in case.
			} else {
				BaseActivity.safelyUnregisterReceiver(activity, this);			
				if (ServerTask.ACTION_TASK_SUCCEEDED.equals(action)) {
					// A successful send goes straight on to a check of the pending assignment,
					// whose receiver restores the buttons and the info text when it ends.
					activity.updatePendingAssignment();
					return;
				} else if (RequestAssignmentTask.ACTION_TASK_FAILED_WITH_BAD_ORG_ID.equals(action)) {
					activity.badOrgKeyInAssignmentRequest();
				} else if (ServerTask.ACTION_TASK_FAILED.equals(action)) {
					activity.sendingAssignmentRequestFailed();
				}
				// Runs after either failure dialog has been shown, so the buttons and the default
				// text come back behind the dialog.
				activity.enableButtons();
				activity.resetInfoText();
			}
		}
						
		void register() {
			IntentFilter filter = new IntentFilter();
			// Each ServerTask broadcast carries its own category. A broadcast from a check or
			// cancel task carries a category missing from this filter, so it does not match.
			filter.addCategory(RequestAssignmentTask.CATEGORY_REQUEST_ASSIGNMENT);
			filter.addAction(ServerTask.ACTION_TASK_STARTED);
			filter.addAction(ServerTask.ACTION_TASK_SUCCEEDED);
			filter.addAction(ServerTask.ACTION_TASK_FAILED);
			filter.addAction(RequestAssignmentTask.ACTION_TASK_FAILED_WITH_BAD_ORG_ID);
			activity.registerReceiver(this, filter);		
		}
	}
	
	/**
	 * Success and failure both end with the buttons and the text restored; a failure also shows a
	 * toast. Moving on from this screen after a check is not handled here.
	 */
	class UpdateReceiver extends BroadcastReceiver {

		AssignmentPendingActivity activity;
		
		UpdateReceiver(AssignmentPendingActivity activity) {
			this.activity = activity;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ServerTask.ACTION_TASK_STARTED.equals(action)) {
				// Currently do nothing, but value in checking just in case.
			} else {
				BaseActivity.safelyUnregisterReceiver(activity, this);
				if (ServerTask.ACTION_TASK_SUCCEEDED.equals(action)) {
					// Nothing extra to do on success.
				} else if (ServerTask.ACTION_TASK_FAILED.equals(action)) {
					activity.updatingPendingAssignmentFailed();
				}
				activity.enableButtons();
				activity.resetInfoText();
			}
		}
				
		void register() {
			IntentFilter filter = new IntentFilter();
			filter.addCategory(CheckAssignmentTask.CATEGORY_ASSIGNMENT_CHECK);
			filter.addAction(ServerTask.ACTION_TASK_STARTED);
			filter.addAction(ServerTask.ACTION_TASK_SUCCEEDED);
			filter.addAction(ServerTask.ACTION_TASK_FAILED);
			activity.registerReceiver(this, filter);		
		}
	}
	
	/**
	 * On success it finishes the screen, but it still restores the buttons and the text, because
	 * that step follows both branches.
	 */
	class CancelReceiver extends BroadcastReceiver {

		AssignmentPendingActivity activity;
		
		CancelReceiver(AssignmentPendingActivity activity) {
			this.activity = activity;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ServerTask.ACTION_TASK_STARTED.equals(action)) {
				// Currently do nothing, but value in checking just in case.
			} else {				
				BaseActivity.safelyUnregisterReceiver(activity, this);
				if (ServerTask.ACTION_TASK_SUCCEEDED.equals(action)) {
					activity.pendingAssignmentCancelled();
				} else if (ServerTask.ACTION_TASK_FAILED.equals(action)) {
					activity.cancelingPendingAssignmentFailed();
				}
				activity.enableButtons();
				activity.resetInfoText();
			}
		}
		
		void register() {
			IntentFilter filter = new IntentFilter();
			filter.addCategory(CancelAssignmentTask.CATEGORY_CANCEL_ASSIGNMENT);
			filter.addAction(ServerTask.ACTION_TASK_STARTED);
			filter.addAction(ServerTask.ACTION_TASK_SUCCEEDED);
			filter.addAction(ServerTask.ACTION_TASK_FAILED);
			activity.registerReceiver(this, filter);
		}
	}
}
