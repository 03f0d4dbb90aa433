/* Stand-in for the Play Billing client (a billing service not rebuilt here), under the name the provider calls. */
package com.android.billingclient.api;

import java.util.List;

/** Purchase flow parameters: the product to buy (with its offer token) and the account ids. */
public class h {
    final List<b_2> productDetailsParams;
    final String obfuscatedProfileId;
    final String obfuscatedAccountId;

    private h(List<b_2> productDetailsParams, String obfuscatedProfileId, String obfuscatedAccountId) {
        this.productDetailsParams = productDetailsParams;
        this.obfuscatedProfileId = obfuscatedProfileId;
        this.obfuscatedAccountId = obfuscatedAccountId;
    }

    public static a a() {
        return new a();
    }

    public static class a {
        private List<b_2> productDetailsParams;
        private String obfuscatedProfileId;
        private String obfuscatedAccountId;

        public a d(List<b_2> productDetailsParams) {
            this.productDetailsParams = productDetailsParams;
            return this;
        }

        public a c(String obfuscatedProfileId) {
            this.obfuscatedProfileId = obfuscatedProfileId;
            return this;
        }

        public a b(String obfuscatedAccountId) {
            this.obfuscatedAccountId = obfuscatedAccountId;
            return this;
        }

        public h a() {
            return new h(productDetailsParams, obfuscatedProfileId, obfuscatedAccountId);
        }
    }

    public static class b_2 {
        final o productDetails;
        final String offerToken;

        private b_2(o productDetails, String offerToken) {
            this.productDetails = productDetails;
            this.offerToken = offerToken;
        }

        public static a a() {
            return new a();
        }

        public static class a {
            private o productDetails;
            private String offerToken;

            public a c(o productDetails) {
                this.productDetails = productDetails;
                return this;
            }

            public a b(String offerToken) {
                this.offerToken = offerToken;
                return this;
            }

            public b_2 a() {
                return new b_2(productDetails, offerToken);
            }
        }
    }
}
