/*
 * Runs one age-signal check at a time on the work executor and gives its AgeSignalsResult to every
 * caller that asked while it ran. verify queues each callback under the lock. Only the caller that
 * finds no request in flight schedules evaluate; finish later drains the queue, clears the flag
 * and posts the callbacks on the callback executor. evaluate checks provider availability, store
 * version and the region verdict before it queries the gateway, then maps the reported user status
 * to a result case. Failed gateway calls count against the shared SessionState budget, and once
 * that budget is spent the result falls back to allowing entry.
 */
package com.zalvovan.samsung.agesignals.internal;

import com.zalvovan.samsung.agesignals.AgeSignalsResult;
import com.zalvovan.samsung.agesignals.ResultCase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public final class AgeSignalsService {
    private final SamsungGateway gateway;
    private final DeviceSettings settings;
    private final StoreVersion storeVersion;
    private final SessionState session;
    private final Executor workExecutor;
    private final Executor callbackExecutor;
    /**
     * Guards waiting and inFlight together, so a callback added by verify is either drained by the
     * current finish or starts a new run.
     */
    private final Object lock = new Object();
    private final List<ResultCallback> waiting = new ArrayList<>();
    private boolean inFlight = false;

    public interface ResultCallback {
        void onResult(AgeSignalsResult result);
    }

    public AgeSignalsService(SamsungGateway gateway,
                             DeviceSettings settings,
                             StoreVersion storeVersion,
                             SessionState session,
                             Executor workExecutor,
                             Executor callbackExecutor) {
        this.gateway = gateway;
        this.settings = settings;
        this.storeVersion = storeVersion;
        this.session = session;
        this.workExecutor = workExecutor;
        this.callbackExecutor = callbackExecutor;
    }

    /**
     * A call made while a run is in flight only adds its callback, and its regionList is ignored
     * in favour of the first caller's.
     */
    public void verify(final String[] regionList, final ResultCallback callback) {
        boolean shouldStart;
        synchronized (lock) {
            waiting.add(callback);
            shouldStart = !inFlight;
            inFlight = true;
        }
        if (!shouldStart) {
            AgeSignalsLog.trace("request", "joined in-flight request");
            return;
        }
        AgeSignalsLog.trace("request", "started");
        workExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Any throwable from evaluate still reaches finish, so waiting callbacks are
                // released and inFlight is reset.
                try {
                    finish(evaluate(regionList));
                } catch (Throwable t) {
                    AgeSignalsLog.trace("gateway",
                            "unexpected " + t.getClass().getSimpleName() + " — fallback");
                    finish(fallback(-13004));
                }
            }
        });
    }

    private AgeSignalsResult evaluate(String[] regionList) {
        // These checks run before the region check, so a missing provider yields ENTRY_FALLBACK
        // even for devices that would be NOT_TARGET.
        if (!gateway.isProviderAvailable()) {
            AgeSignalsLog.trace("provider", "unavailable — fallback");
            return fallback(-10002);
        }

        // A null or unparsable version name makes isAtLeast return false, so a store that is not
        // installed also takes this fallback.
        if (!VersionComparator.isAtLeast(storeVersion.galaxyStoreVersionName(),
                SamsungKeys.MIN_STORE_VERSION)) {
            AgeSignalsLog.trace("storeVersion", "below minimum — fallback");
            return fallback(-10002);
        }

        RegulationChecker.Verdict verdict = RegulationChecker.evaluate(
                settings.locationState(),
                settings.asaaEnable(),
                regionList
        );
        // Outside the regulated regions no gateway call is made, and entry completes with no age
        // bounds.
        if (verdict == RegulationChecker.Verdict.NOT_TARGET) {
            return completed(null, null);
        }

        // A null response covers timeouts, thrown calls and null bundles from the gateway; a
        // non-zero result code takes the same path.
        SamsungResponse response = gateway.getAgeSignalResult();
        if (response == null || !response.isSuccess()) {
            return onApiFailure(response);
        }
        return onUserStatus(response);
    }

    /**
     * The failure is recorded before the budget is checked, so with a limit of three the first two
     * failures return BLOCKED_STORE_GUIDE and the third falls back.
     */
    private AgeSignalsResult onApiFailure(SamsungResponse response) {
        String message = response == null ? "<no response>" : String.valueOf(response.resultMessage);
        AgeSignalsLog.trace("gateway", "failure result_message=" + message);
        session.recordFailedAttempt(-13004);
        if (session.hasRemainingBudget()) {
            return new AgeSignalsResult(ResultCase.BLOCKED_STORE_GUIDE,
                    -13004, false, null, null);
        }
        AgeSignalsLog.trace("budget", "exhausted — fallback");
        return fallback(-13004);
    }

    /**
     * Verified and supervised statuses complete entry with the reported bounds; pending and denied
     * approvals block while keeping the bounds, and they differ only in detail code.
     */
    private AgeSignalsResult onUserStatus(SamsungResponse response) {
        String userStatus = response.userStatus;
        AgeSignalsLog.trace("status", "userStatus=" + userStatus
                + " lowerHeld=" + (response.ageLower != null)
                + " upperHeld=" + (response.ageUpper != null));

        if (SamsungResponse.STATUS_VERIFIED.equals(userStatus)
                || SamsungResponse.STATUS_SUPERVISED.equals(userStatus)) {
            return completed(response.ageLower, response.ageUpper);
        }
        if (SamsungResponse.STATUS_APPROVAL_PENDING.equals(userStatus)) {
            return new AgeSignalsResult(ResultCase.BLOCKED_PARENTAL_CONSENT,
                    -13002, false, response.ageLower, response.ageUpper);
        }
        if (SamsungResponse.STATUS_APPROVAL_DENIED.equals(userStatus)) {
            return new AgeSignalsResult(ResultCase.BLOCKED_PARENTAL_CONSENT,
                    -13003, false, response.ageLower, response.ageUpper);
        }
        // Any other status, including UNKNOWN and null, blocks without age bounds.
        return new AgeSignalsResult(ResultCase.BLOCKED_STORE_INFO,
                -13001, false, null, null);
    }

    /**
     * Copies and clears the waiting list under the lock, then runs the callbacks outside it on
     * callbackExecutor, so a callback that calls verify can start a fresh run.
     */
    private void finish(final AgeSignalsResult result) {
        final List<ResultCallback> targets;
        synchronized (lock) {
            targets = new ArrayList<>(waiting);
            waiting.clear();
            inFlight = false;
        }
        AgeSignalsLog.trace("finish", "resultCase=" + result.getResultCase()
                + " detailCode=" + result.getDetailCode()
                + " entryAllowed=" + result.isEntryAllowed()
                + " listeners=" + targets.size());
        callbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (ResultCallback callback : targets) {
                    callback.onResult(result);
                }
            }
        });
    }

    /**
     * Completed results allow entry with detail code 0; the bounds may be null.
     */
    private AgeSignalsResult completed(Integer ageLower, Integer ageUpper) {
        return new AgeSignalsResult(ResultCase.ENTRY_COMPLETED,
                0, true, ageLower, ageUpper);
    }

    /**
     * Fallback results also allow entry, carrying the given detail code and no age bounds.
     */
    private AgeSignalsResult fallback(int detailCode) {
        return new AgeSignalsResult(ResultCase.ENTRY_FALLBACK,
                detailCode, true, null, null);
    }
}
