/*
 * Holds process-wide state in static members that Android's Application instance sets up in
 * onCreate. The state and the four assignment details are read from the private preferences file
 * on every call, never cached, while the private server URL comes from the default preferences.
 * updateState writes all five values in one commit. resetActivityStack and shutdown route back
 * through BaseActivity with the same intent. runInThreadPool and queueServerTask move work off the
 * calling thread.
 */
package com.garlelor.android.forms;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.garlelor.android.forms.data.FormStore;
import com.garlelor.android.forms.data.ResourceStore;
import com.garlelor.android.forms.net.ServerConnector;
import com.garlelor.android.forms.net.ServerTask;
import com.garlelor.android.forms.ui.BaseActivity;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Process-wide state: the application state and the assignment details, persisted in the
 * FormsApplication preferences, plus the thread pool and the activity stack resets. Every member
 * is static and may be called from any thread once onCreate has run.
 */
public class FormsApplication extends Application {
    /** Key of the private server URL in the default preferences, which SettingsActivity edits. */
    public static final String PRIVATE_SERVER_URL_KEY = "private_server_url";

    private static final String PREFERENCES_FILE = "FormsApplication";
    private static final String STATE_KEY = "State";
    private static final String OPERATOR_NAME_KEY = "OperatorName";
    private static final String EMAIL_KEY = "Email";
    private static final String ORG_KEY_KEY = "OrgKey";
    private static final String ORG_NAME_KEY = "OrgName";
    private static final String DEVICE_ID_KEY = "SubstituteDeviceID";

    private static Context context;
    private static SharedPreferences preferences;
    /**
     * A cached pool makes threads as needed and reuses idle ones, so a submitted action starts
     * without waiting behind earlier ones.
     */
    private static final ExecutorService threadPool = Executors.newCachedThreadPool();

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // Every static getter dereferences preferences, so none may run before this line;
        // FormStore.initialize comes after it.
        preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        FormStore.initialize(context);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Only the in-memory resource data is dropped when the system runs low on memory.
        ResourceStore.getInstance().clearInMemoryResourceData();
    }

    // STATE

    public static ApplicationState getState() {
        // A missing key means a first run, which reads as NO_STATE.
        String name = preferences.getString(STATE_KEY, null);
        try {
            return (name == null ? ApplicationState.NO_STATE : ApplicationState.valueOf(name));
        } catch (IllegalArgumentException ex) {
            // A stored name that no longer matches a constant also falls back to NO_STATE instead
            // of failing.
            return ApplicationState.NO_STATE;
        }
    }

    /** Changes the state only; the assignment details are kept. */
    public static synchronized boolean updateState(ApplicationState state) {
        // The current details are read and passed back unchanged, so only the state can differ;
        // with the same state this returns false and writes nothing.
        return updateState(state, getOperatorName(), getEmailAddress(), getOrgKey(), getOrgName());
    }

    /**
     * Sets the state and all four details, null clearing one. Returns true only when something
     * actually changed.
     */
    public static synchronized boolean updateState(ApplicationState state, String operatorName,
            String email, String orgKey, String orgName) {
        // Nothing is written when all five values match, for example updateState(ASSIGNED) while
        // already ASSIGNED with the same details; TextUtils.equals treats two nulls as equal.
        if (state == getState() && TextUtils.equals(operatorName, getOperatorName())
                && TextUtils.equals(email, getEmailAddress())
                && TextUtils.equals(orgKey, getOrgKey())
                && TextUtils.equals(orgName, getOrgName())) {
            return false;
        }

        // commit writes synchronously on the calling thread, so the new values are on disk before
        // true is returned.
        preferences.edit().putString(STATE_KEY, state.name())
                .putString(OPERATOR_NAME_KEY, operatorName).putString(EMAIL_KEY, email)
                .putString(ORG_KEY_KEY, orgKey).putString(ORG_NAME_KEY, orgName).commit();
        return true;
    }

    public static void stateInConflictWithServer() {
        // The state is changed before the stack reset, so BaseActivity sees CONFLICT when it
        // routes.
        updateState(ApplicationState.CONFLICT);
        resetActivityStack();
    }

    public static String getOperatorName() {
        return preferences.getString(OPERATOR_NAME_KEY, null);
    }

    public static String getEmailAddress() {
        return preferences.getString(EMAIL_KEY, null);
    }

    public static String getOrgKey() {
        return preferences.getString(ORG_KEY_KEY, null);
    }

    public static String getOrgName() {
        return preferences.getString(ORG_NAME_KEY, null);
    }

    public static String getPrivateServerUrl() {
        // Read from the default preferences on every call rather than from the private file; null
        // when the URL was never set.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                PRIVATE_SERVER_URL_KEY, null);
    }

    /** Made once per install and kept; the server knows the device by it, inside URL paths. */
    public static synchronized String substituteDeviceId() {
        String id = preferences.getString(DEVICE_ID_KEY, null);
        if (id == null) {
            // A random UUID with its hyphens removed leaves 32 hex characters, which fit in a URL
            // path segment without escaping.
            id = UUID.randomUUID().toString().replace("-", "");
            // Reading and writing happen under the class lock, so two first callers on different
            // threads cannot each make a different id.
            preferences.edit().putString(DEVICE_ID_KEY, id).commit();
        }
        return id;
    }

    // ACTIVITIES

    /** Brings BaseActivity to the front over a cleared stack, so it routes by the new state. */
    public static void resetActivityStack() {
        context.startActivity(baseActivityIntent());
    }

    public static void shutdown() {
        // The same intent as resetActivityStack, with the INTENT_EXTRA_EXIT_APP extra set to true.
        context.startActivity(baseActivityIntent().putExtra(BaseActivity.INTENT_EXTRA_EXIT_APP,
                true));
    }

    private static Intent baseActivityIntent() {
        Intent intent = new Intent(context, BaseActivity.class);
        // NEW_TASK is needed to start an activity from the application context; CLEAR_TOP finishes
        // whatever sits above an existing BaseActivity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    // THREADS AND TASKS

    /** Never runs the action on the calling thread. */
    public static void runInThreadPool(Runnable action) {
        threadPool.execute(action);
    }

    public static void queueServerTask(ServerTask task) {
        // Uses the stored application context, so callers that have no context can still queue
        // server tasks.
        ServerConnector.queueTask(context, task);
    }

    public static void logUncaughtException(String className, String methodName,
            Throwable throwable, boolean caught) {
        FormsLog.logError(context, className, methodName, throwable, caught);
    }

    // PLATFORM

    public static boolean isSimulator() {
        // Detects an emulator from build strings: a fingerprint starting with "generic" or a
        // product name containing "sdk".
        return Build.FINGERPRINT.startsWith("generic") || Build.PRODUCT.contains("sdk");
    }

    public static boolean isPlaybook() {
        return "RIM".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
