/*
 * Start screen with buttons to join an organisation or to sign up; it also queues a
 * CheckAssignmentTask when created. On every resume it may turn the operator and org launch extras
 * into an assignment request, and then it opens the screen that matches the application state.
 */
package com.garlelor.android.forms.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.garlelor.android.forms.ApplicationState;
import com.garlelor.android.forms.FormsApplication;
import com.garlelor.android.forms.FormsLog;
import com.garlelor.android.forms.R;
import com.garlelor.android.forms.Utils;
import com.garlelor.android.forms.net.CheckAssignmentTask;
import com.garlelor.android.forms.net.ServerConnector;

public class UnassignedActivity extends Activity {
    Button joinOrgButton;
    Button signUpButton;

    // ACTIVITY LIFECYCLE METHODS

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.unassigned_activity_title);
        setContentView(R.layout.unassigned);

        // Configure buttons.

        joinOrgButton = (Button) findViewById(R.id.UnassignedJoinOrgButton);

        joinOrgButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startJoinOrgActivity();
            }
        });

        signUpButton = (Button) findViewById(R.id.UnassignedSignUpButton);

        signUpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startSignUpActivity();
            }
        });

        // Start a check assignment task.

        ServerConnector.queueTask(this, new CheckAssignmentTask());
    }

    // OPTIONS MENU

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.unassigned_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
        case R.id.SettingsMenuItem:
            startActivity(new Intent(this, SettingsActivity.class));
            break;
        default:
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    // STATE TRANSITIONS

    @Override
    protected void onResume() {
        super.onResume();

        // Must run before the switch, so a state set from launch arguments is routed during this
        // same resume.
        updateStateFromIntent();

        switch (FormsApplication.getState()) {
        // NOT_ASSIGNED keeps the user here; any state not listed below fails the assertion.
        case NOT_ASSIGNED:
            // No transition.
            break;
        case REQUEST_ASSIGNMENT:
        case ASSIGNMENT_PENDING:
            // Both request states use the same assignment request screen.
            startActivity(new Intent(this, AssignmentRequestActivity.class));
            break;
        case SIGNING_UP:
            startActivity(new Intent(this, SignUpRequestActivity.class));
            break;
        default:
            Utils.assertError();
        }
    }

    private void updateStateFromIntent() {
        // Launch arguments are used only while unassigned, and only when both extras are
        // non-empty.
        if (FormsApplication.getState() == ApplicationState.NOT_ASSIGNED) {
            Intent intent = getIntent();

            if (intent != null) {
                String operatorName =
                        intent.getStringExtra("com.garlelor.android.forms.LaunchArguments.operatorName");
                String orgKey =
                        intent.getStringExtra("com.garlelor.android.forms.LaunchArguments.orgKey");

                if (!TextUtils.isEmpty(operatorName) && !TextUtils.isEmpty(orgKey)) {
                    FormsLog.logInfo("UnassignedActivity",
                            "requesting assignment for operator '" + operatorName +
                            "' to org '" + orgKey + "' from launch arguments");

                    // Setting REQUEST_ASSIGNMENT makes the switch in onResume open
                    // AssignmentRequestActivity straight away.
                    FormsApplication.updateState(ApplicationState.REQUEST_ASSIGNMENT,
                            operatorName, null, orgKey, null);

                    // Be idempotent.
                    intent.removeExtra("com.garlelor.android.forms.LaunchArguments.operatorName");
                    intent.removeExtra("com.garlelor.android.forms.LaunchArguments.orgKey");
                }
            }
        }
    }

    private void startJoinOrgActivity() {
        // Joining and signing up only open their screens; the application state is not changed
        // here.
        startActivity(new Intent(this, AssignmentRequestActivity.class));
    }

    private void startSignUpActivity() {
        startActivity(new Intent(this, SignUpRequestActivity.class));
    }
}
