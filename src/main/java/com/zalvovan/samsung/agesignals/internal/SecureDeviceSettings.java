/*
 * Reads the two age-signal values from Android secure settings, returning null when a key is
 * absent or the read throws.
 */
package com.zalvovan.samsung.agesignals.internal;

import android.content.Context;
import android.provider.Settings;

public final class SecureDeviceSettings implements DeviceSettings {
    private final Context context;

    public SecureDeviceSettings(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public String locationState() {
        return read(SamsungKeys.SETTING_LOCATION_STATE);
    }

    @Override
    public String asaaEnable() {
        return read(SamsungKeys.SETTING_ASAA_ENABLE);
    }

    /**
     * Catching every throwable means RegulationChecker sees null after a failed read, which counts
     * as no state and not enabled.
     */
    private String read(String key) {
        try {
            return Settings.Secure.getString(context.getContentResolver(), key);
        } catch (Throwable t) {
            AgeSignalsLog.trace("settings", "read failed key=" + key);
            return null;
        }
    }
}
