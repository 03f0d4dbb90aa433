/* Stand-in for the Play Billing client (a billing service not rebuilt here), under the name the provider calls. */
package com.android.billingclient.api;

/** In-app message parameters: the message category. */
public class l {
    final int category;

    private l(int category) {
        this.category = category;
    }

    public static a a() {
        return new a();
    }

    public static class a {
        private int category;

        public a a(int category) {
            this.category = category;
            return this;
        }

        public l b() {
            return new l(category);
        }
    }
}
