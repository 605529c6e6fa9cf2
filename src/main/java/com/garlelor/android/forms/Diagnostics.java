/*
 * Builds one diagnostics line on the calling thread and posts it as plain UTF-8 text to the URL
 * that ServerConnector gives. The post runs on a pool thread. The timestamp and state are captured
 * before the hand-off, so the line reflects the moment of the call rather than the moment of the
 * post.
 */
package com.garlelor.android.forms;

import android.content.Context;
import android.os.Build;

import com.garlelor.android.forms.net.ServerConnector;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

/**
 * Appends one line about the device and the app to the client's diagnostics log on the server.
 */
public final class Diagnostics {
    private Diagnostics() {
    }

    /** Returns at once; the post runs in the thread pool, and a failure is only logged. */
    public static void submitToServer(Context context) {
        final String url = ServerConnector.appendToDiagnosticsLogUrl(context);
        final String line = new Date() + " state=" + FormsApplication.getState() + " model="
                + Build.MODEL + " android=" + Build.VERSION.RELEASE + "\n";

        FormsApplication.runInThreadPool(new Runnable() {
            public void run() {
                try {
                    byte[] body = line.getBytes("UTF-8");
                    HttpURLConnection connection =
                            (HttpURLConnection) new URL(url).openConnection();
                    try {
                        connection.setRequestMethod("POST");
                        connection.setRequestProperty("Content-Type",
                                "text/plain; charset=utf-8");
                        connection.setDoOutput(true);
                        // Fixed-length streaming sends the exact byte count as Content-Length
                        // instead of buffering or chunking the body.
                        connection.setFixedLengthStreamingMode(body.length);
                        OutputStream out = connection.getOutputStream();
                        out.write(body);
                        out.close();
                        // Reading the response code makes the request complete; the code itself is
                        // ignored, so an error status from the server is not logged.
                        connection.getResponseCode();
                    } finally {
                        // Disconnect runs even when opening the stream or writing fails, so the
                        // connection is always released.
                        connection.disconnect();
                    }
                } catch (Exception ex) {
                    FormsLog.logErrorLocally("Diagnostics", "submitToServer", ex);
                }
            }
        });
    }
}
