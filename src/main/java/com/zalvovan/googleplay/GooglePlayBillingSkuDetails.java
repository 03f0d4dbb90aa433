/*
 * Converts a Play Billing ProductDetails into a flat object and serializes it to JSON in a shape
 * that depends on the product type. For a subscription, create copies the common fields plus every
 * offer and its pricing phases. For any other type it copies the common fields plus the one-time
 * price. encodeToJson branches on the same "subs" test, writing either a subscriptionOfferDetails
 * array or top-level price fields. Objects built by create always have a non-null offer list and
 * one-time phase, which encodeToJson relies on.
 */
package com.zalvovan.googleplay;

import com.android.billingclient.api.ProductDetails;
import com.zalvovan.googleplay.data.PricingPhase;
import com.zalvovan.googleplay.data.SubscriptionOfferDetails;
import com.zalvovan.googleplay.internal.JsonSerializable;
import com.zalvovan.googleplay.internal.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayBillingSkuDetails implements JsonSerializable {

    public String sku;
    public String type;
    public String title;
    public String description;
    public ArrayList<SubscriptionOfferDetails> subscriptionOfferDetails;
    /**
     * For one-time products only price, micros and currency are filled. For subscriptions it stays
     * a freshly constructed PricingPhase.
     */
    PricingPhase oneTimePurchaseOfferDetail;

    public GooglePlayBillingSkuDetails(String sku, String type, String title, String description,
                                       PricingPhase oneTimePurchaseOfferDetail, ArrayList<SubscriptionOfferDetails> subscriptionOfferDetails) {
        this.sku = sku;
        this.type = type;
        this.title = title;
        this.description = description;
        this.oneTimePurchaseOfferDetail = oneTimePurchaseOfferDetail;
        this.subscriptionOfferDetails = subscriptionOfferDetails;
    }

    public static GooglePlayBillingSkuDetails create(ProductDetails productDetails) {
        // Both holders are created before branching, so the returned object never carries null
        // here, even when the matching details are missing.
        PricingPhase oneTimePurchaseOfferDetail = new PricingPhase();
        ArrayList<SubscriptionOfferDetails> subscriptionOfferDetails = new ArrayList<>();

        // Any type other than "subs" takes the one-time branch.
        if (productDetails.getProductType().equals("subs")) {
            List<ProductDetails.SubscriptionOfferDetails> offerDetails = productDetails.getSubscriptionOfferDetails();
            if (offerDetails != null) {
                ArrayList<SubscriptionOfferDetails> offerDetailsList = new ArrayList<>();
                for (ProductDetails.SubscriptionOfferDetails offerDetail : offerDetails) {
                    SubscriptionOfferDetails subscriptionOffer = new SubscriptionOfferDetails();

                    subscriptionOffer.basePlanId = offerDetail.getBasePlanId();
                    subscriptionOffer.offerId = offerDetail.getOfferId();
                    subscriptionOffer.offerToken = offerDetail.getOfferToken();
                    subscriptionOffer.offerTags = offerDetail.getOfferTags();

                    ArrayList<PricingPhase> pricingPhases = new ArrayList<>();
                    // Phases are copied in the order getPricingPhaseList returns them, and each
                    // phase keeps its own period, recurrence mode and cycle count.
                    for (ProductDetails.PricingPhase pricingPhase : offerDetail.getPricingPhases().getPricingPhaseList()) {
                        PricingPhase tempPricingPhases = new PricingPhase();
                        tempPricingPhases.price = pricingPhase.getFormattedPrice();
                        // Micros are the price times one million, so a price of 4.99 is stored as
                        // 4990000.
                        tempPricingPhases.priceAmountMicros = pricingPhase.getPriceAmountMicros();
                        tempPricingPhases.priceCurrencyCode = pricingPhase.getPriceCurrencyCode();
                        tempPricingPhases.billingPeriod = pricingPhase.getBillingPeriod();
                        tempPricingPhases.recurrenceMode = pricingPhase.getRecurrenceMode();
                        tempPricingPhases.billingCycleCount = pricingPhase.getBillingCycleCount();

                        pricingPhases.add(tempPricingPhases);
                    }
                    subscriptionOffer.pricingPhases = pricingPhases;
                    offerDetailsList.add(subscriptionOffer);
                }
                subscriptionOfferDetails.addAll(offerDetailsList);
            } else {
                // A missing offer list still leaves an empty, non-null list, so encoding writes an
                // empty array.
                Log.w("GooglePlayBillingSkuDetails", "SubscriptionOfferDetails is null");
            }
        } else {
            ProductDetails.OneTimePurchaseOfferDetails oneTimeOfferDetails = productDetails.getOneTimePurchaseOfferDetails();
            if (oneTimeOfferDetails != null) {
                oneTimePurchaseOfferDetail.price = oneTimeOfferDetails.getFormattedPrice();
                oneTimePurchaseOfferDetail.priceAmountMicros = oneTimeOfferDetails.getPriceAmountMicros();
                oneTimePurchaseOfferDetail.priceCurrencyCode = oneTimeOfferDetails.getPriceCurrencyCode();
            } else {
                // The phase keeps its constructed defaults, which encodeToJson still writes as the
                // price fields.
                Log.w("GooglePlayBillingSkuDetails", "OneTimePurchaseOfferDetails is null");
            }
        }
        return new GooglePlayBillingSkuDetails(
                productDetails.getProductId(), productDetails.getProductType(), productDetails.getTitle(),
                productDetails.getDescription(), oneTimePurchaseOfferDetail, subscriptionOfferDetails);
    }

    @Override
    public JSONObject encodeToJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("sku", sku)
                    .put("type", type)
                    .put("title", title)
                    .put("description", description);

            // type must be non-null here. The test matches create's, so a subscription encodes its
            // offers and any other type its one-time price.
            if (type.equals("subs")) {
                JSONArray subscriptionOfferDetailArray = new JSONArray();
                for (SubscriptionOfferDetails offerDetail : subscriptionOfferDetails) {
                    JSONArray offerTagsArray = new JSONArray();
                    // offerTags and pricingPhases are iterated directly, so each offer needs both
                    // lists to be non-null.
                    for (String offerTag : offerDetail.offerTags) {
                        offerTagsArray.put(offerTag);
                    }

                    JSONArray pricingPhasesArray = new JSONArray();
                    for (PricingPhase pricingPhase : offerDetail.pricingPhases) {
                        JSONObject pricingObject = new JSONObject();
                        pricingObject.put("price", pricingPhase.price)
                                .put("priceAmountMicros", pricingPhase.priceAmountMicros)
                                .put("priceCurrencyCode", pricingPhase.priceCurrencyCode)
                                .put("recurrenceMode", pricingPhase.recurrenceMode)
                                .put("billingPeriod", pricingPhase.billingPeriod);

                        // The key is written only when the count is positive, so a count of 0 or
                        // below leaves billingCycleCount out and readers must handle its absence.
                        if(pricingPhase.billingCycleCount > 0) {
                            pricingObject.put("billingCycleCount", pricingPhase.billingCycleCount);
                        }
                        pricingPhasesArray.put(pricingObject);
                    }

                    JSONObject offerObject = new JSONObject();
                    offerObject.put("basePlanId", offerDetail.basePlanId)
                            .put("offerId", offerDetail.offerId)
                            .put("offerToken", offerDetail.offerToken)
                            .put("pricingPhases", pricingPhasesArray)
                            .put("offerTags", offerTagsArray);

                    subscriptionOfferDetailArray.put(offerObject);
                }
                object.put("subscriptionOfferDetails", subscriptionOfferDetailArray);

            } else {
                // One-time prices go at the top level of the object rather than in a nested phase
                // object.
                object.put("price", oneTimePurchaseOfferDetail.price)
                        .put("priceAmountMicros", oneTimePurchaseOfferDetail.priceAmountMicros)
                        .put("priceCurrencyCode", oneTimePurchaseOfferDetail.priceCurrencyCode);
            }
        } catch (JSONException e) {
            // The exception is only printed, so a failure partway through returns the keys written
            // up to that point.
            e.printStackTrace();
        }
        return object;
    }
}
