/*
 * Holds one subscription offer: base plan and offer ids, token, tags and pricing phases, each
 * starting empty.
 */
package com.zalvovan.googleplay.data;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionOfferDetails {
    public String basePlanId = "";
    public String offerId = "";
    public String offerToken = "";
    public List<String> offerTags = new ArrayList<>();
    public ArrayList<PricingPhase> pricingPhases = new ArrayList<>();
}
