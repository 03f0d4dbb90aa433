/*
 * Copies a Play Billing Purchase into an object with public fields and serializes it to a
 * JSONObject. The Purchase constructor reads each getter and delegates to the field-by-field
 * constructor. encodeToJson then writes every field under a fixed key, with the product ids as a
 * JSON array.
 */
package com.zalvovan.googleplay;

import com.android.billingclient.api.Purchase;
import com.zalvovan.googleplay.internal.JsonSerializable;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayBillingPurchase implements JsonSerializable {

    public List<String> skus;
    public String orderId;
    public String purchaseToken;
    public boolean isAutoRenewing;
    public boolean isAcknowledged;
    public int purchaseState;
    public long purchaseTime;
    public String originalJson;

    public GooglePlayBillingPurchase(Purchase purchase) {
        // getProducts supplies skus, so a purchase of several products keeps all of their ids.
        this(purchase.getProducts(), purchase.getOrderId(), purchase.getPurchaseToken(), purchase.getPurchaseState(), purchase.getPurchaseTime(), purchase.isAutoRenewing(), purchase.isAcknowledged(), purchase.getOriginalJson());
    }

    public GooglePlayBillingPurchase(List<String> skus, String orderId, String purchaseToken, int purchaseState, long purchaseTime, boolean isAutoRenewing, boolean isAcknowledged, String originalJson) {
        this.skus = skus;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
        this.purchaseTime = purchaseTime;
        this.isAutoRenewing = isAutoRenewing;
        this.isAcknowledged = isAcknowledged;
        this.originalJson = originalJson;
    }

    @Override
    public JSONObject encodeToJson() {
        JSONObject object = new JSONObject();
        JSONArray skuArray = new JSONArray();
        try {
            // A null list still produces an empty array under skus, never a missing key.
            if (skus != null) {
                for (String sku : skus) {
                    skuArray.put(sku);
                }
            }

            // JSONObject.put with a null value drops the key, so a null orderId or purchaseToken
            // leaves that key out of the result.
            object.put("skus", skuArray)
                    .put("orderId", orderId)
                    .put("purchaseToken", purchaseToken)
                    .put("purchaseState", purchaseState)
                    .put("purchaseTime", purchaseTime)
                    .put("isAutoRenewing", isAutoRenewing)
                    .put("isAcknowledged", isAcknowledged)
                    .put("originalJson", originalJson);
        } catch (JSONException e) {
            // The exception is only printed, so a failure partway through the chain returns an
            // object holding just the keys put before it.
            e.printStackTrace();
        }
        return object;
    }
}
