/*
 * Runs the server request that cancels the assignment while showing a blocking progress dialog.
 * Creating the object shows the dialog, registers it as a receiver for server task broadcasts and
 * queues a CancelAssignmentTask; the registration is the only thing holding the instance after
 * show returns. On success the receiver unregisters, closes the dialog and resets the activity
 * stack. On failure it offers retry, which starts a fresh instance, or abandon, which marks the
 * state as in conflict with the server.
 */
package com.garlelor.android.forms.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;

import com.garlelor.android.forms.FormsApplication;
import com.garlelor.android.forms.R;
import com.garlelor.android.forms.net.CancelAssignmentTask;
import com.garlelor.android.forms.net.ServerConnector;
import com.garlelor.android.forms.net.ServerTask;

public class CancelAssignmentDialog extends BroadcastReceiver {
    private Dialog cancelDialog;

    private CancelAssignmentDialog(Context context) {
        CharSequence message = context.getResources().getText(
                R.string.cancel_assignment_state_dialog_message);
        // Indeterminate, with an empty title.
        cancelDialog = ProgressDialog.show(context, "", message, true);

        IntentFilter filter = new IntentFilter();
        filter.addCategory(CancelAssignmentTask.CATEGORY_CANCEL_ASSIGNMENT);
        // TASK_STARTED is registered, but onReceive takes no action for it.
        filter.addAction(ServerTask.ACTION_TASK_STARTED);
        filter.addAction(ServerTask.ACTION_TASK_SUCCEEDED);
        filter.addAction(ServerTask.ACTION_TASK_FAILED);
        context.registerReceiver(this, filter);

        ServerConnector.queueTask(context, new CancelAssignmentTask());
    }

    public static void show(Context context) {
        new CancelAssignmentDialog(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (ServerTask.ACTION_TASK_SUCCEEDED.equals(action)) {
            // Unregistering first keeps further broadcasts from reaching this finished instance.
            BaseActivity.safelyUnregisterReceiver(context, this);
            BaseActivity.dismissDialog(cancelDialog, "CancelAssignmentDialog",
                    "onReceive");
            FormsApplication.resetActivityStack();
        } else if (ServerTask.ACTION_TASK_FAILED.equals(action)) {
            BaseActivity.safelyUnregisterReceiver(context, this);
            BaseActivity.dismissDialog(cancelDialog, "CancelAssignmentDialog",
                    "onReceive");
            cancelFailed();
        }
    }

    private void cancelFailed() {
        // The progress dialog's context is reused for the alert and for a retry, because no other
        // context is kept.
        AlertDialog.Builder failedDialog = new AlertDialog.Builder(cancelDialog.getContext());

        failedDialog.setTitle(R.string.cancel_assignment_state_dialog_failed_title);
        failedDialog.setMessage(R.string.cancel_assignment_state_dialog_failed_message);
        failedDialog.setPositiveButton(
                R.string.cancel_assignment_state_dialog_failed_retry,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry builds a new instance with its own dialog, receiver and queued
                        // task.
                        show(cancelDialog.getContext());
                    }
                });
        failedDialog.setNegativeButton(
                R.string.cancel_assignment_state_dialog_failed_abandon,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        FormsApplication.stateInConflictWithServer();
                    }
                });
        failedDialog.show();
    }
}
