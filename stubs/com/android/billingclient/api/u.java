/* Stand-in for the Play Billing client (a billing service not rebuilt here), under the name the provider calls. */
package com.android.billingclient.api;

/** Purchase query parameters: the product type. */
public class u {
    final String productType;

    private u(String productType) {
        this.productType = productType;
    }

    public static a a() {
        return new a();
    }

    public static class a {
        private String productType;

        public a b(String productType) {
            this.productType = productType;
            return this;
        }

        public u a() {
            return new u(productType);
        }
    }
}
