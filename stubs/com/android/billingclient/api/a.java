/* Stand-in for the Play Billing client (a billing service not rebuilt here), under the name the provider calls. */
package com.android.billingclient.api;

/** Acknowledge parameters: the purchase token. */
public class a {
    final String purchaseToken;

    private a(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static a_2 b() {
        return new a_2();
    }

    public static class a_2 {
        private String purchaseToken;

        public a_2 b(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public a a() {
            return new a(purchaseToken);
        }
    }
}
