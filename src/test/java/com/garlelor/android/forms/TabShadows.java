/*
 * Empty Robolectric shadows for TabActivity, TabHost and TabSpec that override nothing, so calls
 * go through to the framework's own code. They apply only to tests whose Robolectric configuration
 * names them.
 */
package com.garlelor.android.forms;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own shadows of TabActivity, TabHost and TabSpec stand in a fake tab host that builds no
 * tab content; these let Android's real TabActivity and TabHost run, as on a device.
 */
public final class TabShadows {
    private TabShadows() {
    }

    /**
     * Extends the ActivityGroup shadow because TabActivity is an ActivityGroup, so the group
     * behaviour Robolectric already shadows stays in place.
     */
    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivityGroup {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
