/*
 * Replaces Robolectric's receiver delivery for every BroadcastReceiver. For a receiver registered
 * at runtime, onReceive finds its registrations, matches the intent with its categories included,
 * and delivers with the context that registered it. Receivers with no runtime registration are
 * delivered unchanged.
 */
package com.garlelor.android.forms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Delivers broadcasts to registered receivers as Android does, where Robolectric differs: a
 * receiver gets an intent only when each of the intent's categories is in its filter (Robolectric
 * matches action and data only), and onReceive gets the context that registered the receiver,
 * such as the activity, not the sender's base context. The app relies on both.
 */
@Implements(BroadcastReceiver.class)
public class ReceiverDeliveryShadow extends ShadowBroadcastReceiver {
    @RealObject
    private BroadcastReceiver real;

    @Override
    public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
        Application app = RuntimeEnvironment.getApplication();
        boolean registered = false;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            // One receiver may be registered more than once, so a registration whose filter does
            // not match lets the loop go on to the next one.
            if (wrapper.broadcastReceiver == real) {
                registered = true;
                if (matches(app, wrapper, intent)) {
                    // getOuterContext is called by reflection on the registering context and
                    // yields the activity that registered the receiver.
                    super.onReceive(ReflectionHelpers.callInstanceMethod(wrapper.context,
                            "getOuterContext"), intent, abort);
                    return;
                }
            }
        }
        // A registered receiver whose filters all fail gets nothing; only unregistered ones fall
        // through to normal delivery.
        if (!registered) {
            super.onReceive(context, intent, abort);
        }
    }

    /** A manifest receiver's filter as the package declares it; Robolectric's copy lacks its categories. */
    private boolean matches(Application app, ShadowApplication.Wrapper wrapper, Intent intent) {
        // A receiver declared in the manifest for this intent counts as a match.
        List<ResolveInfo> declared = app.getPackageManager().queryBroadcastReceivers(
                new Intent(intent).setPackage(app.getPackageName()), 0);
        for (ResolveInfo info : declared) {
            if (info.activityInfo.name.equals(real.getClass().getName())) {
                return true;
            }
        }
        // IntentFilter.match returns a negative code on failure; categories are passed, which is
        // what adds category matching.
        return wrapper.intentFilter.match(intent.getAction(), intent.getType(),
                intent.getScheme(), intent.getData(), intent.getCategories(), "") >= 0;
    }
}
