/*
 * Stands in for the device around the app under test. The constructor sets what a user and a phone
 * would provide, then newProcess resets the static singletons and initializes FormStore.
 * Activities the app starts are kept as Robolectric controllers in stack, with the last one in
 * front, and started services go through runService. Each test action ends in settle(), so the
 * next assertion sees a screen where nothing is still pending.
 */
package com.garlelor.android.forms;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.garlelor.android.forms.data.FormStore;
import com.garlelor.android.forms.net.ServerConnector;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the device's part around the app under Robolectric: the settings a user would make, the
 * Play services package and the external storage a phone has, an activity stack that starts, finishes and clears
 * activities as the app asks, and the ServerConnector service that runs every task the app
 * queues. settle() runs all of that until nothing is pending.
 */
public final class AppHost {
    /**
     * The same Robolectric application the code under test uses, so preferences and permissions
     * set here are the ones the app reads.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Only startActivity adds to this list. It shrinks through removeFinished, restart and
     * clear-top starts.
     */
    private final List<ActivityController<? extends Activity>> stack =
            new ArrayList<ActivityController<? extends Activity>>();
    /**
     * Built on the first service intent and reused for later ones. restart leaves it in place.
     */
    private ServerConnector connector;
    /** What the app asked other apps to do, such as viewing a file, newest last. */
    public final List<Intent> otherApps = new ArrayList<Intent>();

    public AppHost(String serverUrl) {
        // commit writes synchronously, so the URL is stored before FormStore.initialize runs in
        // newProcess.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(FormsApplication.PRIVATE_SERVER_URL_KEY, serverUrl).commit();
        // Install-time permissions, as the device grants them to an app of this target.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        // A PackageInfo holding only the package name is enough for the shadow package manager to
        // list the package as installed.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        newProcess();
    }

    /**
     * The app as a new process finds it: the activities gone, the singletons that Robolectric
     * keeps from one test to the next made anew, and the store loaded again from the database.
     */
    public void restart() {
        // The stack is popped from the top down, so activities are destroyed in the order a back
        // stack unwinds.
        while (!stack.isEmpty()) {
            destroy(stack.remove(stack.size() - 1));
        }
        newProcess();
    }

    private void newProcess() {
        // SubmissionAutoSaver's two static fields are set to null rather than rebuilt, unlike the
        // classes in the loop below.
        ReflectionHelpers.setStaticField(classOf("data.SubmissionAutoSaver"), "instance", null);
        ReflectionHelpers.setStaticField(classOf("data.SubmissionAutoSaver"), "store", null);
        // Each pair names a class under the app's base package and its static field. The field
        // receives a fresh instance from that class's no-argument constructor.
        for (String[] singleton : new String[][] {{"data.ResourceStore", "singleton"},
                {"ui.Theme", "instance"}, {"net.GCMRegistration", "instance"}}) {
            Class<?> type = classOf(singleton[0]);
            ReflectionHelpers.setStaticField(type, singleton[1],
                    ReflectionHelpers.callConstructor(type));
        }
        // The file provider's paths, which name the files folder of the test before.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // This runs after every reset above, so the store is loaded with the new singletons
        // already in place.
        FormStore.initialize(app);
    }

    private static Class<?> classOf(String name) {
        try {
            // Names are relative to the app's base package. A missing class fails the test as a
            // RuntimeException.
            return Class.forName("com.garlelor.android.forms." + name);
        } catch (ClassNotFoundException ex) {
            throw new RuntimeException(ex);
        }
    }

    /** Starts the app as the launcher does, or with a link, and settles. */
    public Activity launch(Intent intent) {
        // setClassName replaces any component the caller set, so every launch enters through
        // BaseActivity.
        startActivity(intent.setClassName(app, "com.garlelor.android.forms.ui.BaseActivity"));
        settle();
        return front();
    }

