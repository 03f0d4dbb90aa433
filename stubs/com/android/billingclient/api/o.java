/* Stand-in for the Play Billing client (a billing service not rebuilt here), under the name the provider calls. */
package com.android.billingclient.api;

import java.util.List;

/** A product's details: id, type, title, description, its one-time offer or its subscription offers. */
public class o {
    private final String productId;
    private final String productType;
    private final String title;
    private final String description;
    private final a oneTimeOffer;
    private final List<d_2> subscriptionOffers;

    public o(String productId, String productType, String title, String description,
             a oneTimeOffer, List<d_2> subscriptionOffers) {
        this.productId = productId;
        this.productType = productType;
        this.title = title;
        this.description = description;
        this.oneTimeOffer = oneTimeOffer;
        this.subscriptionOffers = subscriptionOffers;
    }

    public String c() {
        return productId;
    }

    public String d() {
        return productType;
    }

    public String f() {
        return title;
    }

    public String a() {
        return description;
    }

    public a b() {
        return oneTimeOffer;
    }

    public List<d_2> e() {
        return subscriptionOffers;
    }

    /** A one-time offer: formatted price, price in micros, currency code. */
    public static class a {
        private final String formattedPrice;
        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        public a(String formattedPrice, long priceAmountMicros, String priceCurrencyCode) {
            this.formattedPrice = formattedPrice;
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        public String a() {
            return formattedPrice;
        }

        public long b() {
            return priceAmountMicros;
        }

        public String c() {
            return priceCurrencyCode;
        }
    }

    /** A subscription offer: base plan, offer id, offer token, tags and pricing phases. */
    public static class d_2 {
        private final String basePlanId;
        private final String offerId;
        private final String offerToken;
        private final List<String> offerTags;
        private final c_2 pricingPhases;

        public d_2(String basePlanId, String offerId, String offerToken, List<String> offerTags, c_2 pricingPhases) {
            this.basePlanId = basePlanId;
            this.offerId = offerId;
            this.offerToken = offerToken;
            this.offerTags = offerTags;
            this.pricingPhases = pricingPhases;
        }

        public String a() {
            return basePlanId;
        }

        public String b() {
            return offerId;
        }

        public String d() {
            return offerToken;
        }

        public List<String> c() {
            return offerTags;
        }

        public c_2 e() {
            return pricingPhases;
        }
    }

    /** The pricing phases of a subscription offer. */
    public static class c_2 {
        private final List<b_2> phases;

        public c_2(List<b_2> phases) {
            this.phases = phases;
        }

        public List<b_2> a() {
            return phases;
        }
    }

    /** A pricing phase: price, micros, currency, billing period, recurrence mode, cycle count. */
    public static class b_2 {
        private final String formattedPrice;
        private final long priceAmountMicros;
        private final String priceCurrencyCode;
        private final String billingPeriod;
        private final int recurrenceMode;
        private final int billingCycleCount;

        public b_2(String formattedPrice, long priceAmountMicros, String priceCurrencyCode,
                   String billingPeriod, int recurrenceMode, int billingCycleCount) {
            this.formattedPrice = formattedPrice;
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
            this.billingPeriod = billingPeriod;
            this.recurrenceMode = recurrenceMode;
            this.billingCycleCount = billingCycleCount;
        }

        public String c() {
            return formattedPrice;
        }

        public long d() {
            return priceAmountMicros;
        }

        public String e() {
            return priceCurrencyCode;
        }

        public String b() {
            return billingPeriod;
        }

        public int f() {
            return recurrenceMode;
        }

        public int a() {
            return billingCycleCount;
        }
    }
}
