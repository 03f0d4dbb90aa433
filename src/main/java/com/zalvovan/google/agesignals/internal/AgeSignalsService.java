/*
 * Runs one Play age-signals verification at a time and merges overlapping callers into it. verify
 * queues the callback and, if none is running, calls requestAccess; an access status of 1 moves on
 * to checkAgeSignals, while any other status and any check result end in finish, which hands the
 * same AgeSignalsResult to all queued callbacks. Store failures either finish at once or, when
 * retryable, consume budget from the shared SessionState and restart from the access request until
 * the budget is spent. Store completions and listener dispatch both run on the injected executor.
 */
package com.zalvovan.google.agesignals.internal;

import android.app.Activity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.agesignals.AgeSignalsAccessRequest;
import com.google.android.play.agesignals.AgeSignalsAccessResult;
import com.google.android.play.agesignals.AgeSignalsException;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.zalvovan.google.agesignals.AgeSignalsResult;
import com.zalvovan.samsung.agesignals.ResultCase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public final class AgeSignalsService {

	private final AgeSignalsManager manager;
	private final SessionState session;
	private final Executor callbackExecutor;

	/**
	 * Guards waiting and inFlight, which verify and finish both touch.
	 */
	private final Object lock = new Object();
	private final List<ResultCallback> waiting = new ArrayList<ResultCallback>();
	/**
	 * True from the verify that starts a request until finish; while set, further verify calls
	 * only queue.
	 */
	private boolean inFlight = false;

	public interface ResultCallback {
		/** Called once with the merged-request result. */
		void onResult(AgeSignalsResult result);
	}

	/**
	 * @param manager
	 *            Play age-signals manager
	 * @param session
	 *            failure budget shared by retries
	 * @param callbackExecutor
	 *            where listeners are notified
	 */
	public AgeSignalsService(AgeSignalsManager manager, SessionState session, Executor callbackExecutor) {
		this.manager = manager;
		this.session = session;
		this.callbackExecutor = callbackExecutor;
	}

	/**
	 * Requests age-signals access with a freshly-built access request for {@code activity}.
	 * Status 1 continues to {@code checkAgeSignals}; other results finish immediately.
	 */
	private void requestAccess(final Activity activity) {
		try {
			AgeSignalsAccessRequest request = AgeSignalsAccessRequest.builder().setActivity(activity).build();
			// The completion listener runs on callbackExecutor, so the result handlers below run
			// there too.
			manager.requestAgeSignalsAccess(request).addOnCompleteListener(callbackExecutor,
					new OnCompleteListener<AgeSignalsAccessResult>() {
						@Override
						public void onComplete(Task<AgeSignalsAccessResult> task) {
							if (!task.isSuccessful()) {
								onStoreFailure(task.getException(), activity);
								return;
							}
							onAccessResult(task.getResult(), activity);
						}
					});
		} catch (Throwable throwable) {
			// A synchronous throw is handled like a failed task, so it also goes through the retry
			// budget.
			onStoreFailure(throwable, activity);
		}
	}

	/** Second store request: fetches age bounds supplementally. */
	private void checkAgeSignals(final Activity activity) {
		try {
			// Only reached after access status 1; it sends a default request with no activity.
			manager.checkAgeSignals(AgeSignalsRequest.builder().build()).addOnCompleteListener(callbackExecutor,
					new OnCompleteListener<com.google.android.play.agesignals.AgeSignalsResult>() {
						@Override
						public void onComplete(Task<com.google.android.play.agesignals.AgeSignalsResult> task) {
							if (!task.isSuccessful()) {
								onStoreFailure(task.getException(), activity);
								return;
							}
							onCheckResult(task.getResult());
						}
					});
		} catch (Throwable throwable) {
			onStoreFailure(throwable, activity);
		}
	}

	private AgeSignalsResult completed(Integer ageLowerBound, Integer ageUpperBound) {
		return new AgeSignalsResult(ResultCase.ENTRY_COMPLETED, 0, true, ageLowerBound, ageUpperBound);
	}

	private AgeSignalsResult fallback(int detailCode) {
		return new AgeSignalsResult(ResultCase.ENTRY_FALLBACK, detailCode, true, null, null);
	}

	private void finish(final AgeSignalsResult result) {
		final List<ResultCallback> targets;
		// The queue is copied and cleared under the lock; a verify arriving after this point
		// starts a new request instead of waiting for this result.
		synchronized (lock) {
			targets = new ArrayList<ResultCallback>(waiting);
			waiting.clear();
			inFlight = false;
		}
		AgeSignalsLog.trace("finish", "resultCase=" + result.getResultCase()
				+ " detailCode=" + result.getDetailCode()
				+ " entryAllowed=" + result.isEntryAllowed()
				+ " listeners=" + targets.size());
		// Listeners run outside the lock, so one that calls verify again does not block on it.
		callbackExecutor.execute(new Runnable() {
			@Override
			public void run() {
				for (ResultCallback target : targets) {
					target.onResult(result);
				}
			}
		});
	}

	private void onAccessResult(AgeSignalsAccessResult accessResult, Activity activity) {
		// A null access result is treated as a null status, which allows entry.
		Integer status = (accessResult == null) ? null : accessResult.ageSignalsStatus();
		AgeSignalsLog.trace("access", "ageSignalsStatus=" + status);

		// null and statuses other than 1 and 3 allow entry;
		// 1 continues to checkAgeSignals, 3 blocks for age verification.
		if (status == null) {
			AgeSignalsLog.trace("access", "null status — entry allowed");
			finish(completed(null, null));
			return;
		}
		// Unboxing here cannot throw, since the null status returned above.
		switch (status) {
			case 1:
				checkAgeSignals(activity);
				break;
			case 3:
				finish(new AgeSignalsResult(ResultCase.BLOCKED_AGE_VERIFICATION,
						-11001, false, null, null));
				break;
			default:
				AgeSignalsLog.trace("access", "entry allowed — status=" + status);
				finish(completed(null, null));
				break;
		}
	}

	private void onCheckResult(com.google.android.play.agesignals.AgeSignalsResult checkResult) {
		// A null check result leaves all three values null, which falls through to a completed
		// result with no bounds.
		Integer supervision = (checkResult == null) ? null : checkResult.significantChangeStatus();
		Integer ageLowerBound = (checkResult == null) ? null : checkResult.ageLower();
		Integer ageUpperBound = (checkResult == null) ? null : checkResult.ageUpper();
		AgeSignalsLog.trace("check", "significantChangeStatus=" + supervision
				+ " lowerHeld=" + (ageLowerBound != null)
				+ " upperHeld=" + (ageUpperBound != null));

		// Statuses 2 and 3 block entry pending parental consent.
		if (supervision != null) {
			// Blocked results still carry whatever bounds were returned.
			if (supervision == 2) {
				finish(new AgeSignalsResult(ResultCase.BLOCKED_PARENTAL_CONSENT,
						-11002, false, ageLowerBound, ageUpperBound));
				return;
			}
			if (supervision == 3) {
				finish(new AgeSignalsResult(ResultCase.BLOCKED_PARENTAL_CONSENT,
						-11003, false, ageLowerBound, ageUpperBound));
				return;
			}
		}

		// Any other status, or none, completes with the bounds as returned, each possibly null.
		finish(completed(ageLowerBound, ageUpperBound));
	}

	private void onStoreFailure(Throwable throwable, Activity activity) {
		// Errors that are not an AgeSignalsException map to -100, which makes them retryable.
		final int errorCode = (throwable instanceof AgeSignalsException)
				? ((AgeSignalsException) throwable).getErrorCode()
				: -100;
		boolean retryable = (errorCode == -8 || errorCode == -100);
		AgeSignalsLog.trace("gateway", "failure errorCode=" + errorCode
				+ " retryable=" + retryable);

		// Non-retryable codes block with the raw error code as detail and use no budget.
		if (!retryable) {
			finish(new AgeSignalsResult(
					ResultCase.BLOCKED_STORE_GUIDE,
					errorCode,
					false,
					null,
					null));
			return;
		}

		// With MAX_ATTEMPTS of 3, failures one and two retry, and the third leaves no budget and
		// finishes with ENTRY_FALLBACK carrying this error code. The count lives in the shared
		// session and is not reset here, so failures from earlier verifications count too.
		session.recordFailedAttempt(errorCode);
		if (session.hasRemainingBudget()) {
			AgeSignalsLog.trace("budget", "retrying");
			// A retry restarts at the access request even when the check stage failed; inFlight
			// stays set, so queued callbacks keep waiting.
			requestAccess(activity);
		} else {
			AgeSignalsLog.trace("budget", "exhausted — fallback");
			finish(fallback(errorCode));
		}
	}

	/**
	 * Starts a verification, or joins the one already in flight.
	 */
	public void verify(final Activity activity, ResultCallback callback) {
		boolean shouldStart;
		synchronized (lock) {
			// The callback is queued before testing inFlight, so a joiner receives the same result
			// as the starter.
			waiting.add(callback);
			shouldStart = !inFlight;
			if (shouldStart) {
				inFlight = true;
			}
		}

		if (!shouldStart) {
			AgeSignalsLog.trace("request", "joined in-flight request");
			return;
		}

		AgeSignalsLog.trace("request", "started");
		requestAccess(activity);
	}
}