    public Activity launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    public Activity front() {
        // Returns null once the last activity has finished, which describeScreen reports as the
        // app being closed.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs the main looper, queued tasks and activity starts and finishes until all is still. */
    public void settle() {
        // Each pass idles the looper, then starts queued services, then queued activities, then
        // removes finished activities. Any of these can post more work, so passes repeat until one
        // does nothing. Idling the looper alone never sets progressed, because it reports nothing
        // back.
        boolean progressed = true;
        while (progressed) {
            progressed = false;
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                runService(intent);
                progressed = true;
            }
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                startActivity(intent);
                progressed = true;
            }
            progressed |= removeFinished();
        }
    }

    /** Waits, settling, until the condition holds, for work that runs on the app's own threads. */
    public void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // The wait uses a ten-second wall-clock deadline, checked every 20 ms with a settle in
        // between, so results posted back to the main thread are delivered. A timeout reports the
        // screen as it stood.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out on\n" + describeScreen());
            }
            Thread.sleep(20);
            settle();
        }
    }

    public void click(int viewId) {
        View view = front().findViewById(viewId);
        // performClick returns false when no listener took the click; that is treated as a failure
        // rather than passed over.
        if (!view.performClick()) {
            throw new AssertionError("not clickable: " + view);
        }
        settle();
    }

    /** Plays the push service: it holds the SEND permission that GCMReceiver asks of a sender. */
    public void push(String message) {
        // The permission is held only while this one broadcast is sent and is denied again right
        // after.
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app.getPackageName()).putExtra("message", message));
        shadowOf(app).denyPermissions("com.google.android.c2dm.permission.SEND");
        settle();
    }

    /**
     * Plays the other app asked last, such as the camera or the gallery: its result goes back to
     * the activity in front, which asked for it.
     */
    public void answerOtherApp(int resultCode, Intent data) {
        // The result answers the newest entry in otherApps, so a test must answer each request
        // before the app makes another.
        shadowOf(front()).receiveResult(otherApps.get(otherApps.size() - 1), resultCode, data);
        settle();
    }

    public void back() {
        front().onBackPressed();
        settle();
    }

    /** Joins an organization from the unassigned screen, as a person does. */
    public void join(String operator, String orgKey) {
        click(R.id.UnassignedJoinOrgButton);
        type(R.id.AssignmentRequestOperatorEditText, operator);
        type(R.id.AssignmentRequestOrgKeyEditText, orgKey);
        click(R.id.AssignmentRequestSubmitButton);
    }

    /** The view of the question with this title on the screen in front. */
    public View question(String title) {
        // The search is depth-first over the whole window, and the first title that matches wins.
        View view = findQuestion(front().getWindow().getDecorView(), title);
        if (view == null) {
            throw new AssertionError("no question " + title + " on\n" + describeScreen());
        }
        return view;
    }

    private static View findQuestion(View view, String title) {
        // A question is found through its title view, and the title's parent is returned. Lookups
        // such as R.id.TextAnswer then search within that one question. contentEquals compares
        // against any CharSequence, styled text included.
        if (view.getId() == R.id.QuestionTitle && title.contentEquals(((TextView) view).getText())) {
            return (View) view.getParent();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findQuestion(((ViewGroup) view).getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Types the answer to the text question with this title. */
    public void answer(String title, String text) {
        ((TextView) question(title).findViewById(R.id.TextAnswer)).setText(text);
        settle();
    }

    public void click(String title, int viewId) {
        // Unlike click(int), a click that no listener handles goes unreported here.
        question(title).findViewById(viewId).performClick();
        settle();
    }

    public void type(int viewId, String text) {
        ((TextView) front().findViewById(viewId)).setText(text);
        settle();
    }

    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog can return a dialog that has already been dismissed, so only a showing
        // one counts.
        return (dialog != null && dialog.isShowing() ? dialog : null);
    }

    /** The activity in front, its title, and what it and any dialog over it show. */
    public String describeScreen() {
        StringBuilder text = new StringBuilder();
        Activity activity = front();
        if (activity == null) {
            return "(the app is closed)";
        }
        text.append(activity.getClass().getSimpleName()).append(" \"")
                .append(activity.getTitle()).append("\"\n");
        describe(activity.getWindow().getDecorView(), text);
        Dialog dialog = dialog();
        if (dialog != null) {
            text.append("dialog:\n");
            describe(dialog.getWindow().getDecorView(), text);
        }
        return text.toString();
    }

    private static void describe(View view, StringBuilder text) {
        // Views that are not visible, and everything inside them, are left out, so the text lists
        // only what a person would see.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Button text is bracketed: a button reading Save is written as "  [Save]".
            text.append(view instanceof Button ? "  [" : "  ")
                    .append(((TextView) view).getText())
                    .append(view instanceof Button ? "]\n" : "\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    private void runService(Intent intent) {
        try {
            if (connector == null) {
                // The service is created once. onHandleIntent is then called directly by
                // reflection, as it is not public, so each task runs to its end on the test
                // thread.
                connector = Robolectric.buildService(ServerConnector.class).create().get();
            }
            Method handle = ServerConnector.class.getDeclaredMethod("onHandleIntent",
                    Intent.class);
            handle.setAccessible(true);
            handle.invoke(connector, intent);
            // Work the task posted to the main thread is run before the next service intent is
            // handled.
            shadowOf(Looper.getMainLooper()).idle();
        } catch (ReflectiveOperationException ex) {
            throw new RuntimeException(ex);
        }
    }

    private void startActivity(Intent intent) {
        // An intent with no component, or one naming another package, counts as another app. It is
        // recorded for the test to answer, not started.
        if (intent.getComponent() == null
                || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            otherApps.add(intent); // another app's activity, which a test may play
            return;
        }
        ActivityInfo info;
        try {
            info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
        } catch (PackageManager.NameNotFoundException ex) {
            throw new RuntimeException(ex);
        }
        // The search runs from the top, so the newest instance of the activity's class is the one
        // found.
        int existing = -1;
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().getClass().getName().equals(info.name)) {
                existing = i;
                break;
            }
        }
        boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
        boolean singleTop = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        // With clear-top, every activity above the existing one is destroyed first.
        if (existing >= 0 && clearTop) {
            while (stack.size() > existing + 1) {
                destroy(stack.remove(stack.size() - 1));
            }
        }
        // A single-top activity already in front gets the intent through pause, newIntent and
        // resume instead of a new instance.
        if (existing >= 0 && existing == stack.size() - 1 && singleTop) {
            ActivityController<? extends Activity> top = stack.get(existing);
            top.pause().newIntent(intent).resume();
            return;
        }
        // A clear-top start that was not handled as single top destroys the existing instance
        // itself, and a new one is built below.
        if (existing >= 0 && clearTop) {
            destroy(stack.remove(existing));
        }
        ActivityController<? extends Activity> previous =
                stack.isEmpty() ? null : stack.get(stack.size() - 1);
        // The old front activity pauses before the new one is set up and stops only afterwards,
        // matching the order the platform uses.
        if (previous != null) {
            previous.pause();
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.name);
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(type, intent);
            stack.add(controller);
            // setup takes the new activity through create, start and resume, so it is in front
            // before the previous one stops.
            controller.setup();
        } catch (ClassNotFoundException ex) {
            throw new RuntimeException(ex);
        }
        if (previous != null) {
            previous.stop();
        }
    }

    private boolean removeFinished() {
        boolean removed = false;
        // The loop walks downward, so removing entry i leaves the indexes still to be visited
        // unchanged.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (controller.get().isFinishing()) {
                boolean wasTop = (i == stack.size() - 1);
                stack.remove(i);
                destroy(controller);
                if (wasTop && !stack.isEmpty()) {
                    // Only when the front activity finished does the one now on top come back,
                    // through restart and resume.
                    stack.get(stack.size() - 1).restart().resume();
                }
                removed = true;
            }
        }
        return removed;
    }

    private static void destroy(ActivityController<? extends Activity> controller) {
        try {
            // If the chained lifecycle calls throw, destroy alone is tried.
            controller.pause().stop().destroy();
        } catch (RuntimeException ex) {
            controller.destroy();
        }
    }
}
