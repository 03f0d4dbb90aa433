/*
 * Counts failed store attempts against a fixed budget of MAX_ATTEMPTS and remembers the latest
 * failure's detail code, all under one lock so callers on any thread see consistent values.
 */
package com.zalvovan.google.agesignals.internal;

public final class SessionState {

	private static final int MAX_ATTEMPTS = 3;

	private final Object lock = new Object();

	private int failedAttemptCount = 0;
	private int lastFailureDetailCode = 0;


	public int consumedBudgetCount() {
		synchronized (lock) {
			return failedAttemptCount;
		}
	}

	public boolean hasRemainingBudget() {
		synchronized (lock) {
			return failedAttemptCount < MAX_ATTEMPTS;
		}
	}

	public int lastFailureDetailCode() {
		synchronized (lock) {
			return lastFailureDetailCode;
		}
	}

	public void recordFailedAttempt(int detailCode) {
		final int attempt;
		synchronized (lock) {
			failedAttemptCount++;
			lastFailureDetailCode = detailCode;
			// The count is captured inside the lock, so the trace shows this call's attempt even
			// if another is recorded concurrently.
			attempt = failedAttemptCount;
		}
		AgeSignalsLog.trace("budget", "consumed " + attempt + "/" + MAX_ATTEMPTS);
	}
}
