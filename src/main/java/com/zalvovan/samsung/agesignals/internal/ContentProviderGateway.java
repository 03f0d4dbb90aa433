/*
 * Reaches the store's age-signal content provider through the Android package manager and content
 * resolver. isProviderAvailable resolves the provider authority. getAgeSignalResult runs
 * ContentResolver.call on a separate thread and waits up to the watchdog limit, turning timeouts,
 * thrown calls and null bundles into a null response. toResponse reads the bundle leniently:
 * integer keys accept numbers or numeric strings, and other values are converted to strings.
 */
package com.zalvovan.samsung.agesignals.internal;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;

public final class ContentProviderGateway implements SamsungGateway {
    /**
     * Upper bound on the join in getAgeSignalResult; a call still running after 20 seconds is left
     * running and reported as null.
     */
    private static final long WATCHDOG_MILLIS = 20_000L;

    private final Context context;

    public ContentProviderGateway(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public boolean isProviderAvailable() {
        try {
            ProviderInfo info = context.getPackageManager()
                    .resolveContentProvider(SamsungKeys.AUTHORITY, 0);
            boolean available = info != null;
            AgeSignalsLog.trace("provider", "available=" + available);
            return available;
        } catch (Throwable t) {
            AgeSignalsLog.trace("provider", "resolve failed — " + t.getClass().getSimpleName());
            return false;
        }
    }

    @Override
    public SamsungResponse getAgeSignalResult() {
        final Bundle[] holder = new Bundle[1];
        final Throwable[] failure = new Throwable[1];
        // The call runs on its own thread so the caller can stop waiting; results come back
        // through single-element arrays, which are read only after the thread has finished.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    holder[0] = context.getContentResolver().call(
                            Uri.parse(SamsungKeys.URI),
                            SamsungKeys.METHOD,
                            null,
                            null);
                } catch (Throwable t) {
                    failure[0] = t;
                }
            }
        });
        worker.start();
        try {
            worker.join(WATCHDOG_MILLIS);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
        if (worker.isAlive()) {
            AgeSignalsLog.trace("gateway",
                    "watchdog expired after " + WATCHDOG_MILLIS + "ms");
            return null;
        }
        if (failure[0] != null) {
            AgeSignalsLog.trace("gateway", "call threw " + failure[0].getClass().getSimpleName());
            return null;
        }
        return toResponse(holder[0]);
    }

    static SamsungResponse toResponse(Bundle result) {
        if (result == null) {
            AgeSignalsLog.trace("gateway", "null bundle");
            return null;
        }
        Integer resultCode = readInt(result, SamsungKeys.KEY_RESULT_CODE);
        // A missing or unreadable result code becomes 1, which isSuccess treats as failure.
        int code = resultCode != null ? resultCode : 1;
        return new SamsungResponse(
                code,
                readString(result, SamsungKeys.KEY_RESULT_MESSAGE),
                readString(result, SamsungKeys.KEY_USER_STATUS),
                readInt(result, SamsungKeys.KEY_AGE_LOWER),
                readInt(result, SamsungKeys.KEY_AGE_UPPER));
    }

    /**
     * Example: 12, 12L or " 12 " all yield 12, while "twelve" or a boolean is traced and yields
     * null.
     */
    private static Integer readInt(Bundle b, String key) {
        Object raw = b.get(key);
        if (raw == null) return null;
        if (raw instanceof Number) return ((Number) raw).intValue();
        if (raw instanceof String) {
            try {
                return Integer.valueOf(((String) raw).trim());
            } catch (NumberFormatException ignored) {
                // fall through to null
            }
        }
        AgeSignalsLog.trace("gateway",
                "unreadable int key=" + key + " type=" + raw.getClass().getSimpleName());
        return null;
    }

    /**
     * Values that are not strings are traced and converted with String.valueOf rather than
     * dropped.
     */
    private static String readString(Bundle b, String key) {
        Object raw = b.get(key);
        if (raw == null) return null;
        if (raw instanceof String) return (String) raw;
        AgeSignalsLog.trace("gateway",
                "non-string key=" + key + " type=" + raw.getClass().getSimpleName());
        return String.valueOf(raw);
    }
}
