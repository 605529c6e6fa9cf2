/*
 * Drives the assigned app through Robolectric against a stub forms server that is started fresh
 * for each test. Each test joins the example organization, opens its form, works the on-screen
 * widgets and checks the screens and the XML instances the server received. AppHost does the
 * launching, tapping, typing and waiting, while the helpers here find the forms list's tabs, list
 * rows and select options. setUp must run before any helper, because host is built from that
 * server's URL. tearDown stops the server so no test sees another's submissions.
 */
package com.garlelor.android.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TabActivity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.garlelor.android.forms.data.Form;
import com.garlelor.android.forms.data.FormStore;
import com.garlelor.android.forms.data.Submission;
import com.garlelor.android.forms.data.answers.RepeatAnswer;
import com.garlelor.android.forms.data.questions.ProtoQuestion;
import com.garlelor.android.forms.data.questions.Question;
import com.garlelor.android.forms.net.ServerConnector;
import com.garlelor.android.forms.ui.FormCompletionActivity;
import com.garlelor.android.forms.ui.RepeatQuestionActivity;
import com.garlelor.android.forms.ui.SelectQuestionActivity;
import com.garlelor.android.forms.ui.UnassignedActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import stubserver.FormsServer;

/** An assigned device's forms: filling one in and sending it, drafts, the outbox, leaving. */
@RunWith(RobolectricTestRunner.class)
public class FormsScreensTest {

    // ---- Assumed: the example organization's form (stubs/server/data/demo/forms). Questions are
    // found on screen by their titles; the instance the server receives names them by their ids.
    private static final String ORG_KEY = "demo";
    /**
     * Used as both the forms list row title and the completion screen's title, as
     * openFormLinkOpensThatForm checks.
     */
    private static final String FORM = "Site visit";
    private static final String INSPECTOR = "Inspector";        // text, required
    private static final String VISITORS = "Visitors";          // integer
    /**
     * everyKindAnsweredIsSentOnceValid checks this: two visitors show it and zero hides it again.
     */
    private static final String BADGE = "Visitor badge";        // relevant while visitors > 0
    private static final String WEATHER = "Weather";            // single select, initially sunny
    private static final String EQUIPMENT = "Equipment used";   // multiple select
    private static final String READINGS = "Readings";          // repeat of meter and reading
    /**
     * A send needs this name too, which is why outboxShowsAQueuedSubmissionUntilTheServerHasIt
     * calls nameSignOff before sending.
     */
    private static final String SIGN_OFF = "Sign-off";          // subform with a required name
    /** What the server must receive for the answers fillEveryKind() gives. */
    private static final String[] SENT = {
            "<inspector>Ann</inspector>", "<notes>Gate was open</notes>", "<visitors>2</visitors>",
            "<temperature>21.5</temperature>", "<contact_email>ann@example.com</contact_email>",
            "<contact_phone>01234 567890</contact_phone>", "<access_code>s3cret</access_code>",
            "<hazards_found>true</hazards_found>", "<visit_date>2024-05-17</visit_date>",
            "<arrival>09:30:00", "<next_visit>2024-06-01T14:00:", "<weather>rain</weather>",
            "<equipment>ladder,meter</equipment>", "<customer>c1</customer>",
            "<customer_city>Portsmouth</customer_city>", "lat=50.8, long=-1.09", "<name>Ann</name>"};

    /**
     * Tab tags for setCurrentTabByTag. The tests treat tab(...) returning null as the list being
     * empty, since the tab is then not shown.
     */
    private static final String SAVED_TAB = "Saved Submissions";
    private static final String UPLOAD_TAB = "Upload Queue";

