/*
 * Reports the installed store package's version name for the minimum-version check in
 * AgeSignalsService.
 */
package com.zalvovan.samsung.agesignals.internal;

import android.content.Context;
import android.content.pm.PackageInfo;

public final class PackageStoreVersion implements StoreVersion {
    private final Context context;

    public PackageStoreVersion(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public String galaxyStoreVersionName() {
        // Any failure, including the package not being installed, returns null, which
        // VersionComparator treats as below the minimum.
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(SamsungKeys.STORE_PACKAGE, 0);
            AgeSignalsLog.trace("storeVersion", "installed=" + info.versionName);
            return info.versionName;
        } catch (Throwable t) {
            AgeSignalsLog.trace("storeVersion", "not installed");
            return null;
        }
    }
}
