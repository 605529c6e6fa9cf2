/*
 * Stores the most recent location handed in from outside and gives it back; both methods lock the
 * class, so a reader always sees the latest fix.
 */
package com.garlelor.android.forms;

import android.location.Location;

/** Holds the latest location fix, which stamps answers that ask for a geostamp. */
public final class Locator {
    private static Location latest;

    private Locator() {
    }

    /** The latest fix, or null when there has been none. */
    public static synchronized Location currentLocation() {
        return latest;
    }

    public static synchronized void locationAcquiredExternally(Location location) {
        latest = location;
    }
}
