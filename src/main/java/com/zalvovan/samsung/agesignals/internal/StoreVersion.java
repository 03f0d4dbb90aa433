/*
 * Supplies the store's version name, or null, for the minimum-version check in AgeSignalsService.
 */
package com.zalvovan.samsung.agesignals.internal;

public interface StoreVersion {
    String galaxyStoreVersionName();
}
