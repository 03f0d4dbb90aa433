/*
 * Supplies the raw state and enablement setting strings that RegulationChecker evaluates.
 */
package com.zalvovan.samsung.agesignals.internal;

public interface DeviceSettings {
    String locationState();

    String asaaEnable();
}
