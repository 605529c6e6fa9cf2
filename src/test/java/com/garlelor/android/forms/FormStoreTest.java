/*
 * Tests the form store through full app runs against a stub server whose data directory is a copy
 * made for each test, so a test can edit, move or delete form definitions and resources on the
 * server side, then sync. join starts the app and waits for form 1 to be ready, sync clicks the
 * menu item, queue builds and queues a submission with the required answers, and uploadQueue reads
 * the queue through a throwaway listener. Results are read from the FormStore and ResourceStore
 * singletons, the SQL helpers and the app's file and database lists, often after host.restart to
 * see what a rebuilt store keeps.
 */
package com.garlelor.android.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;

import com.garlelor.android.forms.data.Form;
import com.garlelor.android.forms.data.FormStore;
import com.garlelor.android.forms.data.FormStoreListener;
import com.garlelor.android.forms.data.ResourceStore;
import com.garlelor.android.forms.data.Submission;
import com.garlelor.android.forms.data.answers.ExternalFileAnswer;
import com.garlelor.android.forms.data.sql.FormsSqlHelper;
import com.garlelor.android.forms.data.sql.ReferenceDataSqlHelper;
import com.garlelor.android.forms.net.ServerConnector;
import com.garlelor.android.forms.ui.FormCompletionActivity;
import com.garlelor.android.forms.ui.UnassignedActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import stubserver.FormsServer;

