/*
 * Static helpers shared across the app, none of which keeps state: stream copying, file hashing,
 * storage and package queries, and an assertion that logs instead of throwing. The I/O helpers
 * read in 8192-byte chunks and leave error handling to the caller by throwing IOException.
 */
package com.garlelor.android.forms;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Utils {
    private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";
    private static final String EXTERNAL_STORAGE_FOLDER = "Forms";

    private Utils() {
    }

    /**
     * Logs a failed assertion with its stack and goes on: some of the callers' branches are
     * reachable when a background task changes the state.
     */
    public static void assertTrue(boolean condition) {
        if (!condition) {
            // The AssertionError is created only to give logcat a stack trace; it is never thrown.
            FormsLog.logErrorLocally("Utils", "assertTrue", new AssertionError("assertion failed"));
        }
    }

    public static void assertError() {
        assertTrue(false);
    }

    /** Copies until the end of the input; the caller closes both streams. */
    public static void copyIO(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        // read returns -1 only at the end of the stream, so shorter reads simply loop.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    public static void copyFile(File source, File destination) throws IOException {
        // The nested try blocks close the output even when copying fails, and the input even when
        // opening the output fails; an existing destination file is truncated and overwritten.
        InputStream in = new FileInputStream(source);
        try {
            OutputStream out = new FileOutputStream(destination);
            try {
                copyIO(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /** Lower-case hex MD5 of the file's bytes. */
    public static String md5ChecksumForFileContents(File file)
            throws IOException, NoSuchAlgorithmException {
        // Can throw NoSuchAlgorithmException, which the caller must handle along with read errors.
        MessageDigest digest = MessageDigest.getInstance("MD5");
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }
        } finally {
            in.close();
        }

        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            // b & 0xff turns a negative byte into 0 to 255, so -1 becomes "ff" and not "ffffffff";
            // the 16 digest bytes give 32 characters.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    public static boolean isOnUiThread() {
        // Threads without a looper get null from myLooper, which never equals the main looper.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** The app's folder on external storage, made if missing, or null when there is none. */
    public static File getDeviceMagicExternalStorageDirectory() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        File directory = new File(Environment.getExternalStorageDirectory(),
                EXTERNAL_STORAGE_FOLDER);
        // Also null when the path exists but is a file, or when mkdirs fails.
        return (directory.isDirectory() || directory.mkdirs() ? directory : null);
    }

    public static void deleteAllAppFilesWithPrefix(Context context, String prefix) {
        // fileList names the app's private files; only names starting with the prefix are deleted,
        // and a failed delete is ignored.
        for (String name : context.fileList()) {
            if (name.startsWith(prefix)) {
                context.deleteFile(name);
            }
        }
    }

    public static int getAppVersionCode(Context context)
            throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    }

    /** Whether the device has the Google Play services package that push registration needs. */
    public static boolean isGooglePlayServicesAvailable(Context context) {
        try {
            // Only checks that the package is installed; no version is compared.
            context.getPackageManager().getPackageInfo(PLAY_SERVICES_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException ex) {
            return false;
        }
    }
}
