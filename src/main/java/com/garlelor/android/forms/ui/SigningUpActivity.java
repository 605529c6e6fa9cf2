package com.garlelor.android.forms.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.EditText;

import com.garlelor.android.forms.ApplicationState;
import com.garlelor.android.forms.FormsApplication;
import com.garlelor.android.forms.R;
import com.garlelor.android.forms.Utils;
import com.garlelor.android.forms.net.CheckAssignmentTask;
import com.garlelor.android.forms.net.RequestSignUpTask;
import com.garlelor.android.forms.net.ServerConnector;
import com.garlelor.android.forms.net.ServerTask;

/**
 * UI for monitoring the progress of a request to sign up to the forms server.
 */
public class SigningUpActivity extends Activity {

    /**
     * This holds the single progress dialog, which each step replaces.
     */
    private ProgressDialog dialog;

    /**
     * The receiver of the request last queued, unregistered if the screen goes before its result.
     */
    private BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.signing_up_activity_title);
        setContentView(R.layout.signing_up);

        EditText emailText = (EditText) findViewById(R.id.SigningUpEmailTextText);
        emailText.setText(FormsApplication.getEmailAddress());

        EditText orgNameText = (EditText) findViewById(R.id.SigningUpOrgNameText);
        orgNameText.setText(FormsApplication.getOrgName());

        // The request goes out as soon as the screen opens, using the email and organization name
        // already stored in FormsApplication.
        sendSignUpRequest();
    }

    @Override
    protected void onDestroy() {
        BaseActivity.safelyUnregisterReceiver(this, receiver);
        dismissDialogIfVisible();
        super.onDestroy();
    }

    /**
     * The only ways off this screen are the buttons on the error dialogs, which either reset the
     * state and finish or shut the application down.
     */
    @Override
    public void onBackPressed() {
        // disallow backing out of this window; this allows the request to continue without interference from the user
    }

    /**
     * The last two arguments make the dialog indeterminate and non-cancelable. Each call,
     * including a retry, registers a new receiver, because the previous one unregistered itself
     * when its result arrived.
     */
    private void sendSignUpRequest() {
        dismissDialogIfVisible();
        CharSequence message = getText(R.string.signing_up_sign_up_progress_message);
        dialog = ProgressDialog.show(this, "", message, true, false);

        // need to register the receiver as the last thing to happen before queuing the action
        SendReceiver receiver = new SendReceiver(this);
        this.receiver = receiver;
        receiver.register();

        // queue the task
        ServerConnector.queueTask(this, new RequestSignUpTask());
    }

    /**
     * This is reached after a successful sign-up or through the retry button. It registers its own
     * receiver under the assignment-check category.
     */
    private void sendAssignmentCheck() {
        dismissDialogIfVisible();
        CharSequence message = getText(R.string.signing_up_check_progress_message);
        dialog = ProgressDialog.show(this, "", message, true, false);

        // need to register the receiver as the last thing to happen before queuing the action
        UpdateReceiver receiver = new UpdateReceiver(this);
        this.receiver = receiver;
        receiver.register();

        // queue the task
        ServerConnector.queueTask(this, new CheckAssignmentTask());
    }

    private void signUpSucceeded() {
        dismissDialogIfVisible();

        // sign-up was successfully sent to the server; follow up with an assignment check
        sendAssignmentCheck();
    }

    private void signUpFailedWithBadEmail() {
        failWithErrorDialog(R.string.signing_up_bad_email_title, R.string.signing_up_bad_email_message);
    }

    private void signUpFailedWithEmailTaken() {
        failWithErrorDialog(R.string.signing_up_email_taken_title, R.string.signing_up_email_taken_message);
    }

    private void signUpFailedWithMissingOrg() {
        failWithErrorDialog(R.string.signing_up_org_missing_title, R.string.signing_up_org_missing_message);
    }

    /**
     * This sets the state to NOT_ASSIGNED and finishes, returning to the request screen so the
     * details can be corrected and sent again.
     */
    private void failWithErrorDialog(int title, int message) {
        dismissDialogIfVisible();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.signing_up_error_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                FormsApplication.updateState(ApplicationState.NOT_ASSIGNED);
                finish();
            }
        });
        builder.show();
    }

    /**
     * Retry sends the sign-up request again. Abandon resets the state to NOT_ASSIGNED and closes
     * this screen.
     */
    private void signUpFailed() {
        dismissDialogIfVisible();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.signing_up_failed_title);
        builder.setMessage(R.string.signing_up_failed_message);
        builder.setPositiveButton(R.string.signing_up_failed_retry, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                sendSignUpRequest();
            }
        });
        builder.setNegativeButton(R.string.signing_up_failed_abandon, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                FormsApplication.updateState(ApplicationState.NOT_ASSIGNED);
                finish();
            }
        });
        builder.show();
    }

    /**
     * Unlike a failed sign-up, abandoning here does not reset the state; it calls
     * FormsApplication.shutdown().
     */
    private void assignmentCheckFailed() {
        dismissDialogIfVisible();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.signing_up_failed_title);
        builder.setMessage(R.string.signing_up_failed_message);
        builder.setPositiveButton(R.string.signing_up_failed_retry, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                sendAssignmentCheck();
            }
        });
        builder.setNegativeButton(R.string.signing_up_failed_abandon, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                FormsApplication.shutdown();
            }
        });
        builder.show();
    }

    private void dismissDialogIfVisible() {
        BaseActivity.dismissDialog(dialog, "SigningUpActivity", "dismissDialogIfVisible");
        dialog = null;
    }

    /**
     * Receives events from the server connector about the assignment check task.
     *
     * This starts listening when the device requests an assignment check and stops listening once it receives a
     * response.
     */
    class UpdateReceiver extends BroadcastReceiver {

        private SigningUpActivity activity;

        UpdateReceiver(SigningUpActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A started event leaves the receiver registered, so it still gets the result that
            // follows.
            if (ServerTask.ACTION_TASK_STARTED.equals(action)) {
                // a task has started; just wait for this task to finish
            } else {
                // a result has been returned; stop listening
                BaseActivity.safelyUnregisterReceiver(activity, this);

                // On success this receiver takes no action, and the progress dialog stays showing.
                if (ServerTask.ACTION_TASK_SUCCEEDED.equals(action)) {
                    // the task succeeded; nothing more to do here
                } else {
                    // this should be the only response left
                    Utils.assertTrue(ServerTask.ACTION_TASK_FAILED.equals(action));

                    // the task failed, show an error dialog to allow the user to try again
                    activity.assignmentCheckFailed();
                }
            }
        }

        void register() {
            // listen for the assignment check task's events
            IntentFilter filter = new IntentFilter();
            // Both tasks share the same action names, so the category is what separates
            // assignment-check events from sign-up events.
            filter.addCategory(CheckAssignmentTask.CATEGORY_ASSIGNMENT_CHECK);
            filter.addAction(ServerTask.ACTION_TASK_STARTED);
            filter.addAction(ServerTask.ACTION_TASK_SUCCEEDED);
            filter.addAction(ServerTask.ACTION_TASK_FAILED);
            activity.registerReceiver(this, filter);
        }
    }

    /**
     * Receives events from the server connector about the sign-up request task.
     *
     * This starts listening when the device requests a sign-up and stops listening once it receives a response.
     */
    class SendReceiver extends BroadcastReceiver {

        private SigningUpActivity activity;

        SendReceiver(SigningUpActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ServerTask.ACTION_TASK_STARTED.equals(action)) {
                // a task has started; just wait for this task to finish
            } else {
                // a result has been returned; stop listening
                BaseActivity.safelyUnregisterReceiver(activity, this);

                if (ServerTask.ACTION_TASK_SUCCEEDED.equals(action)) {
                    // the task succeeded, this will wait for an assignment to be checked
                    activity.signUpSucceeded();
                } else if (RequestSignUpTask.ACTION_TASK_FAILED_WITH_EMAIL_INVALID.equals(action)
                           || RequestSignUpTask.ACTION_TASK_FAILED_WITH_EMAIL_TOO_SHORT.equals(action)) {
                    // the task failed because the sent email is invalid
                    activity.signUpFailedWithBadEmail();

                } else if (RequestSignUpTask.ACTION_TASK_FAILED_WITH_EMAIL_TAKEN.equals(action)) {
                    // the task failed because the email has already been taken by another user
                    activity.signUpFailedWithEmailTaken();

                } else if (RequestSignUpTask.ACTION_TASK_FAILED_WITH_ORG_NAME_MISSING.equals(action)) {
                    // the task failed because the organization name is missing
                    activity.signUpFailedWithMissingOrg();

                } else {
                    // this should be the only response left
                    Utils.assertTrue(ServerTask.ACTION_TASK_FAILED.equals(action));

                    // the task failed, show an error dialog to allow the user to try again
                    activity.signUpFailed();
                }
            }
        }

        void register() {
            // listen for the sign-up task's events
            IntentFilter filter = new IntentFilter();
            // The category keeps these events apart from the assignment check's events, which use
            // the same action names.
            filter.addCategory(RequestSignUpTask.CATEGORY_REQUEST_SIGN_UP);
            filter.addAction(ServerTask.ACTION_TASK_STARTED);
            filter.addAction(ServerTask.ACTION_TASK_SUCCEEDED);
            filter.addAction(ServerTask.ACTION_TASK_FAILED);
            filter.addAction(RequestSignUpTask.ACTION_TASK_FAILED_WITH_EMAIL_INVALID);
            filter.addAction(RequestSignUpTask.ACTION_TASK_FAILED_WITH_EMAIL_TAKEN);
            filter.addAction(RequestSignUpTask.ACTION_TASK_FAILED_WITH_EMAIL_TOO_SHORT);
            filter.addAction(RequestSignUpTask.ACTION_TASK_FAILED_WITH_ORG_NAME_MISSING);
            activity.registerReceiver(this, filter);
        }
    }
}
