/*
 * Immutable value holding one age-signal outcome: the result case stored as its integer value, a
 * detail code, whether entry is allowed, and optional age bounds. The bounds are Integer so that
 * they can be null, as in the fallback result that TermsOfService builds.
 */
package com.zalvovan.samsung.agesignals;

public final class AgeSignalsResult {

    private final int resultCase;
    private final int detailCode;
    private final boolean entryAllowed;
    private final Integer ageLowerBound;
    private final Integer ageUpperBound;

    public AgeSignalsResult(ResultCase resultCase, int detailCode, boolean entryAllowed,
                            Integer ageLowerBound, Integer ageUpperBound) {
        // Stores the enum's number, so ENTRY_FALLBACK becomes 1 and getResultCase returns that int
        // rather than the enum; a null resultCase throws NullPointerException here.
        this.resultCase = resultCase.getValue();
        this.detailCode = detailCode;
        this.entryAllowed = entryAllowed;
        this.ageLowerBound = ageLowerBound;
        this.ageUpperBound = ageUpperBound;
    }

    public int getResultCase() {
        return resultCase;
    }

    public int getDetailCode() {
        return detailCode;
    }

    public boolean isEntryAllowed() {
        return entryAllowed;
    }

    public Integer getAgeLowerBound() {
        return ageLowerBound;
    }

    public Integer getAgeUpperBound() {
        return ageUpperBound;
    }
}
