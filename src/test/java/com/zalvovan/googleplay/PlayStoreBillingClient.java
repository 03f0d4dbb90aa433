/*
 * Replaces the Play Billing client with an in-memory one that answers from three collections a
 * test fills: products for product queries, and purchases for purchase queries, acknowledgement,
 * consumption and purchase flows. The acknowledged set records which held purchases were
 * acknowledged. The connection is a flag that startConnection sets and endConnection clears. Each
 * method that answers calls its listener synchronously, on the caller's thread, before it returns.
 * Purchase flows report through the PurchasesUpdatedListener given at construction rather than
 * through their return value, and every other method throws UnsupportedOperationException.
 */
package com.zalvovan.googleplay;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.AlternativeBillingOnlyAvailabilityListener;
import com.android.billingclient.api.AlternativeBillingOnlyInformationDialogListener;
import com.android.billingclient.api.AlternativeBillingOnlyReportingDetailsListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ExternalOfferAvailabilityListener;
import com.android.billingclient.api.ExternalOfferInformationDialogListener;
import com.android.billingclient.api.ExternalOfferReportingDetailsListener;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.InAppMessageResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stands for the Play Store in tests: the real billing client finds no store on this device, so a
 * test puts this client in its place and answers from what it holds. A product query answers the
 * held products, a purchase flow pays only when a purchase is held and is otherwise canceled by
 * the user. Calls the provider never makes are not answered.
 */
class PlayStoreBillingClient extends BillingClient {
    /**
     * Product details handed out by every product query, each time as a fresh copy; build entries
     * with product(json).
     */
    final List<ProductDetails> products = new ArrayList<>();
    /**
     * Held purchases. Consuming removes the one that matches, and while any remain, a purchase
     * flow succeeds with all of them, whatever product was asked for.
     */
    final List<Purchase> purchases = new ArrayList<>();
    /**
     * Tokens acknowledged so far. Being a set, it keeps one entry when the same token is
     * acknowledged twice. The Purchase objects themselves are never changed, so tests read
     * acknowledgement from here.
     */
    final Set<String> acknowledged = new HashSet<>();
    /**
     * Receives each purchase-flow outcome, just as the library delivers flow results to the
     * updated listener.
     */
    private final PurchasesUpdatedListener purchasesListener;
    /**
     * Starts false, so isReady and getConnectionState report disconnected until startConnection
     * runs.
     */
    private boolean connected;

    PlayStoreBillingClient(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    /**
     * Builds ProductDetails from JSON through its declared String constructor; setAccessible lets
     * the call succeed even if that constructor is not public. Anything the constructor throws on
     * bad JSON reaches the caller wrapped in InvocationTargetException.
     */
    static ProductDetails product(String json) throws Exception {
        Constructor<ProductDetails> fromJson = ProductDetails.class.getDeclaredConstructor(String.class);
        fromJson.setAccessible(true);
        return fromJson.newInstance(json);
    }

    /**
     * A BillingResult carrying only a response code; the debug message keeps the builder default.
     */
    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /**
     * Linear search by token in which the first match wins; null means not held, and callers
     * answer that with ITEM_NOT_OWNED.
     */
    private Purchase held(String purchaseToken) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    @Override
    public void startConnection(BillingClientStateListener listener) {
        // Connects at once and reports OK; there is no path that fails or disconnects.
        connected = true;
        listener.onBillingSetupFinished(result(BillingClient.BillingResponseCode.OK));
    }

    @Override
    public boolean isReady() {
        return connected;
    }

    @Override
    public int getConnectionState() {
        return connected ? BillingClient.ConnectionState.CONNECTED : BillingClient.ConnectionState.DISCONNECTED;
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        // Reports every feature as supported, whatever name is asked for.
        return result(BillingClient.BillingResponseCode.OK);
    }

    @Override
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        // Ignores the requested ids and type and returns every held product; the copy keeps the
        // listener from changing the held list.
        listener.onProductDetailsResponse(result(BillingClient.BillingResponseCode.OK), new ArrayList<>(products));
    }

    @Override
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        // The product type in params is ignored, so in-app and subscription queries both get all
        // held purchases.
        listener.onQueryPurchasesResponse(result(BillingClient.BillingResponseCode.OK), new ArrayList<>(purchases));
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        // Example: with one held purchase of token "t", acknowledging "t" records it and answers
        // OK, while "x" records nothing and answers ITEM_NOT_OWNED.
        Purchase purchase = held(params.getPurchaseToken());
        if (purchase != null) {
            acknowledged.add(params.getPurchaseToken());
        }
        listener.onAcknowledgePurchaseResponse(result(purchase == null
                ? BillingClient.BillingResponseCode.ITEM_NOT_OWNED : BillingClient.BillingResponseCode.OK));
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        Purchase purchase = held(params.getPurchaseToken());
        // List.remove(null) changes nothing unless a null was added, so an unknown token leaves
        // the list intact and only the code differs. Consuming does not clear the token from
        // acknowledged.
        purchases.remove(purchase);
        listener.onConsumeResponse(result(purchase == null
                ? BillingClient.BillingResponseCode.ITEM_NOT_OWNED : BillingClient.BillingResponseCode.OK),
                params.getPurchaseToken());
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The flow params are ignored. With no held purchase the listener gets USER_CANCELED and a
        // null list; otherwise it gets OK and a copy of every held purchase. Either way it runs
        // before this returns, and the returned result is OK.
        if (purchases.isEmpty()) {
            purchasesListener.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null);
        } else {
            purchasesListener.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), new ArrayList<>(purchases));
        }
        return result(BillingClient.BillingResponseCode.OK);
    }

    @Override
    public BillingResult showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener listener) {
        // Answers that no in-app message needs action, with no purchase token.
        listener.onInAppMessageResponse(new InAppMessageResult(InAppMessageResult.InAppMessageResponseCode.NO_ACTION_NEEDED, null));
        return result(BillingClient.BillingResponseCode.OK);
    }

    @Override
    public BillingResult showAlternativeBillingOnlyInformationDialog(Activity activity, AlternativeBillingOnlyInformationDialogListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BillingResult showExternalOfferInformationDialog(Activity activity, ExternalOfferInformationDialogListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void createAlternativeBillingOnlyReportingDetailsAsync(AlternativeBillingOnlyReportingDetailsListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void createExternalOfferReportingDetailsAsync(ExternalOfferReportingDetailsListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void endConnection() {
        // Only clears the flag: products, purchases and acknowledgements stay, so a later
        // startConnection sees the same state.
        connected = false;
    }

    @Override
    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void isAlternativeBillingOnlyAvailableAsync(AlternativeBillingOnlyAvailabilityListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void isExternalOfferAvailableAsync(ExternalOfferAvailabilityListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void queryPurchaseHistoryAsync(String productType, PurchaseHistoryResponseListener listener) {
        throw new UnsupportedOperationException();
    }

    /**
     * This String-typed overload throws, so only the params-based queryPurchasesAsync gets an
     * answer.
     */
    @Override
    public void queryPurchasesAsync(String productType, PurchasesResponseListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        throw new UnsupportedOperationException();
    }
}
