/*
 * Counts failed gateway attempts under a lock so AgeSignalsService can stop blocking after three
 * failures; nothing in this class resets the count.
 */
package com.zalvovan.samsung.agesignals.internal;

public final class SessionState {
    /**
     * hasRemainingBudget turns false once three failures are recorded, that is, after the third
     * recordFailedAttempt.
     */
    private static final int MAX_ATTEMPTS = 3;

    private final Object lock = new Object();
    private int failedAttemptCount = 0;
    private int lastFailureDetailCode = 0;

    public void recordFailedAttempt(int detailCode) {
        int count;
        synchronized (lock) {
            failedAttemptCount += 1;
            count = failedAttemptCount;
            lastFailureDetailCode = detailCode;
        }
        // Logging happens outside the lock using the count captured inside it, so the trace shows
        // this call's number even under concurrent updates.
        AgeSignalsLog.trace("budget", "consumed " + count + "/" + MAX_ATTEMPTS);
    }

    public boolean hasRemainingBudget() {
        synchronized (lock) {
            return failedAttemptCount < MAX_ATTEMPTS;
        }
    }

    public int consumedBudgetCount() {
        synchronized (lock) {
            return failedAttemptCount;
        }
    }

    public int lastFailureDetailCode() {
        synchronized (lock) {
            return lastFailureDetailCode;
        }
    }
}
