package com.zalvovan.google.agesignals;

import com.zalvovan.samsung.agesignals.ResultCase;

/**
 * Immutable outcome produced by age signals verification.
 * <p>
 * A result carries a high-level {@link ResultCase}, detail code, UI allowance flag,
 * and age bounds when available.
 * </p>
 */
public final class AgeSignalsResult {

	private final int resultCase;
	private final int detailCode;
	/**
	 * False for every blocked case built in this package, true for completed and fallback results.
	 */
	private final boolean entryAllowed;
	/**
	 * Boxed so that null can mean no bound was reported.
	 */
	private final Integer ageLowerBound;
	private final Integer ageUpperBound;

	public AgeSignalsResult(ResultCase resultCase, int detailCode, boolean entryAllowed, Integer ageLowerBound,
			Integer ageUpperBound) {
		// Stored as the enum's int value, so getResultCase returns an int; a null resultCase
		// throws here.
		this.resultCase = resultCase.getValue();
		this.detailCode = detailCode;
		this.entryAllowed = entryAllowed;
		this.ageLowerBound = ageLowerBound;
		this.ageUpperBound = ageUpperBound;
	}

	/** Lower age bound returned by Play, or {@code null} when unavailable. */
	public Integer getAgeLowerBound() {
		return ageLowerBound;
	}

	/** Upper age bound returned by Play, or {@code null} when unavailable. */
	public Integer getAgeUpperBound() {
		return ageUpperBound;
	}

	/** Detail code associated with the result. */
	public int getDetailCode() {
		return detailCode;
	}

	/** High-level result category reported through {@link ResultCase}. */
	public int getResultCase() {
		return resultCase;
	}

	/** Whether the UI can continue entry handling from this result. */
	public boolean isEntryAllowed() {
		return entryAllowed;
	}
}
