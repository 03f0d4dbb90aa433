/* Stand-in for the Play Billing client (a billing service not rebuilt here), under the name the provider calls. */
package com.android.billingclient.api;

import java.util.List;

/** A purchase: products, order id, token, state, time, renewal, acknowledgement, original JSON. */
public class q {
    private final List<String> products;
    private final String orderId;
    private final String purchaseToken;
    private final int purchaseState;
    private final long purchaseTime;
    private final boolean autoRenewing;
    boolean acknowledged;
    private final String originalJson;

    public q(List<String> products, String orderId, String purchaseToken, int purchaseState,
             long purchaseTime, boolean autoRenewing, boolean acknowledged, String originalJson) {
        this.products = products;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
        this.purchaseTime = purchaseTime;
        this.autoRenewing = autoRenewing;
        this.acknowledged = acknowledged;
        this.originalJson = originalJson;
    }

    public List<String> c() {
        return products;
    }

    public String a() {
        return orderId;
    }

    public String f() {
        return purchaseToken;
    }

    public int d() {
        return purchaseState;
    }

    public long e() {
        return purchaseTime;
    }

    public boolean i() {
        return autoRenewing;
    }

    public boolean h() {
        return acknowledged;
    }

    public String b() {
        return originalJson;
    }
}
