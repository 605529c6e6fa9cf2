package com.garlelor.android.forms.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.garlelor.android.forms.FormsLog;
import com.garlelor.android.forms.data.answers.Answer;
import com.garlelor.android.forms.data.answers.AnswerListener;
import com.garlelor.android.forms.data.answers.RepeatAnswer;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A component which watches a submission for changes and saves changed answers.
 */
final class SubmissionAutoSaver implements AnswerListener {
    /** Number of pending answers to exceed before a saveStore call. */
    private static final int MAX_PENDING_BEFORE_SAVE = 3;
    /** Time in seconds to wait for an answer change before a saveStore call if inside thread. */
    private static final long IDLE_SEC_BEFORE_SAVE = 3;

    private static SubmissionAutoSaver instance;
    private static Store store;

    private Thread backgroundThread;
    private Submission submission;
    private int answersPendingSave;

    private BlockingQueue<Answer> dirtyAnswers = new LinkedBlockingQueue<>();

    private SubmissionAutoSaver(Submission submission) {
        this.submission = submission;

        // watch for the answers to change and save them
        for (Answer a : submission) {
            a.addListener(this);
        }
    }

    /**
     * Creates an instance of the auto saver and starts background saving.
     * If another instance is active it is abandoned.
     */
    public static synchronized void autoSave(Submission submission, Context context) {
        // Calling again with the same submission does nothing. A different one replaces the
        // current saver.
        if (instance == null || instance.submission != submission) {
            // wipe the store clean
            abandon(context);

            instance = new SubmissionAutoSaver(submission);

            // Store the form sql key, server id and submission sql key if this submission is saved.
            // When we restore we will look for a form with the saved key and create a submission
            // with the saved server id or sql key.

            Store store = getStore(context);

            // These puts only reach the pending editor. They hit the preferences file at the
            // background thread's first commit, which needs a queued answer.
            store.putFormSqlKey(submission.getForm().getSqlKey());
            store.putIdToServer(submission.getIdToServer());
            if (submission.hasSqlKey()) {
                store.putSubmissionSqlKey(submission.getSqlKey());
            }
            store.putState(submission.getState());
            store.putLastUpdate(submission.getLastUpdate());
            store.putLastError(submission.getLastError());

            instance.startBackgroundSaving(context);

            FormsLog.logInfo("SubmissionAutoSaver", "Auto-save started for '" +
                    submission.getForm().getTitle() + "'.");
        }
    }

    /**
     * Stops background saving and wipes the store clean, also of a submission an earlier run left
     * there without restoring it.
     */
    public static synchronized void abandon(Context context) {
        if (instance != null) {
            FormsLog.logInfo("SubmissionAutoSaver", "Auto-save stopped for '" +
                    instance.submission.getForm().getTitle() + "'.");
            instance.stopBackgroundSaving();
            instance = null;
        }
        getStore(context).wipe();
    }

    /** Returns true iff there is a restorable auto-saved submission. */
    public static boolean hasActiveSubmission(Context context) {
        // True for a live saver, or for a form key left in the file by an earlier run.
        return (instance != null && instance.submission != null) ||
                getStore(context).getFormSqlKey() != -1;
    }

    /** Restores the submission sets it to be autosaved. */
    public static synchronized Submission restore(Context context) {
        // If we've already restored then don't set up a new instance.
        if (instance != null) {
            return instance.submission;
        }

        Submission submission = SubmissionRestorer.restore(getStore(context), context);
        if (submission != null) {
            // The saver is built after the answers are parsed, so restored values register no
            // listener and are not queued to be saved again. No metadata is written because the
            // store already holds it.
            instance = new SubmissionAutoSaver(submission);
            instance.startBackgroundSaving(context);
        }
        return submission;
    }

    /** Returns the store for saving answers and other key/values to file. */
    private static synchronized Store getStore(Context context) {
        if (store == null) {
            store = new Store(context);
        }
        return store;
    }