    /**
     * Each test gets its own server and host, so client IDs, drafts and queued submissions never
     * carry over between tests.
     */
    private FormsServer server;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // Port 0 is passed, and the directory holds the organizations and forms the server offers.
        server = FormsServer.start(0, new File("stubs/server/data"));
        host = new AppHost(server.getUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void everyKindAnsweredIsSentOnceValid() throws Exception {
        // With the required question still empty, sending keeps the completion screen, shows the
        // required-answer error under that question and moves focus to it.
        openForm();
        host.click(R.id.FormCompletionSendButton);
        assertTrue(host.front() instanceof FormCompletionActivity);
        TextView error = (TextView) host.question(INSPECTOR).findViewById(R.id.QuestionValidationError);
        assertEquals(host.app.getText(R.string.form_completion_required_answer_error), error.getText());
        assertTrue(host.question(INSPECTOR).hasFocus());

        // The badge question starts hidden and follows the visitors answer each time it changes,
        // not only on the first answer.
        assertEquals(View.GONE, host.question(BADGE).getVisibility());
        host.answer(VISITORS, "2");
        assertEquals(View.VISIBLE, host.question(BADGE).getVisibility());
        host.answer(VISITORS, "0");
        assertEquals(View.GONE, host.question(BADGE).getVisibility());

        fillEveryKind();
        // The same error view hides once the required question has an answer.
        assertEquals(View.GONE, error.getVisibility());
        host.click(R.id.FormCompletionSendButton);
        // Sending is done when nothing is left in the upload queue tab and the server holds
        // exactly one instance.
        host.await(() -> tab(UPLOAD_TAB) == null && submissionsOnServer().size() == 1);
        // Plain substring checks, so element order does not matter; the whole instance is the
        // failure message.
        for (String value : SENT) {
            assertTrue(submissionsOnServer().get(0), submissionsOnServer().get(0).contains(value));
        }
    }

    @Test
    public void draftIsSavedReopenedWithItsAnswersAndDeleted() throws Exception {
        openForm();
        host.answer(INSPECTOR, "Ann");
        // Saving a draft leaves the form and returns to the forms list, where the saved tab
        // appears.
        host.click(R.id.FormCompletionSaveButton);

        ListView saved = awaitTab(SAVED_TAB);
        assertEquals(FORM, rowText(saved, 0, R.id.FormsListItemTitle));
        saved.performItemClick(null, 0, 0);
        host.await(() -> host.front() instanceof FormCompletionActivity);
        // Reopening the draft restores the typed answer into the text field.
        assertEquals("Ann", text(INSPECTOR));

        host.click(R.id.FormCompletionSaveButton);
        saved = awaitTab(SAVED_TAB);
        // Saving the reopened draft again updates it in place, so there is still one row and not
        // two.
        assertEquals(1, saved.getCount());
        // A long press asks for confirmation, and the positive button deletes; with no drafts left
        // the saved tab goes away.
        saved.getOnItemLongClickListener().onItemLongClick(saved, null, 0, 0);
        ((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.await(() -> tab(SAVED_TAB) == null);
    }

    @Test
    public void repeatRowIsAddedEditedAndDeleted() throws Exception {
        openForm();
        // The table holds one row per repeat instance, each with an edit and a delete button.
        TableLayout rows = (TableLayout) host.question(READINGS).findViewById(R.id.RepeatAnswerTable);
        host.click(READINGS, R.id.RepeatAddButton);
        host.click(READINGS, R.id.RepeatAddButton);
        assertEquals(2, rows.getChildCount());
        // Editing the second row opens a separate screen holding that row's questions.
        rows.getChildAt(1).findViewById(R.id.RepeatEditButton).performClick();
        host.settle();
        assertTrue(host.front() instanceof RepeatQuestionActivity);
        host.answer("Meter", "Boiler");
        host.answer("Reading", "12.5");
        host.click(R.id.RepeatDoneButton);
        // After Done the row's edit button shows its answers as "meter: reading".
        assertEquals("Boiler: 12.5",
                ((Button) rows.getChildAt(1).findViewById(R.id.RepeatEditButton)).getText().toString());

        // Deleting the first row asks first; afterwards the edited row has moved up to index 0.
        rows.getChildAt(0).findViewById(R.id.RepeatDeleteButton).performClick();
        host.settle();
        ((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals(1, rows.getChildCount());
        assertEquals("Boiler: 12.5",
                ((Button) rows.getChildAt(0).findViewById(R.id.RepeatEditButton)).getText().toString());
    }

    @Test
    public void readonlyRepeatShowsItsRowsAndLaterOnesLocked() throws Exception {
        // Builds a one-question form in code instead of loading one from the server, so the
        // repeat's readonly expression is always true.
        ProtoQuestion rows = new ProtoQuestion("rows", "/m/rows");
        rows.setReadonly("true()");
        rows.addChild(Question.questionFromType(Question.Type.STRING, new ProtoQuestion("x", "/m/rows/x")));
        Form form = new Form(1, "Test", "1", null, false, false, false, new Date(), null);
        form.setModel("m", null, null);
        form.setQuestions(new Vector<Question>(Arrays.asList(
                Question.questionFromType(Question.Type.REPEAT, rows))), null);
        // A row is added before the screen opens and another once it is showing, so rows shown at
        // start and rows added while open are both checked.
        Submission submission = new Submission(form, host.app, true, null);
        RepeatAnswer answer = (RepeatAnswer) submission.getAnswer("/m/rows");
        answer.addAnswer();
        // The completion screen is started only after this submission is made the active one, so
        // it is the submission the screen shows.
        FormStore.getInstance().setActiveSubmission(submission);
        // Starting an activity from the application context, not from an activity, needs
        // FLAG_ACTIVITY_NEW_TASK on Android.
        host.app.startActivity(new Intent(host.app, FormCompletionActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.settle();
        answer.addAnswer();
        host.settle();

        TableLayout table = (TableLayout) host.front().findViewById(R.id.RepeatAnswerTable);
        // Both rows, the early one and the late one, must have their edit and delete buttons
        // disabled.
        assertEquals(2, table.getChildCount());
        for (int i = 0; i < 2; i++) {
            assertFalse(table.getChildAt(i).findViewById(R.id.RepeatEditButton).isEnabled());
            assertFalse(table.getChildAt(i).findViewById(R.id.RepeatDeleteButton).isEnabled());
        }
    }

    @Test
    public void singleChoiceClosesOnThePickAndMultipleChoiceKeepsEach() throws Exception {
        openForm();
        host.click(WEATHER, R.id.SelectAnswerButton);
        ListView options = (ListView) host.front().findViewById(R.id.SelectQuestionOptionsList);
        // The first option, the form's initial weather, is already checked when the select screen
        // opens.
        assertTrue(options.isItemChecked(0));
        // A single choice returns to the form on the first tap and shows the chosen label on the
        // question's button.
        choose("Rain");
        assertTrue(host.front() instanceof FormCompletionActivity);
        assertEquals("Rain", text(WEATHER, R.id.SelectAnswerButton));

        host.click(EQUIPMENT, R.id.SelectAnswerButton);
        choose("Ladder");
        choose("Meter");
        // A multiple choice stays open after each tap, and only Back returns; the button then
        // joins the labels with ", ".
        assertTrue(host.front() instanceof SelectQuestionActivity);
        host.back();
        assertEquals("Ladder, Meter", text(EQUIPMENT, R.id.SelectAnswerButton));
    }

    @Test
    public void outboxShowsAQueuedSubmissionUntilTheServerHasIt() throws Exception {
        openForm();
        host.answer(INSPECTOR, "Ann");
        nameSignOff();
        // Pointing the app at a path the stub server does not serve makes the send fail, so the
        // submission stays queued.
        setServerUrl(server.getUrl() + "offline/");
        host.click(R.id.FormCompletionSendButton);

        ListView queue = awaitTab(UPLOAD_TAB);
        assertEquals(1, queue.getCount());
        assertEquals(FORM, rowText(queue, 0, R.id.FormsListItemTitle));
        assertTrue(submissionsOnServer().isEmpty());

        // Once the right URL is back, the sync menu item uploads the queue and the tab empties.
        setServerUrl(server.getUrl());
        shadowOf(host.front()).clickMenuItem(R.id.ServerSyncMenuItem);
        host.await(() -> tab(UPLOAD_TAB) == null);
        assertEquals(1, submissionsOnServer().size());
    }

    @Test
    public void openFormLinkOpensThatForm() throws Exception {
        openFormsList();
        // A form link naming the form's id opens its completion screen straight from the forms
        // list.
        host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("dmforms://open_form?form_id=1")));
        assertTrue(host.front() instanceof FormCompletionActivity);
        assertEquals(FORM, host.front().getTitle());
    }

    @Test
    public void leavingTheOrganizationReturnsToUnassigned() throws Exception {
        openFormsList();
        shadowOf(host.front()).clickMenuItem(R.id.LeaveOrganizationMenuItem);
        host.settle();
        ((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertTrue(host.front() instanceof UnassignedActivity);
        assertEquals(ApplicationState.NOT_ASSIGNED, FormsApplication.getState());
    }

    // ---- Getting there and answering

    /** Joins the example organization, which approves at once, and waits for its form. */
    private void openFormsList() throws Exception {
        host.launch();
        host.join("Jo", ORG_KEY);
        // The predicate is polled until true. rowOf's -1 covers a missing row, and a row whose
        // adapter reports it disabled does not count yet.
        host.await(() -> {
            ListView forms = tab("Forms");
            int row = (forms == null) ? -1 : rowOf(forms, FORM);
            return row >= 0 && forms.getAdapter().isEnabled(row);
        });
    }

    private void openForm() throws Exception {
        openFormsList();
        ListView forms = tab("Forms");
        int row = rowOf(forms, FORM);
        // A row click on the forms list opens that form. describeScreen supplies the failure
        // message if another screen ends up in front.
        forms.performItemClick(null, row, row);
        host.settle();
        assertTrue(host.describeScreen(), host.front() instanceof FormCompletionActivity);
    }

    /** Answers every kind but the camera ones, as fillEveryKind's SENT values say. */
    private void fillEveryKind() throws Exception {
        host.answer(INSPECTOR, "Ann");
        host.answer("Notes", "Gate was open");
        host.answer(VISITORS, "2");
        host.answer("Temperature", "21.5");
        host.answer("Contact email", "ann@example.com");
        host.answer("Contact phone", "01234 567890");
        host.answer("Access code", "s3cret");
        host.click("Hazards found?", R.id.BooleanAnswerYes);

        host.click("Date", R.id.DateAnswerButton);
        // DatePickerDialog months start at 0, so the month in SENT is one higher than the month
        // passed here.
        pickDate(2024, 4, 17);
        host.click("Arrival", R.id.TimeAnswerButton);
        pickTime(9, 30);
        host.click("Next visit", R.id.DateAnswerButton);
        pickDate(2024, 5, 1);
        host.click("Next visit", R.id.TimeAnswerButton);
        pickTime(14, 0);

        host.click(WEATHER, R.id.SelectAnswerButton);
        choose("Rain");
        host.click(EQUIPMENT, R.id.SelectAnswerButton);
        choose("Ladder");
        choose("Meter");
        host.back();
        host.click("Customer", R.id.SelectAnswerButton);
        choose("Harbour Bakery");
        // Summary is worked out by the form from the inspector answer and the chosen customer's
        // city, so it changes only after both are set.
        assertEquals("Ann in Portsmouth", text("Summary"));

        LocationManager locations =
                (LocationManager) host.front().getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled before the tap so the location question can ask it for a
        // position. The simulated position then yields the lat and long text that SENT expects.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        host.click("Position", R.id.LocationAnswerButton);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(50.8);
        fix.setLongitude(-1.09);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        host.settle();

        // The first tap may find the public copy of the resource still being made.
        host.await(() -> {
            // The tap is repeated inside await until an intent for another app has been recorded;
            // otherApps.get(0) is then a view intent.
            host.click("Floor plan", R.id.ResourceAnswerViewButton);
            return !host.otherApps.isEmpty();
        });
        assertEquals(Intent.ACTION_VIEW, host.otherApps.get(0).getAction());

        nameSignOff();
    }

    private void nameSignOff() {
        // The subform opens its own screen and closes through the same Done button the repeat
        // screen uses.
        host.click(SIGN_OFF, R.id.SubformAnswerOpenButton);
        host.answer("Name", "Ann");
        host.click(R.id.RepeatDoneButton);
    }

    private void pickDate(int year, int month, int day) {
        DatePickerDialog dialog = (DatePickerDialog) host.dialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    private void pickTime(int hour, int minute) {
        TimePickerDialog dialog = (TimePickerDialog) host.dialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    /** Taps the option with this label on the select screen. */
    private void choose(String label) {
        ListView options = (ListView) host.front().findViewById(R.id.SelectQuestionOptionsList);
        for (int i = 0; i < options.getCount(); i++) {
            // Compares the label with the adapter item itself, so the options list's items are
            // plain label strings.
            if (label.equals(options.getItemAtPosition(i))) {
                options.performItemClick(null, i, i);
                host.settle();
                return;
            }
        }
        // Fails with the visible screen in the message, which helps spot a mistyped label or a
        // select screen that never opened.
        throw new AssertionError("no option " + label + " on\n" + host.describeScreen());
    }



    private String text(String title) {
        // TextAnswer is the view that free-text and calculated questions use here.
        return text(title, R.id.TextAnswer);
    }

    private String text(String title, int viewId) {
        return ((TextView) host.question(title).findViewById(viewId)).getText().toString();
    }



    // ---- The forms list's tabs

    /** Shows the tab with this tag as a tap would, and returns its list; null if it isn't there. */
    private ListView tab(String tag) {
        // Only the forms list is a TabActivity, so any other screen in front means no tab.
        if (!(host.front() instanceof TabActivity)) {
            return null;
        }
        TabActivity activity = (TabActivity) host.front();
        // Switching tabs as a tap would lets the tab's list fill before it is returned.
        activity.getTabHost().setCurrentTabByTag(tag);
        host.settle();
        // If no tab has this tag, the current tab stays as it was, and the tag comparison turns
        // that into null.
        return tag.equals(activity.getTabHost().getCurrentTabTag())
                ? (ListView) activity.getTabHost().getCurrentView() : null;
    }

    private ListView awaitTab(String tag) throws Exception {
        // tab is called again after the wait, which reselects the same tab and returns its list.
        host.await(() -> tab(tag) != null);
        return tab(tag);
    }

    private static int rowOf(ListView list, String title) {
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(rowText(list, i, R.id.FormsListItemTitle))) {
                return i;
            }
        }
        return -1;
    }

    private static String rowText(ListView list, int position, int viewId) {
        // Asks the adapter for a fresh row view instead of reading laid-out children, so rows work
        // even when they are not on screen.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(viewId)).getText().toString();
    }

    // ---- The server

    private void setServerUrl(String url) {
        // commit writes synchronously, so the next server call already reads the new URL.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString(FormsApplication.PRIVATE_SERVER_URL_KEY, url).commit();
    }

    /** The instances the client posted, as XML text. */
    private List<String> submissionsOnServer() {
        // The server files instances by the client ID the app sends, so only this device's
        // submissions are returned.
        return server.getSubmissions(ServerConnector.getClientID(host.app));
    }
}
