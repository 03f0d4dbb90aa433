/*
 * Declares the availability check and the age-signal call that AgeSignalsService makes through its
 * gateway.
 */
package com.zalvovan.samsung.agesignals.internal;

public interface SamsungGateway {
    boolean isProviderAvailable();

    SamsungResponse getAgeSignalResult();
}