    /**
     * Sharing the class lock with autoSave and abandon keeps a write from interleaving with
     * wipe(). Once saver is no longer the instance, late answers from its thread are dropped.
     */
    private static synchronized void writeToStore(SubmissionAutoSaver saver, Answer answer) {
        if (instance == saver && store != null) {
            store.putAnswer(answer);
        }
    }

    private static synchronized void saveStore() {
        if (instance != null && store != null) {
            store.save();
        }
    }

    @Override
    public void answerChanged(Answer a) {
        // abandon never removes the listeners added in the constructor. This check makes a
        // replaced saver ignore changes from its old submission.
        if (instance == this) {
            if (!(a instanceof RepeatAnswer)) {
                dirtyAnswers.add(a);
            }
        }
    }

    /** Starts a background thread to write answers to store. */
    private void startBackgroundSaving(Context context) {
        assert backgroundThread == null;

        backgroundThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    saveInBackground();
                } catch (InterruptedException ex) {
                    // stopBackgroundSaving interrupts the thread, which ends the loop here through
                    // the InterruptedException from take or poll.
                    FormsLog.logInfo("SubmissionAutoSaver", "Background auto-saving stopped");
                } catch (Exception ex) {
                    FormsLog.logErrorLocally("SubmissionAutoSaver", "startBackgroundSaving.run", ex);
                }
                // Clearing the field lets startBackgroundSaving's assertion pass for this saver
                // again.
                backgroundThread = null;
            }
        });
        // don't inherit priority from the ui thread
        backgroundThread.setPriority(Thread.MIN_PRIORITY);
        backgroundThread.start();
    }

    /** Stops the thread that is saving answers to store. */
    private void stopBackgroundSaving() {
        try {
            if (backgroundThread != null) {
                backgroundThread.interrupt();
            }
        } catch (Exception ex) {
            FormsLog.logErrorLocally("SubmissionAutoSaver", "stopBackgroundSaving", ex);
        }
        backgroundThread = null;
    }

    /**
     * Intended run from a background thread, this loop writes any dirty answers to store and
     * periodically calls a saveStore().
     * This method returns if the thread is interrupted.
     */
    private void saveInBackground() throws InterruptedException {
        while (true) {
            writeQueuedDirtyAnswers();

            // wait for the next multiple answers to be dirty in which case save or save after
            // waiting for an answer for a certain ammount of seconds
            Answer dirty;
            // The timed wait runs only while something is written but not yet saved. With nothing
            // pending the thread blocks until the next change, so an idle form causes no periodic
            // commits.
            if (answersPendingSave > 0) {
                dirty = dirtyAnswers.poll(IDLE_SEC_BEFORE_SAVE, TimeUnit.SECONDS);
            } else {
                dirty = dirtyAnswers.take();
            }
            if (dirty != null) {
                writeToStore(this, dirty);
                ++answersPendingSave;
            }
            // poll returns null only after IDLE_SEC_BEFORE_SAVE seconds pass with no new change,
            // so a null here forces a save of everything pending. take() never returns null, so a
            // non-null result only saves once the pending count is over the limit.
            saveStore(dirty == null);
        }
    }

    /**
     * Writes any waiting answers to the store and saves the store if enough answers are pending.
     */
    private void writeQueuedDirtyAnswers() throws InterruptedException {
        while (!dirtyAnswers.isEmpty()) {
            // This cannot block: the queue was just non-empty and this thread is its only
            // consumer.
            Answer dirty = dirtyAnswers.take();
            writeToStore(this, dirty);
            ++answersPendingSave;
        }
        saveStore(false);
    }

    /** Calls saveStore() if forced or if more than a count of answers are pending. */
    private void saveStore(boolean force) {
        // The check is "more than", so with MAX_PENDING_BEFORE_SAVE at 3 the fourth pending answer
        // triggers the commit.
        if (force || answersPendingSave > MAX_PENDING_BEFORE_SAVE) {
            saveStore();
            answersPendingSave = 0;
        }
    }

    private static class SubmissionRestorer {
        /**
         * Looks for a saved form, sets up a submission and restores answer state from the most
         * recently auto-saved.
         */
        static Submission restore(Store store, Context context) {
            // First make sure there is a saved form for the submission
            Form form = findSavedForm(store);
            if (form == null) {
                return null;
            }

            // Create a new submission for the form and set the answers autosaved
            Submission submission = restoreSubmission(form, context, store.getIdToServer());
            if (submission != null) {
                // recalculation is disabled while the saved answers are restored
                submission.disableAnswerRecalculation();

                Map<String, String> answers = store.getAnswers();
                if (answers != null) {
                    for (String path : answers.keySet()) {
                        Answer a = findAnswerForPath(submission, path);
                        // The answer may no longer exist in the form.
                        if (a != null) {
                            restoreAnswer(a, answers.get(path));
                        }
                    }
                }

                submission.enableAnswerRecalculation();
            }

            return submission;
        }

        /**
         * Searches the stores with the formsql key and waits for it to be ready.
         * If the form cannot be found then return null.
         */
        private static Form findSavedForm(Store store) {
            long formKey = store.getFormSqlKey();
            if (formKey == -1) {
                return null;
            } else {
                try {
                    Form form = FormStore.getInstance().getForm(formKey);
                    // Polls every 50 ms with no time limit. If getForm returns null, the
                    // NullPointerException is caught below and restore yields null.
                    while (form.getState() == Form.State.LOADING) {
                        Thread.sleep(50);
                    }
                    return form;
                } catch (Exception ex) {
                    FormsLog.logErrorLocally("SubmissionAutoSaver", "findSavedForm", ex);
                }
            }
            return null;
        }

        /**
         * Returns a saved submission for the provided form and sets the state and last error.
         * If the idToServer is provided then the new submission is created with the idToServer.
         */
        private static Submission restoreSubmission(Form form, Context context, String idToServer) {
            Submission submission;
            try {
                // Create the new submission.
                Long sqlKey = store.getSubmissionSqlKey();
                if (sqlKey != null) {
                    // A previously stored submission is cloned, and the stored idToServer is used
                    // only when no submission key was saved.
                    submission = FormStore.getInstance().getSavedSubmission(sqlKey).clone(context);
                } else {
                    submission = new Submission(form, context, true, idToServer);
                }

                // Sets the state and the last eror from the stored state.
                Submission.State state = store.getState();
                Date lastUpdate = store.getLastUpdate();
                String lastError = store.getLastError();
                submission.updateState(state, lastUpdate, lastError);

                return submission;
            } catch (Exception ex) {
                FormsLog.logErrorLocally("SubmissionAutoSaver", "restoreSubmission", ex);
            }
            return null;
        }

        /** Find the answer in the submission for the path.  If not found then print error. */
        private static Answer findAnswerForPath(Submission submission, String path) {
            try {
                return submission.getAnswer(path);
            } catch (Exception ex) {
                FormsLog.logErrorLocally("SubmissionAutoSaver", "findAnswerForPath", ex);
            }
            return null;
        }

        /** Parse the previously saved answer to the given answer.  Prints error if excepcion. */
        private static void restoreAnswer(Answer a, String savedAnswer) {
            try {
                a.parseAnswer(savedAnswer);
            } catch (Exception ex) {
                FormsLog.logErrorLocally("SubmissionAutoSaver", "restoreAnswer", ex);
            }
        }
    }

    /** Stores the key/pairs of each answer currently being autosaved. */
    private static class Store {
        private static final String PREFERENCES_FILE = "FormsAutoSavedSubmission";
        private static final String FORM_SQL_KEY_STORE_KEY = "::FormSqlKey";
        private static final String ID_TO_SERVER_STORE_KEY = "::IdToServer";
        private static final String STATE_STORE_KEY = "::State";
        private static final String LAST_UPDATE_STORE_KEY = "::LastUpdate";
        private static final String LAST_ERROR_STORE_KEY = "::LastError";
        private static final String SUBMISSION_SQL_KEY_STORE_KEY = "::SubmissionSqlKey";

        private SharedPreferences preferences;
        private SharedPreferences.Editor editor;

        Store(Context context) {
            preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        }

        long getFormSqlKey() {
            // -1 means nothing is saved, and hasActiveSubmission and findSavedForm both test for
            // it.
            return preferences.getLong(FORM_SQL_KEY_STORE_KEY, -1);
        }

        void putFormSqlKey(long sqlKey) {
            getEditor().putLong(FORM_SQL_KEY_STORE_KEY, sqlKey);
        }

        String getIdToServer() {
            return preferences.getString(ID_TO_SERVER_STORE_KEY, null);
        }

        void putIdToServer(String idToServer) {
            getEditor().putString(ID_TO_SERVER_STORE_KEY, idToServer);
        }

        Submission.State getState() {
            // UNSAVED applies when no state was stored. An unknown name makes valueOf throw, which
            // restoreSubmission catches and turns into null.
            return Submission.State.valueOf(
                    preferences.getString(STATE_STORE_KEY, Submission.State.UNSAVED.name()));
        }

        void putState(Submission.State state) {
            getEditor().putString(STATE_STORE_KEY, state.name());
        }

        Date getLastUpdate() {
            long value = preferences.getLong(LAST_UPDATE_STORE_KEY, -1);
            return value == -1 ? null : new Date(value);
        }

        void putLastUpdate(Date date) {
            // A null date is kept as -1 and read back as null. A real time of -1 ms would also
            // come back as null.
            getEditor().putLong(LAST_UPDATE_STORE_KEY, date == null ? -1 : date.getTime());
        }

        String getLastError() {
            return preferences.getString(LAST_ERROR_STORE_KEY, null);
        }

        void putLastError(String lastError) {
            getEditor().putString(LAST_ERROR_STORE_KEY, lastError);
        }

        Long getSubmissionSqlKey() {
            long value = preferences.getLong(SUBMISSION_SQL_KEY_STORE_KEY, -1);
            // -1 maps to null, which makes restoreSubmission create a new submission instead of
            // cloning.
            return value == -1 ? null : value;
        }

        void putSubmissionSqlKey(long sqlKey) {
            getEditor().putLong(SUBMISSION_SQL_KEY_STORE_KEY, sqlKey);
        }

        /**
         * Returns a map of answers with their path as a key for lookup and savable answer as the
         * value to re-create the state.
         */
        Map<String, String> getAnswers() {
            Map<String, ?> rawMap = preferences.getAll();
            if (rawMap != null) {
                Map<String, String> answers = new HashMap<>(rawMap.size());
                for (String key : rawMap.keySet()) {
                    // Every metadata key starts with "::". Anything else in the file is taken as
                    // an answer path, so answer paths must not use that prefix.
                    if (!key.startsWith("::")) {
                        Object value = rawMap.get(key);
                        answers.put(key, value == null ? null : value.toString());
                    }
                }
                return answers;
            } else {
                return null;
            }
        }

        /** Stores information about one answer. */
        void putAnswer(Answer a) {
            getEditor().putString(a.getPath(), a.getSavableAnswer());
        }

        /**
         * Updates the current preferences using the editor.
         *
         * Save must be called to store info.putAnswer() will update the editor but not the actual
         * store until save is called. This method synchronously commits changes.
         */
        void save() {
            // The editor is null when nothing was put since creation or the last wipe, so nothing
            // is committed.
            if (editor != null) {
                if (!editor.commit()) {
                    FormsLog.logErrorLocally("SubmissionAutoSaver.Store", "save",
                            "Failed to commit  editor.");
                }
            }
        }

        /** Removes all saved values and commits empty store. */
        void wipe() {
            if (editor != null) {
                // Dropping the editor discards uncommitted answer puts, so a later save() cannot
                // write them back over the cleared file.
                editor = null;
            }
            // A fresh editor is used for the clear. The next getEditor() call starts another one.
            if (!preferences.edit().clear().commit()) {
                FormsLog.logErrorLocally("SubmissionAutoSaver.Store", "wipe",
                        "Failed to commit cleared editor.");
            }
        }

        /** Returns the current editor or creates one if none exists. */
        private SharedPreferences.Editor getEditor() {
            if (editor == null) {
                editor = preferences.edit();
            }
            return editor;
        }
    }
}
