/*
 * Decides whether the device falls under the age-signal rules, using two setting strings and the
 * caller's region list. A non-blank state must appear in the list, compared trimmed and
 * case-insensitively, or the verdict is NOT_TARGET; a blank or missing state skips that test. The
 * enable setting must then equal "1" after trimming.
 */
package com.zalvovan.samsung.agesignals.internal;

public final class RegulationChecker {
    public enum Verdict {
        TARGET,
        NOT_TARGET
    }

    private static final String ASAA_ENABLED = "1";

    private RegulationChecker() {
    }

    /**
     * Example: state " tx " with list {"TX"} passes, and asaaEnable "1" then gives TARGET; state
     * null with asaaEnable "0" gives NOT_TARGET.
     */
    public static Verdict evaluate(String locationState, String asaaEnable, String[] regionList) {
        String state = normalize(locationState);
        if (state != null) {
            if (!containsIgnoreCase(regionList, state)) {
                AgeSignalsLog.trace("region", "state not in list — not target");
                return Verdict.NOT_TARGET;
            }
        } else {
            AgeSignalsLog.trace("region", "no state — deferring to country gate");
        }

        boolean enabled = ASAA_ENABLED.equals(normalize(asaaEnable));
        AgeSignalsLog.trace("region", "asaaEnable target=" + enabled);
        return enabled ? Verdict.TARGET : Verdict.NOT_TARGET;
    }

    private static boolean containsIgnoreCase(String[] list, String value) {
        // A null region list matches nothing, so any device that reports a state becomes
        // NOT_TARGET.
        if (list == null) {
            return false;
        }
        for (String candidate : list) {
            String normalized = normalize(candidate);
            if (normalized != null && normalized.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps null and whitespace-only strings to null so callers test a single case.
     */
    private static String normalize(String raw) {
        if (raw == null) {
            return null;
        }
        String trimmed = raw.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
