/*
 * Formats each trace line with a fixed tag and a group name, then hands it to the debug logger.
 */
package com.zalvovan.samsung.agesignals.internal;

public final class AgeSignalsLog {
    private static final String PREFIX = "[AgeSignals/samsung] ";

    private AgeSignalsLog() {
    }

    public static void trace(String group, String message) {
        SamsungAgeSignalsDLog.d(PREFIX + group + " — " + message);
    }
}
