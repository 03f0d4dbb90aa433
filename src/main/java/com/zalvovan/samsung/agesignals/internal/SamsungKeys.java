/*
 * Collects the fixed names this package uses to reach the store: the provider authority, call URI
 * and method, store package and minimum version, secure-setting names, and the bundle keys read by
 * ContentProviderGateway.
 */
package com.zalvovan.samsung.agesignals.internal;

public final class SamsungKeys {

    public static final String AUTHORITY = "com.sec.android.app.samsungapps.provider.ASAA";
    public static final String URI = "content://" + AUTHORITY + "/settings";
    public static final String METHOD = "getAgeSignalResult";
    /**
     * VersionComparator compares this part by part as integers, so the leading zero in 03 makes no
     * difference.
     */
    public static final String MIN_STORE_VERSION = "4.6.03.1";
    public static final String STORE_PACKAGE = "com.sec.android.app.samsungapps";

    public static final String SETTING_LOCATION_STATE = "gs_location_state";
    public static final String SETTING_ASAA_ENABLE = "gs_asaa_enable";

    public static final String KEY_RESULT_CODE = "result_code";
    public static final String KEY_RESULT_MESSAGE = "result_message";
    public static final String KEY_USER_STATUS = "userStatus";
    public static final String KEY_AGE_LOWER = "ageLower";
    public static final String KEY_AGE_UPPER = "ageUpper";

    private SamsungKeys() {
    }
}
