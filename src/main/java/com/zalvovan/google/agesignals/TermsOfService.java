/*
 * Public entry point that asks Google Play for age signals for a caller and can open the Play
 * Store app. A request resolves an activity (the given one, else TopActivityProvider's current
 * one), lazily builds one shared AgeSignalsService on first use, and forwards the listener to its
 * verify. When no activity is found or the manager cannot be created, the listener instead gets an
 * allowed ENTRY_FALLBACK result with detail code 0. Every result, fallback or not, reaches the
 * listener through the shared callback executor.
 */
package com.zalvovan.google.agesignals;

import android.app.Activity;

import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.zalvovan.google.agesignals.internal.AgeSignalsLog;
import com.zalvovan.google.agesignals.internal.AgeSignalsService;
import com.zalvovan.google.agesignals.internal.MainThreadExecutor;
import com.zalvovan.google.agesignals.internal.SessionState;
import com.zalvovan.google.agesignals.internal.StoreLauncher;
import com.zalvovan.google.agesignals.internal.TopActivityProvider;
import com.zalvovan.samsung.agesignals.ResultCase;

import java.util.concurrent.Executor;

public final class TermsOfService {

	/**
	 * Callback notified with the Google age-signals result.
	 * <p>
	 * Callbacks are delivered on the main thread.
	 * </p>
	 */
	public interface StoreAgeSignalsListener {
		/**
		 * @param result normalized age-signals result
		 */
		void onResult(AgeSignalsResult result);
	}

	/**
	 * Created once by ensureInitialized and shared by all requests, so overlapping requests merge
	 * inside it.
	 */
	private static AgeSignalsService service;
	private static Executor callbackExecutor;
	private TermsOfService() {
	}

	/**
	 * Lazily created under the class lock; used both for fallbacks and as the service's executor.
	 */
	private static synchronized Executor callbackExecutor() {
		if (callbackExecutor == null) {
			callbackExecutor = new MainThreadExecutor();
		}
		return callbackExecutor;
	}

	private static void deliverFallback(final StoreAgeSignalsListener listener) {
		final AgeSignalsResult result = new AgeSignalsResult(ResultCase.ENTRY_FALLBACK, 0, true, null, null);
		// Posted rather than called directly, so a fallback reaches the listener asynchronously
		// through the same executor as service results.
		callbackExecutor().execute(new Runnable() {
			@Override
			public void run() {
				listener.onResult(result);
			}
		});
	}

	private static synchronized void ensureInitialized(Activity activity) {
		if (service != null) {
			return;
		}

		// Uses the application context, so the shared manager does not depend on the activity of
		// the first request.
		final AgeSignalsManager manager = AgeSignalsManagerFactory.create(activity.getApplicationContext());
		service = new AgeSignalsService(manager, new SessionState(), callbackExecutor());
	}

	public static boolean openStore(Activity activity) {
		final Activity launcherActivity = (activity == null) ? TopActivityProvider.current() : activity;
		return StoreLauncher.open(launcherActivity);
	}

	public static void requestStoreAgeSignals(Activity activity, StoreAgeSignalsListener listener) {
		// A null listener ends the request with only a trace; nothing is delivered.
		if (listener == null) {
			AgeSignalsLog.trace("request", "rejected — listener is null");
			return;
		}

		TopActivityProvider.ensureRegistered(activity);
		final Activity resolvedActivity = (activity != null) ? activity : TopActivityProvider.current();

		AgeSignalsLog.trace("activity", "resolved=" + (resolvedActivity != null)
				+ " injected=" + (activity != null));

		if (resolvedActivity == null) {
			AgeSignalsLog.trace("activity", "unavailable — fallback"
					+ " (tracking=" + TopActivityProvider.hasStartedTracking() + ")");
			deliverFallback(listener);
			return;
		}

		try {
			// If creation throws, service stays null and the next request tries again.
			ensureInitialized(resolvedActivity);
		} catch (Throwable throwable) {
			AgeSignalsLog.trace("init", "manager unavailable"
					+ " (" + throwable.getClass().getSimpleName()
					+ ") — fallback");
			deliverFallback(listener);
			return;
		}

		service.verify(resolvedActivity, new AgeSignalsService.ResultCallback() {
			@Override
			public void onResult(AgeSignalsResult result) {
				listener.onResult(result);
			}
		});
	}
}
