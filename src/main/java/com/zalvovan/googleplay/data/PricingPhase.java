/*
 * Holds one pricing phase of a subscription offer; each field starts empty or zero.
 */
package com.zalvovan.googleplay.data;

public class PricingPhase {
    public String price = "";
    public long priceAmountMicros = 0;
    public String priceCurrencyCode = "";
    public String billingPeriod = "";
    public int recurrenceMode = 0;
    public int billingCycleCount = 0;
}
