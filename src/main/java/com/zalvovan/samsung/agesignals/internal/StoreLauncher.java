/*
 * Opens the store app from an activity using the package manager's launch intent, and returns
 * whether the launch was started.
 */
package com.zalvovan.samsung.agesignals.internal;

import android.app.Activity;
import android.content.Intent;

public final class StoreLauncher {
    private StoreLauncher() {
    }

    public static boolean open(Activity activity) {
        if (activity == null) {
            AgeSignalsLog.trace("store", "launch skipped — no activity");
            return false;
        }
        // A null intent means the store package has no launchable entry or is not installed; any
        // exception from the lookup or from startActivity also returns false.
        try {
            Intent intent = activity.getPackageManager()
                    .getLaunchIntentForPackage(SamsungKeys.STORE_PACKAGE);
            if (intent == null) {
                AgeSignalsLog.trace("store", "launch failed — store not launchable");
                return false;
            }
            // FLAG_ACTIVITY_NEW_TASK starts the store in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            AgeSignalsLog.trace("store", "launched");
            return true;
        } catch (Throwable t) {
            AgeSignalsLog.trace("store", "launch failed — " + t.getClass().getSimpleName());
            return false;
        }
    }
}
