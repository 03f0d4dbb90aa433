/*
 * Opens the store app by asking the package manager for its launch intent and starting it from the
 * given activity, returning whether the launch happened. A null activity, a missing launch intent
 * or any thrown error returns false with a trace.
 */
package com.zalvovan.google.agesignals.internal;

import android.app.Activity;
import android.content.Intent;

public final class StoreLauncher {

	private static final String STORE_PACKAGE = "com.android.vending";

	private StoreLauncher() {
	}
	public static boolean open(Activity activity) {
		if (activity == null) {
			AgeSignalsLog.trace("store", "launch skipped — no activity");
			return false;
		}

		try {
			final Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(STORE_PACKAGE);
			if (launchIntent == null) {
				AgeSignalsLog.trace("store", "launch failed — store not launchable");
				return false;
			}

			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(launchIntent);
			AgeSignalsLog.trace("store", "launched");
			return true;
		} catch (Throwable throwable) {
			AgeSignalsLog.trace("store", "launch failed — " + throwable.getClass().getSimpleName());
			return false;
		}
	}
}
