/* Stand-in for the Play Billing client (a billing service not rebuilt here), under the name the provider calls. */
package com.android.billingclient.api;

public interface g {
    void onBillingServiceDisconnected();
    void onBillingSetupFinished(i billingResult);
}
