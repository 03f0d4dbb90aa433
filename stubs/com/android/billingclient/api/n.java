/* Stand-in for the Play Billing client (a billing service not rebuilt here), under the name the provider calls. */
package com.android.billingclient.api;

/** An in-app message result: b() the response code, a() the purchase token it concerns, if any. */
public class n {
    private final int code;
    private final String purchaseToken;

    public n(int code, String purchaseToken) {
        this.code = code;
        this.purchaseToken = purchaseToken;
    }

    public int b() {
        return code;
    }

    public String a() {
        return purchaseToken;
    }
}
