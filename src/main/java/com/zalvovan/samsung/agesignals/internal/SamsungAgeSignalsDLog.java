/*
 * Forwards debug messages to DLog.d(String, Context) by reflection, passing a null context.
 */
package com.zalvovan.samsung.agesignals.internal;

import android.content.Context;

import com.zalvovan.pushnotification.util.DLog;

final class SamsungAgeSignalsDLog {
    private static final String TARGET_CLASS = "com.zalvovan.pushnotification.util.DLog";

    private SamsungAgeSignalsDLog() {
    }

    static void d(String message) {
        invoke("d", message);
    }

    /**
     * Any failure, such as the method being absent or throwing, is swallowed, so logging never
     * interrupts the age-signal flow.
     */
    private static void invoke(String methodName, String message) {
        try {
            DLog.class.getDeclaredMethod(methodName, String.class, Context.class)
                    .invoke(null, message, null);
        } catch (Throwable ignored) {
            // Logging is best-effort; failures are ignored.
        }
    }
}
