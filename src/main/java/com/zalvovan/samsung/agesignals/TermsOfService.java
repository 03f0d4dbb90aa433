/*
 * Public entry point for opening the store and for store age-signal checks. requestStoreAgeSignals
 * resolves an activity, either the one given or the tracked top activity, builds one shared
 * AgeSignalsService on its first successful use and forwards the options to verify. When no
 * activity is found, or building the service throws, the listener instead receives a fallback
 * result that allows entry. The fallback is posted through the shared callback executor, and that
 * same executor is also handed to the service.
 */
package com.zalvovan.samsung.agesignals;

import android.app.Activity;

import com.zalvovan.samsung.agesignals.internal.AgeSignalsLog;
import com.zalvovan.samsung.agesignals.internal.AgeSignalsService;
import com.zalvovan.samsung.agesignals.internal.ContentProviderGateway;
import com.zalvovan.samsung.agesignals.internal.MainThreadExecutor;
import com.zalvovan.samsung.agesignals.internal.PackageStoreVersion;
import com.zalvovan.samsung.agesignals.internal.SecureDeviceSettings;
import com.zalvovan.samsung.agesignals.internal.SessionState;
import com.zalvovan.samsung.agesignals.internal.StoreLauncher;
import com.zalvovan.samsung.agesignals.internal.TopActivityProvider;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class TermsOfService {

    /**
     * Both fields are created on first use and then kept; the synchronized methods that create
     * them stop two concurrent first calls from each building one.
     */
    private static Executor callbackExecutor;
    private static AgeSignalsService service;

    private TermsOfService() {
    }

    private static synchronized Executor callbackExecutor() {
        if (callbackExecutor == null) {
            callbackExecutor = new MainThreadExecutor();
        }
        return callbackExecutor;
    }

    /**
     * 진입 허용 폴백 결과를 콜백 실행기에서 전달한다.
     */
    private static void deliverFallback(StoreAgeSignalsListener listener) {
        // Fallback values: ENTRY_FALLBACK, detail 0 (the value of DetailCode.NONE), entryAllowed
        // true, and both age bounds null.
        AgeSignalsResult fallback = new AgeSignalsResult(ResultCase.ENTRY_FALLBACK, 0, true, null, null);
        // The listener runs through the executor from callbackExecutor() rather than being called
        // directly on the current thread.
        callbackExecutor().execute(new Runnable() {
            @Override
            public void run() {
                listener.onResult(fallback);
            }
        });
    }

    private static synchronized void ensureInitialized(Activity activity) {
        // Only the first successful call builds the service, so its gateway, settings and version
        // readers keep the first activity and are reused for requests from other activities. If
        // construction throws, service stays null and the next request tries again.
        if (service != null) {
            return;
        }
        service = new AgeSignalsService(new ContentProviderGateway(activity), new SecureDeviceSettings(activity),
                new PackageStoreVersion(activity), new SessionState(), Executors.newSingleThreadExecutor(),
                callbackExecutor());
    }

    /**
     * 스토어를 연다. activity가 null이면 최상위 액티비티를 사용한다.
     */
    public static boolean openStore(Activity activity) {
        // A null activity is replaced by TopActivityProvider.current(); the result is whatever
        // StoreLauncher.open returns for the activity it receives.
        return StoreLauncher.open(activity == null ? TopActivityProvider.current() : activity);
    }

    /**
     * 스토어 연령 신호를 조회한다.
     * <br>
     * activity가 null이면 최상위 액티비티를 사용하며, 사용할 액티비티가 없거나
     * 초기화에 실패하면 폴백 결과를 전달한다.
     *
     * @param activity 조회를 요청한 액티비티.
     * @param options  조회 요청 값
     * @param listener 결과를 받을 리스너
     */
    public static void requestStoreAgeSignals(Activity activity, String[] options,
                                              StoreAgeSignalsListener listener) {
        // A null listener ends the request with only a trace entry, and nothing is delivered.
        if (listener == null) {
            AgeSignalsLog.trace("request", "rejected \u2014 listener is null");
            return;
        }
        // Called even when activity is null, and before the top-activity lookup on the next line.
        TopActivityProvider.ensureRegistered(activity);
        Activity resolved = activity != null ? activity : TopActivityProvider.current();
        AgeSignalsLog.trace("activity",
                "resolved=" + (resolved != null) + " injected=" + (activity != null));
        if (resolved == null) {
            AgeSignalsLog.trace("activity",
                    "unavailable \u2014 fallback (tracking=" + TopActivityProvider.hasStartedTracking() + ")");
            deliverFallback(listener);
            return;
        }
        // Catching Throwable turns any failure while building the service, errors included, into a
        // fallback result instead of letting it reach the caller.
        try {
            ensureInitialized(resolved);
        } catch (Throwable e) {
            AgeSignalsLog.trace("init", "gateway unavailable (" + e.getClass().getSimpleName() + ") \u2014 fallback");
            deliverFallback(listener);
            return;
        }
        // Options are passed through unchecked, and the callback hands the service's result to the
        // listener unchanged.
        service.verify(options, new AgeSignalsService.ResultCallback() {
            @Override
            public void onResult(AgeSignalsResult result) {
                listener.onResult(result);
            }
        });
    }

    /**
     * 스토어 연령 신호 조회 결과를 전달하는 리스너.
     */
    public interface StoreAgeSignalsListener {
        void onResult(AgeSignalsResult result);
    }
}
