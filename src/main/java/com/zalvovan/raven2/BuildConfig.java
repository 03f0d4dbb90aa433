package com.zalvovan.raven2;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.zalvovan.raven2";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.09.03";
    public static final int VERSION_CODE = 10903;
}
