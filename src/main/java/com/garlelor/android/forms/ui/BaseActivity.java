/*
 * Dispatching activity that decides on each resume which screen to show from the application state
 * held by FormsApplication. On the first resume it launches the unassigned or forms-list activity,
 * or it shows the cancel-assignment or state dialogs, forwarding options parsed from a dmforms
 * launch URL. The closeOnResume flag makes it finish when the user later comes back to it, unless
 * a new intent or a settings launch cleared the flag. An intent carrying the exit extra finishes
 * it immediately. The static helpers are shared for posting UI work, dismissing dialogs and
 * unregistering receivers.
 */
package com.garlelor.android.forms.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.garlelor.android.forms.ApplicationState;
import com.garlelor.android.forms.Diagnostics;
import com.garlelor.android.forms.FormsApplication;
import com.garlelor.android.forms.FormsLog;
import com.garlelor.android.forms.LaunchArguments;
import com.garlelor.android.forms.R;
import com.garlelor.android.forms.net.RegisterGCMTask;
import com.garlelor.android.forms.net.ReportEventTask;
import com.garlelor.android.forms.net.ServerConnector;

public class BaseActivity extends Activity implements
        ApplicationStateDialogListener {
    /**
     * Boolean extra; when it is true on the creating intent or a new intent, the activity finishes
     * without dispatching.
     */
    public static final String INTENT_EXTRA_EXIT_APP =
            "com.garlelor.android.forms.ui.BaseActivity.exitApp";

    /**
     * Latest intent from onNewIntent. getIntent keeps returning the creating intent, so this field
     * is what lets a later launch URL be parsed.
     */
    private Intent launchIntent;
    /**
     * True after this activity has dispatched once; the next resume then finishes it instead of
     * dispatching again.
     */
    private boolean closeOnResume;

    /**
     * Posts the action to the main thread's looper from any thread. An exception thrown by the
     * action is logged instead of propagating out of the main loop.
     */
    public static void queueOnUiThread(final Runnable action) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                try {
                    action.run();
                } catch (Exception ex) {
                    FormsApplication.logUncaughtException("BaseActivity",
                            "queueOnUiThread", ex, true);
                }
            }
        });
    }

    /**
     * Dismisses only a non-null dialog that is still showing, and logs locally instead of throwing
     * if dismiss fails; className and methodName label the log entry.
     */
    public static void dismissDialog(Dialog dialog, String className,
            String methodName) {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception ex) {
                FormsLog.logErrorLocally(className, methodName, ex);
            }
        }
    }

    public static void safelyUnregisterReceiver(Context context,
            BroadcastReceiver receiver) {
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException ex) {
                // NOTE: Just an unavoidable embarassment that Android throws an exception
                // here when the receiver isn't already registered.
                FormsLog.logErrorLocally("BaseActivity", "safelyUnregisterReceiver",
                        ex);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (mustExit(getIntent())) {
            finish();
            return;
        }

        closeOnResume = false;
        setTitle(R.string.app_name);
        setContentView(R.layout.base_activity);
        // Both server tasks are queued on every creation of this activity, before any dispatching.
        ServerConnector.queueTask(this, new ReportEventTask());
        ServerConnector.queueTask(this, new RegisterGCMTask());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (mustExit(intent)) {
            finish();
            return;
        }

        closeOnResume = false;
        launchIntent = intent;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (closeOnResume) {
            finish();
            return;
        }

        // Set before dispatching so that returning here from the started activity closes this one.
        closeOnResume = true;
        startActivityFromState();
        Diagnostics.submitToServer(this);
    }

    public void stateChangeSucceeded() {
    }

    public void stateChangeFailed() {
    }

    public void settingsActivityStarted() {
        // Clearing the flag makes the next resume, after the settings screen, dispatch again
        // instead of finishing.
        closeOnResume = false;
    }

    private boolean mustExit(Intent intent) {
        return (intent != null ? intent.getBooleanExtra(INTENT_EXTRA_EXIT_APP,
                false) : false);
    }

    private void startActivityFromState() {
        LaunchArguments args = parseLaunchArguments();
        ApplicationState state = FormsApplication.getState();

        switch (state) {
        // The four pre-assignment states all lead to the unassigned screen. A state not listed is
        // logged, and the application is marked as in conflict with the server.
        case NOT_ASSIGNED:
        case REQUEST_ASSIGNMENT:
        case ASSIGNMENT_PENDING:
        case SIGNING_UP:
            startUnassignedActivity(args);
            break;

        case ASSIGNED:
            startFormsListActivity(args);
            break;

        case CANCEL_ASSIGMENT:
            CancelAssignmentDialog.show(this);
            break;

        case NO_STATE:
            ApplicationStateDialog.showNoState(this, this);
            break;

        case CONFLICT:
            ApplicationStateDialog.showConflict(this, this);
            break;

        default:
            FormsLog.logError(this, "BaseActivity", "startActivityFromState",
                    "unrecognized application state: " + state.name());
            FormsApplication.stateInConflictWithServer();
            break;
        }
    }

    private void startUnassignedActivity(LaunchArguments args) {
        Intent intent = new Intent(this, UnassignedActivity.class);
        // Launch options are forwarded only when the URL command matches the target screen:
        // REQUEST_ASSIGNMENT here and OPEN_FORM for the forms list. Other commands are dropped.
        if (args != null
                && args.getCommand() == LaunchArguments.Command.REQUEST_ASSIGNMENT)
            args.addOptionsToIntent(intent);
        startActivity(intent);
    }

    private void startFormsListActivity(LaunchArguments args) {
        Intent intent = new Intent(this, FormsListActivity.class);
        if (args != null && args.getCommand() == LaunchArguments.Command.OPEN_FORM)
            args.addOptionsToIntent(intent);
        startActivity(intent);
    }

    private LaunchArguments parseLaunchArguments() {
        // Returns null when there is no scheme, when the scheme is not dmforms (compared
        // case-insensitively, with a warning) or when the URI is missing. Only a dmforms intent
        // with data reaches LaunchArguments.parse.
        Intent intent = (launchIntent != null ? launchIntent : getIntent());

        if (intent != null) {
            String scheme = intent.getScheme();
            if (!TextUtils.isEmpty(scheme)) {
                if (!"dmforms".equalsIgnoreCase(scheme))
                    FormsLog.logWarning("BaseActivity", "parseLaunchArguments",
                            "unrecognized launch URL scheme '" + scheme + "'");
                else {
                    Uri uri = intent.getData();
                    if (uri == null)
                        FormsLog.logWarning("BaseActivity", "parseLaunchArguments",
                                "null 'dmforms://' launch URI");
                    else
                        return LaunchArguments.parse(uri);
                }
            }
        }

        return null;
    }
}