/** The store as the app syncs it with the server, uploads from it and rebuilds it. */
@RunWith(RobolectricTestRunner.class)
public class FormStoreTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File data;
    private FormsServer server;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // Files.walk visits a directory before its contents, and Files.copy of a directory makes
        // an empty one, so parents exist before their files; only the root, already made by
        // newFolder, is skipped as a directory.
        data = folder.newFolder("data");
        try (Stream<Path> files = Files.walk(new File("stubs/server/data").toPath())) {
            // Casting the iterator method to Iterable lets for-each walk the stream while
            // try-with-resources closes it.
            for (Path file : (Iterable<Path>) files::iterator) {
                Path copy = data.toPath().resolve(new File("stubs/server/data").toPath().relativize(file));
                if (!Files.isDirectory(copy)) {
                    Files.copy(file, copy);
                }
            }
        }
        // Serving the copy keeps each test's edits out of the shared stub data.
        server = FormsServer.start(0, data);
        host = new AppHost(server.getUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private File demo(String path) {
        return new File(data, "demo/" + path);
    }

    /** Joins the demo organization, which approves at once; the forms screen syncs. */
    private Form join() throws Exception {
        host.launch();
        host.join("Jo", "demo");
        // The form must exist and be READY, not merely listed.
        host.await(() -> store().findFormById(1) != null
                && store().findFormById(1).getState() == Form.State.READY);
        return store().findFormById(1);
    }

    private void sync() {
        // Syncs through the menu on whatever activity is in front, then waits for the UI to
        // settle.
        shadowOf(host.front()).clickMenuItem(R.id.ServerSyncMenuItem);
        host.settle();
    }

    private static FormStore store() {
        return FormStore.getInstance();
    }

    private static Vector<Submission> uploadQueue() {
        // mirrorUploadQueue fills the vector from the store's upload queue and takes a listener;
        // the proxy does nothing on every call and answers equals by identity so that
        // removeListener matches exactly this one, removed at once.
        Vector<Submission> queue = new Vector<Submission>();
        FormStoreListener ignored = (FormStoreListener) Proxy.newProxyInstance(
                FormStoreListener.class.getClassLoader(), new Class<?>[] {FormStoreListener.class},
                (proxy, method, args) -> method.getName().equals("equals") ? proxy == args[0] : null);
        store().mirrorUploadQueue(queue, ignored);
        store().removeListener(ignored);
        return queue;
    }

    /** A draft whose photo was taken twice. */
    private Submission draftWithPhoto(Form form) throws Exception {
        Submission draft = new Submission(form, host.app, true, null);
        store().setActiveSubmission(draft);
        File picture = File.createTempFile("photo", ".jpg", host.app.getCacheDir());
        Files.write(picture.toPath(), new byte[] {1, 2, 3});
        ExternalFileAnswer photo = (ExternalFileAnswer) draft.getAnswer("/site_visit/photo");
        // Set twice, so two FileAnswer files exist while the draft references only the last.
        photo.setAnswer(host.app, picture);
        photo.setAnswer(host.app, picture);
        store().saveActiveSubmission();
        return draft;
    }

    /** The app's files, or its databases, whose names start so. */
    private List<String> stored(String[] names, String prefix) {
        // Sorted so lists compare equal whatever order the platform lists names in.
        return Stream.of(names).filter(name -> name.startsWith(prefix)).sorted()
                .collect(Collectors.toList());
    }

    private void queue(Form form) throws Exception {
        // The inspector and the first sign-off name are the required answers; settling lets the
        // upload run.
        Submission submission = new Submission(form, host.app, true, null);
        submission.getAnswer("/site_visit/inspector").parseAnswer("Ann");
        submission.getAnswer("/site_visit/sign_off[0]/name").parseAnswer("Ann");
        store().setActiveSubmission(submission);
        store().queueActiveSubmission();
        host.settle();
    }

    @Test
    public void formIsEnabledOnlyOnceItsResourcesAreInAndTheThemeApplies() throws Exception {
        // With the resources moved out of the server's data, the form still loads and reads, but
        // its resources are unavailable; moving them back and syncing makes them available, fills
        // the reference table and shows the theme's logo.
        File resources = demo("resources");
        File away = new File(data, "resources-away");
        assertTrue(resources.renameTo(away));
        Form form = join();
        assertEquals("site_visit", form.getModelName());
        assertEquals("Inspector", form.iterator().next().getStaticTitle());
        assertFalse(ResourceStore.getInstance().dependentResourcesAreAvailable(form));

        assertTrue(away.renameTo(resources));
        sync();
        assertTrue(ResourceStore.getInstance().dependentResourcesAreAvailable(form));
        assertNotNull(ResourceStore.getInstance().getResource("customers").getReferenceData()
                .getTable("customers"));
        assertEquals(View.VISIBLE, host.front().findViewById(R.id.FormsTabHostLogo).getVisibility());
    }

    @Test
    public void formChangedOrRemovedOnTheServerIsReplacedOrDropped() throws Exception {
        Form form = join();
        File definition = demo("forms/1.xml");
        String text = new String(Files.readAllBytes(definition.toPath()), "UTF-8");
        // The version goes from 1 to 2 and the first question's title changes; after sync the
        // store holds the new definition under the same ID.
        Files.write(definition.toPath(), text.replace("version=\"1\"", "version=\"2\"")
                .replace("title=\"Inspector\"", "title=\"Visiting inspector\"").getBytes("UTF-8"));
        sync();
        Form replacement = store().findFormById(1);
        assertEquals("2", replacement.getVersion());
        assertEquals("Visiting inspector", replacement.iterator().next().getStaticTitle());

        assertTrue(definition.delete());
        // A push message syncs like the menu, and the deleted definition drops the form.
        host.push("Your forms changed"); // a push message syncs as the menu does
        assertNull(store().findFormById(1));
    }

    @Test
    public void queuedSubmissionIsConfirmedAndLeavesTheQueueAndARefusedOneKeepsItsError()
            throws Exception {
        Form form = join();
        // An accepted upload leaves the queue and the server holds one submission.
        queue(form);
        assertTrue(uploadQueue().isEmpty());
        assertEquals(1, server.getSubmissions(ServerConnector.getClientID(host.app)).size());

        assertTrue(demo("forms/1.xml").delete()); // the server now refuses the form's submissions
        queue(form);
        // Once the definition is gone the server answers 422; the submission stays queued as
        // UPLOAD_FAILED with that status in its error.
        Submission refused = uploadQueue().get(0);
        assertEquals(Submission.State.UPLOAD_FAILED, refused.getState());
        assertTrue(refused.getLastError(), refused.getLastError().contains("422"));
    }

    @Test
    public void submissionOfAFormWithACustomUrlGoesThereAndTheServerIsTold() throws Exception {
        File definition = demo("forms/1.xml");
        String text = new String(Files.readAllBytes(definition.toPath()), "UTF-8");
        // The submission_url attribute sends uploads to the custom endpoint; the server is told of
        // it with the form's namespace, and nothing reaches the normal submissions.
        Files.write(definition.toPath(), text.replace("version=\"1\"",
                "version=\"1\" submission_url=\"custom_submissions\"").getBytes("UTF-8"));
        queue(join());
        assertTrue(uploadQueue().isEmpty());
        assertEquals(1, server.getCustomUrlSubmissions().size());
        String client = ServerConnector.getClientID(host.app);
        assertEquals("urn:example:forms:site-visit",
                server.getCustomUrlNotices(client).get(0).formNamespace());
        assertTrue(server.getSubmissions(client).isEmpty());
    }

    @Test
    public void formsDraftsAndQueueAreTheSameAfterTheStoreIsRebuilt() throws Exception {
        Form form = join();
        Submission draft = new Submission(form, host.app, true, null);
        draft.getAnswer("/site_visit/notes").parseAnswer("Gate was open");
        store().setActiveSubmission(draft);
        store().saveActiveSubmission();
        // Pointing the server URL at the offline path makes the queued upload fail and stay queued
        // across the restart.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString(
                FormsApplication.PRIVATE_SERVER_URL_KEY, server.getUrl() + "offline/").commit();
        queue(form); // the upload fails and stays queued

        host.restart();
        host.await(() -> !store().isLoading());
        // The same SQL key shows the rebuilt store reused the stored form, not a new download.
        assertEquals(form.getSqlKey(), store().findFormById(1).getSqlKey());
        assertEquals(Form.State.READY, store().findFormById(1).getState());
        Submission saved = store().getSavedSubmission(draft.getSqlKey());
        assertEquals("Gate was open", saved.getAnswer("/site_visit/notes").getSavableAnswer());
        assertEquals(Submission.State.UPLOAD_FAILED, uploadQueue().get(0).getState());
    }

    @Test
    public void activeSubmissionComesBackAfterTheAppRestarts() throws Exception {
        join();
        Form form = store().findFormById(1);
        Submission active = new Submission(form, host.app, true, null);
        store().setActiveSubmission(active);
        active.getAnswer("/site_visit/inspector").parseAnswer("Ann");
        // Sleeps past the auto-saver's idle delay so the answer is written before the restart.
        Thread.sleep(4000); // the auto-saver writes after three idle seconds

        host.restart();
        host.launch();
        // After launch the app returns straight to the form screen with the saved answer.
        assertTrue(host.front() instanceof FormCompletionActivity);
        assertEquals("Ann", store().getActiveSubmission().getAnswer("/site_visit/inspector")
                .getSavableAnswer());

        // A new submission started after a restart, the old one not restored, replaces it.
        host.restart();
        Submission fresh = new Submission(form, host.app, true, null);
        store().setActiveSubmission(fresh);
        fresh.getAnswer("/site_visit/notes").parseAnswer("Fresh");
        Thread.sleep(4000);
        host.restart();
        host.launch();
        Submission restored = store().getActiveSubmission();
        assertEquals("Fresh", restored.getAnswer("/site_visit/notes").getSavableAnswer());
        // The restored submission has the new note and no inspector, so the fresh one replaced the
        // old rather than merging with it.
        assertFalse(restored.getAnswer("/site_visit/inspector").hasAnswer());
    }

    @Test
    public void reconcileKeepsAnUnchangedFormRetriesAFailedOneAndCollectsReplacedRows()
            throws Exception {
        Form form = join();
        sync();
        // An unchanged form on sync keeps the very same object.
        assertEquals(form, store().findFormById(1));

        // A form whose download failed is downloaded again on the next sync.
        store().formDefinitionFailed(form, "broken");
        sync();
        Form retried = store().findFormById(1);
        assertEquals(Form.State.READY, retried.getState());

        // A replaced form's rows are collected, unless a submission still needs them.
        Submission draft = new Submission(retried, host.app, true, null);
        store().setActiveSubmission(draft);
        // A saved draft pins the retried form's rows; versions 3 and then 4 replace it in turn.
        store().saveActiveSubmission();
        File definition = demo("forms/1.xml");
        String text = new String(Files.readAllBytes(definition.toPath()), "UTF-8");
        Files.write(definition.toPath(), text.replace("version=\"1\"", "version=\"3\"").getBytes("UTF-8"));
        sync();
        Files.write(definition.toPath(), text.replace("version=\"1\"", "version=\"4\"").getBytes("UTF-8"));
        sync();
        FormsSqlHelper sql = new FormsSqlHelper(host.app);
        // Three stored forms become two: the v3 rows are collected while the draft's form stays,
        // as the next assertion checks.
        host.await(() -> sql.getFormKeys().length == 2);
        assertNotNull(sql.getForm(retried.getSqlKey(), false));
    }

    @Test
    public void leavingTheOrganizationRemovesItsFormsSubmissionsFilesResourcesAndTheme()
            throws Exception {
        Form form = join();
        Submission draft = draftWithPhoto(form);
        String url = server.getUrl();
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString(
                FormsApplication.PRIVATE_SERVER_URL_KEY, url + "offline/").commit();
        queue(form); // the upload fails and waits in the outbox
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString(
                FormsApplication.PRIVATE_SERVER_URL_KEY, url).commit();
        assertFalse(stored(host.app.databaseList(), "ReferenceData-").isEmpty());

        shadowOf(host.front()).clickMenuItem(R.id.LeaveOrganizationMenuItem);
        ((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertTrue(host.describeScreen(), host.front() instanceof UnassignedActivity);
        FormsSqlHelper sql = new FormsSqlHelper(host.app);
        // Leaving clears the form and submission rows, answer, resource and theme files, reference
        // databases, the loaded resource and the active submission.
        host.await(() -> sql.getFormKeys().length == 0);
        assertTrue(sql.mapSubmissionKeysToFormKey().isEmpty());
        for (String prefix : new String[] {"FileAnswer-", "Resource-", "theme-"}) {
            assertEquals(prefix, List.of(), stored(host.app.fileList(), prefix));
        }
        assertEquals(List.of(), stored(host.app.databaseList(), "ReferenceData-"));
        assertNull(ResourceStore.getInstance().getResource("customers"));
        assertFalse(store().hasActiveSubmission());

        host.join("Jo", "demo");
        host.await(() -> store().findFormById(1) != null
                && store().findFormById(1).getState() == Form.State.READY
                && ResourceStore.getInstance().getResource("customers") != null);
        // After rejoining, neither the failed upload nor the draft comes back, and the theme's
        // logo shows again.
        assertTrue(uploadQueue().isEmpty());
        assertNull(store().getSavedSubmission(draft.getSqlKey()));
        assertEquals(View.VISIBLE, host.front().findViewById(R.id.FormsTabHostLogo).getVisibility());
    }

    @Test
    public void collectionKeepsOnlyTheFilesThatSubmissionsAndCurrentResourcesUse()
            throws Exception {
        Form form = join();
        Submission draft = draftWithPhoto(form);
        List<String> resourceFiles = stored(host.app.fileList(), "Resource-customers-");
        List<String> lookup = stored(host.app.databaseList(), "ReferenceData-customers-");
        // The photo set twice left two answer files.
        assertEquals(2, stored(host.app.fileList(), "FileAnswer-").size());

        host.restart();
        host.launch();
        String kept = new File(draft.getAnswerFilePaths().iterator().next()).getName();
        // After a restart, collection keeps only the file the draft references.
        host.await(() -> stored(host.app.fileList(), "FileAnswer-").equals(List.of(kept)));

        Files.write(demo("resources/customers.csv").toPath(),
                "c9,Acme,Bath\n".getBytes("UTF-8"), java.nio.file.StandardOpenOption.APPEND);
        sync();
        // A changed resource's old files survive the sync itself; only the next restart collects
        // them.
        assertTrue(stored(host.app.fileList(), "Resource-customers-").containsAll(resourceFiles));
        host.restart();
        host.launch();
        // The new files and database replace the old ones: same count of resource files, every
        // current path exists, one reference database named for the current resource, and the
        // answer file still kept.
        host.await(() -> !stored(host.app.fileList(), "Resource-customers-").containsAll(resourceFiles)
                && !stored(host.app.databaseList(), "ReferenceData-customers-").containsAll(lookup));
        assertEquals(resourceFiles.size(), stored(host.app.fileList(), "Resource-customers-").size());
        assertTrue(ResourceStore.getInstance().getResource("customers").getAllFilePaths().stream()
                .allMatch(path -> new File(path).exists()));
        assertEquals(List.of(ReferenceDataSqlHelper.getDatabaseName(
                ResourceStore.getInstance().getResource("customers"))),
                stored(host.app.databaseList(), "ReferenceData-customers-"));
        assertEquals(List.of(kept), stored(host.app.fileList(), "FileAnswer-"));
    }
}
