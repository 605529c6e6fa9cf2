/*
 * Launches the app under Robolectric against a given forms server, optionally opens a link, and
 * prints the screen in front for manual inspection.
 */
package com.garlelor.android.forms;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric against the forms server at -Dserver.url, optionally opens the
 * link at -Dlink, and prints the screen in front. Left out of the normal test run; see README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRunner {
    @Test
    public void start() {
        // server.url defaults to a local address when the property is not set.
        AppHost host = new AppHost(System.getProperty("server.url", "http://127.0.0.1:8080/"));
        host.launch();
        String link = System.getProperty("link");
        // Without -Dlink only the plain launch runs.
        if (link != null) {
            host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        }
        System.out.println(host.describeScreen());
    }
}
