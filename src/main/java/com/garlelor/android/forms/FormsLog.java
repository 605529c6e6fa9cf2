/*
 * Writes log lines to logcat under the fixed tag Forms; only logInfo uses the caller's own tag.
 * The logError variants also write an event file whose name is ErrorEvent- followed by a 15-digit,
 * zero-padded millisecond time, so a plain sort of the names is a sort by time. writeErrorFile and
 * firstErrorFile both lock the class, so a file is never listed while it is half written.
 */
package com.garlelor.android.forms;

import android.content.Context;
import android.util.Log;

import com.garlelor.android.forms.data.XmlWriter;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Logging to logcat. logError also keeps the error as one small XML event file in the app's
 * files; ReportEventTask posts those files to the server, oldest first, and deletes them.
 */
public final class FormsLog {
    private static final String TAG = "Forms";
    private static final String ERROR_FILE_PREFIX = "ErrorEvent-";
    /**
     * The time used in the last file name; it lives only in memory and starts from zero in each
     * process.
     */
    private static long lastErrorFileTime;

    private FormsLog() {
    }

    public static void logInfo(String tag, String message) {
        Log.i(tag, message);
    }

    public static void logWarning(String className, String methodName, String message) {
        Log.w(TAG, className + "." + methodName + ": " + message);
    }

    public static void logErrorLocally(String className, String methodName, String message) {
        Log.e(TAG, className + "." + methodName + ": " + message);
    }

    public static void logErrorLocally(String className, String methodName, Throwable throwable) {
        Log.e(TAG, className + "." + methodName, throwable);
    }

    public static void logError(Context context, String className, String methodName,
            String message) {
        logErrorLocally(className, methodName, message);
        writeErrorFile(context, className, methodName, message, true);
    }

    public static void logError(Context context, String className, String methodName,
            Throwable throwable) {
        logError(context, className, methodName, throwable, true);
    }

    /** caught is false for an exception that is about to end the process. */
    public static void logError(Context context, String className, String methodName,
            Throwable throwable, boolean caught) {
        logErrorLocally(className, methodName, throwable);
        // The full stack trace string becomes the event's text, so the file carries the complete
        // trace.
        writeErrorFile(context, className, methodName, Log.getStackTraceString(throwable), caught);
    }

    /** The oldest error event file not yet posted, or null. */
    public static synchronized File firstErrorFile(Context context) {
        String[] names = context.getFilesDir().list();
        if (names != null) {
            // Zero padding makes lexical order equal time order; files in the folder without the
            // prefix are skipped.
            Arrays.sort(names);
            for (String name : names) {
                if (name.startsWith(ERROR_FILE_PREFIX)) {
                    return new File(context.getFilesDir(), name);
                }
            }
        }
        return null;
    }

    private static synchronized void writeErrorFile(Context context, String className,
            String methodName, String message, boolean caught) {
        // Names sort by time; a second error in the same millisecond takes the next one.
        long time = Math.max(System.currentTimeMillis(), lastErrorFileTime + 1);
        // For example, two errors at 1000 ms get names 1000 and 1001; if the clock moves back,
        // names still keep increasing.
        lastErrorFileTime = time;

        HashMap<String, String> attributes = new HashMap<String, String>();
        attributes.put("type", "error");
        attributes.put("class", className);
        attributes.put("method", methodName);
        attributes.put("time", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
                .format(new Date(time)));
        attributes.put("caught", Boolean.toString(caught));
        try {
            // %015d pads the time to 15 digits, so time 42 becomes ErrorEvent-000000000000042.xml.
            XmlWriter writer = new XmlWriter(new File(context.getFilesDir(),
                    String.format(Locale.US, "%s%015d.xml", ERROR_FILE_PREFIX, time)));
            writer.writeElement("event", attributes, message);
            writer.close();
        } catch (IOException ex) {
            // A failed write goes to logcat only and is not retried; going through logError here
            // would try to write another file.
            logErrorLocally("FormsLog", "writeErrorFile", ex);
        }
    }
}
