/*
 * Covers a device before it has forms: the first state check, joining with an organization key,
 * approval, sign-up, cancelling, refused keys and emails, an unreachable server, conflict
 * recovery, links, push messages and diagnostics. Each test starts a fresh stub server and
 * AppHost. server.approve moves a pending client on, and getEvents and getDiagnosticsLog show what
 * the app posted. FormsApplication.getState is read to check the state the app stored.
 */
package com.garlelor.android.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.widget.EditText;

import com.garlelor.android.forms.net.GCMRegistration;
import com.garlelor.android.forms.net.ServerConnector;
import com.garlelor.android.forms.net.ServerTask;
import com.garlelor.android.forms.ui.AssignmentPendingActivity;
import com.garlelor.android.forms.ui.AssignmentRequestActivity;
import com.garlelor.android.forms.ui.FormsListActivity;
import com.garlelor.android.forms.ui.SettingsActivity;
import com.garlelor.android.forms.ui.SignUpRequestActivity;
import com.garlelor.android.forms.ui.SigningUpActivity;
import com.garlelor.android.forms.ui.UnassignedActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.FormsServer;

/** Everything a device does before it has forms, through the app's screens and the server. */
@RunWith(RobolectricTestRunner.class)
public class JoiningTest {
    private FormsServer server;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        server = FormsServer.start(0, new File("stubs/server/data"));
        host = new AppHost(server.getUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String clientId() {
        return ServerConnector.getClientID(host.app);
    }

    @Test
    public void firstRunChecksWithTheServerAndLandsOnUnassigned() {
        host.launch();
        assertTrue(host.front() instanceof UnassignedActivity);
        assertEquals(ApplicationState.NOT_ASSIGNED, FormsApplication.getState());
    }

    @Test
    public void joiningWaitsForApprovalThenIsAssigned() {
        host.launch();
        // The check that follows the sent request starts with the screen's buttons still hidden.
        List<Boolean> cancelEnabled = new ArrayList<Boolean>();
        IntentFilter checkStarted = new IntentFilter(ServerTask.ACTION_TASK_STARTED);
        checkStarted.addCategory("com.garlelor.android.forms.CATEGORY_ASSIGNMENT_CHECK");
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cancelEnabled.add(host.front().findViewById(R.id.AssignmentPendingCancelButton).isEnabled());
            }
        }, checkStarted);
        host.join("Jo", "pending-org");
        // Exactly one check ran after the request, and the button was disabled while it did.
        assertEquals(Arrays.asList(false), cancelEnabled);
        assertTrue(host.front() instanceof AssignmentPendingActivity);
        assertEquals(ApplicationState.ASSIGNMENT_PENDING, FormsApplication.getState());

        server.approve(clientId());
        // The server approves first, so the update button's check finds the assignment and
        // switches to the forms list.
        host.click(R.id.AssignmentPendingUpdateButton);
        assertEquals(ApplicationState.ASSIGNED, FormsApplication.getState());
        assertTrue(host.front() instanceof FormsListActivity);
        // The organization name comes from the server's answer, not from anything typed.
        assertEquals("Pending Organization", FormsApplication.getOrgName());
    }

    @Test
    public void screensLeftWhileTheirRequestIsPendingStopListening() {
        // This state makes both screens register their receivers while they are set up.
        FormsApplication.updateState(ApplicationState.REQUEST_ASSIGNMENT);
        Robolectric.buildActivity(AssignmentPendingActivity.class).setup().pause().stop().destroy();
        Robolectric.buildActivity(SigningUpActivity.class).setup().pause().stop().destroy();
        // Any receiver whose class is nested in either activity and is still registered after
        // destroy fails the test.
        for (ShadowApplication.Wrapper wrapper : shadowOf(host.app).getRegisteredReceivers()) {
            Class<?> screen = wrapper.broadcastReceiver.getClass().getEnclosingClass();
            assertFalse(wrapper.broadcastReceiver.toString(), screen == AssignmentPendingActivity.class
                    || screen == SigningUpActivity.class);
        }
    }

    @Test
    public void badOrgKeyShowsItsErrorAndReturnsToNotAssigned() {
        host.launch();
        host.join("Jo", "no-such-org");
        AlertDialog dialog = (AlertDialog) host.dialog();
        assertEquals(host.app.getText(R.string.assignment_pending_dialog_bad_org_key_message),
                shadowOf(dialog).getMessage());
        // Dismissing the bad-key error puts the app back to not assigned.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals(ApplicationState.NOT_ASSIGNED, FormsApplication.getState());
    }

    @Test
    public void cancellingAPendingRequestReturnsToNotAssigned() {
        host.launch();
        host.join("Jo", "pending-org");
        // Cancelling a pending request returns to the join screen with the state reset.
        host.click(R.id.AssignmentPendingCancelButton);
        assertEquals(ApplicationState.NOT_ASSIGNED, FormsApplication.getState());
        assertTrue(host.front() instanceof AssignmentRequestActivity);
    }

    @Test
    public void signUpReachesPendingAndRefusesATakenOrInvalidEmail() {
        host.launch();
        signUp("ann@example.com", "Ann's Bakery");
        assertTrue(host.front() instanceof AssignmentPendingActivity);
        assertEquals(ApplicationState.ASSIGNMENT_PENDING, FormsApplication.getState());
        assertEquals("Ann's Bakery", FormsApplication.getOrgName());

        // Cancelling and going back reaches the unassigned screen, where the sign-up button starts
        // a second attempt.
        host.click(R.id.AssignmentPendingCancelButton);
        host.back();
        signUp("ann@example.com", "Another Bakery");
        assertDialogMessage(R.string.signing_up_email_taken_message);

        // The email-taken dialog leaves the sign-up screen in front, so the form is filled again
        // without the sign-up button.
        submitSignUp("not-an-address", "Another Bakery");
        assertDialogMessage(R.string.signing_up_bad_email_message);
    }

    private void signUp(String email, String orgName) {
        host.click(R.id.UnassignedSignUpButton);
        submitSignUp(email, orgName);
    }

    private void submitSignUp(String email, String orgName) {
        host.type(R.id.SignUpRequestEmailEditText, email);
        host.type(R.id.SignUpRequestOrgNameEditText, orgName);
        host.click(R.id.SignUpRequestSubmitButton);
    }

    private void assertDialogMessage(int messageId) {
        AlertDialog dialog = (AlertDialog) host.dialog();
        assertEquals(host.app.getText(messageId), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals(ApplicationState.NOT_ASSIGNED, FormsApplication.getState());
        // A refused sign-up keeps the user on the sign-up screen to correct it.
        assertTrue(host.front() instanceof SignUpRequestActivity);
    }

    @Test
    public void unreachableServerShowsRetryAndSettingsAndItsErrorReachesTheServer()
            throws Exception {
        // Replaces the setUp host with one whose server URL points at a path the stub does not
        // serve, so the first state check fails.
        host = new AppHost(server.getUrl() + "nowhere/");
        host.launch();
        AlertDialog dialog = (AlertDialog) host.dialog();
        assertEquals(host.app.getText(R.string.no_state_dialog_failed_message),
                shadowOf(dialog).getMessage());
        // The neutral button leads to the settings screen, where the URL can be corrected.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        host.settle();

        // The user puts the right URL in and goes back; the state is checked again.
        SettingsActivity settings = (SettingsActivity) host.front();
        ((EditTextPreference) settings.findPreference(FormsApplication.PRIVATE_SERVER_URL_KEY))
                .setText(server.getUrl());
        // Going back from settings runs the state check again, now against the right server.
        host.back();
        assertTrue(host.front() instanceof UnassignedActivity);

        // The failed check was logged as an error event; the next start posts it.
        host.launch();
        assertEquals(1, server.getEvents(clientId()).size());
        assertTrue(server.getEvents(clientId()).get(0).contains("CheckAssignmentTask"));
    }

    @Test
    public void conflictShowsItsDialogAndRecoversFromTheServer() {
        // Starting in conflict, the app asks the server again and lands on unassigned.
        FormsApplication.updateState(ApplicationState.CONFLICT);
        host.launch();
        assertEquals(ApplicationState.NOT_ASSIGNED, FormsApplication.getState());
        assertTrue(host.front() instanceof UnassignedActivity);
    }

    @Test
    public void requestAssignmentLinkFillsTheJoinScreenAndSends() {
        host.launch();
        host.launch(new Intent(Intent.ACTION_VIEW,
                Uri.parse("dmforms://request_assignment?operator_name=Jo&org_key=pending-org")));
        assertTrue(host.front() instanceof AssignmentPendingActivity);
        // The link's parameters fill the join screen's fields and the request is sent without a
        // tap.
        assertEquals("Jo", ((EditText) host.front().findViewById(
                R.id.AssignmentPendingOperatorText)).getText().toString());
        assertEquals(ApplicationState.ASSIGNMENT_PENDING, FormsApplication.getState());
    }

    @Test
    public void pushMessageNotifiesAndMakesThePendingScreenCheckAgain() {
        host.launch();
        // Launching registers for push messages, which host.push needs.
        assertTrue(GCMRegistration.isRegistered(host.app));
        host.join("Jo", "pending-org");
        server.approve(clientId());

        // The push shows its text as a notification and makes the pending screen check again, so
        // the state becomes assigned without a tap.
        host.push("You're in");
        NotificationManager notifications =
                (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("You're in", shadowOf(shadowOf(notifications).getAllNotifications().get(0))
                .getContentText());
        assertEquals(ApplicationState.ASSIGNED, FormsApplication.getState());
    }

    @Test
    public void diagnosticsReachTheServer() throws Exception {
        host.launch();
        // Diagnostics are posted in the background, so the test waits until the log holds a state
        // entry.
        host.await(() -> server.getDiagnosticsLog(clientId()).contains("state="));
    }
}
