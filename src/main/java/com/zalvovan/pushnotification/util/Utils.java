/*
 * Static helpers for a push-notification module: a null-to-default string fallback, compact random
 * identifiers, the app's display label, millisecond-to-text time formatting and paths inside the
 * app's private files directory. None of the helpers keep state, and each call builds the objects
 * it needs.
 */
package com.zalvovan.pushnotification.util;

import android.content.Context;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class Utils {

    public static final String FORMAT_TIME_YYYY_MM_DD_HH_MM_SS_SSS = "yyyy-MM-dd HH:mm:ss.SSS";
    public static final String FORMAT_TIME_YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";

    /**
     * Returns sender unchanged unless it is null, in which case defaultVal is returned, which may
     * itself be null.
     */
    public static String optString(String sender, String defaultVal) {
        if (sender != null) {
            return sender;
        }
        return defaultVal;
    }

    public static String optString(String sender) {
        if (sender != null) {
            return sender;
        }
        return "";
    }

    public static String getRandomUUID() {
        // Strips the four hyphens from the 36-character UUID text and upper-cases the rest, giving
        // 32 hex characters; Locale.ENGLISH keeps the case mapping the same whatever the device
        // locale.
        return UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
    }

    public static String getApplicationLabel(Context context) {
        Context appContext = context.getApplicationContext();
        return appContext.getApplicationInfo().loadLabel(appContext.getPackageManager()).toString();
    }

    /**
     * A new SimpleDateFormat is built on each call; milliSeconds and gmt are boxed, so passing
     * null for either throws NullPointerException on unboxing. With gmt false the device's default
     * time zone applies. Example: 0 with FORMAT_TIME_YYYY_MM_DD_HH_MM_SS and gmt true gives
     * "1970-01-01 00:00:00".
     */
    public static String convertTime(Long milliSeconds, String format, Locale locale, Boolean gmt) {
        Date date = new Date(milliSeconds);
        SimpleDateFormat sdf = new SimpleDateFormat(format, locale);
        if (gmt) {
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return sdf.format(date);
    }

    public static String getCurrentTime(String format, Locale locale, boolean gmt) {
        return convertTime(System.currentTimeMillis(), format, locale, gmt);
    }

    public static File getFileWithName(Context context, String fileName) {
        return new File(context.getFilesDir(), fileName);
    }
}
