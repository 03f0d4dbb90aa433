package com.zalvovan;

import android.content.pm.InstrumentationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Robolectric's package manager lacks getTargetSdkVersion(String) and answers queryInstrumentation
 * with null: here they answer as a device does, from the manifest, and with the instrumentations
 * that a test installs.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ShadowPackageManagerGaps extends ShadowApplicationPackageManager {
    public static final List<InstrumentationInfo> instrumentations = new ArrayList<>();

    @Implementation
    protected int getTargetSdkVersion(String packageName) throws PackageManager.NameNotFoundException {
        return RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0).targetSdkVersion;
    }

    @Implementation
    protected List<InstrumentationInfo> queryInstrumentation(String targetPackage, int flags) {
        return new ArrayList<>(instrumentations);
    }
}
