/*
 * Bridges a caller that speaks JSON strings to the Play Billing client, exposing static entry
 * points that all forward to one lazily created singleton instance. Each entry point parses its
 * JSON request, rejects missing or empty fields with a parsing or parameter error, then runs its
 * billing work through runAfterStartConnection so that a disconnected client can be reconnected
 * first. Every outcome is turned into a GooglePlayBillingResponse, encoded to a JSON string and
 * handed to a ResponseListener. The shared billingClient must be built by createBillingClient
 * before the other calls can do anything but report an error. Purchases are split in two:
 * purchase() launches the flow and parks a callback in purchaseCallback, and the billing client
 * later reports the result to onPurchasesUpdated, which passes it to that callback.
 */
package com.zalvovan.googleplay;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.InAppMessageResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.zalvovan.googleplay.internal.BillingCallable;
import com.zalvovan.googleplay.internal.Callback;
import com.zalvovan.googleplay.internal.GooglePlayBillingExecutor;
import com.zalvovan.googleplay.internal.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the client's PurchasesUpdatedListener in createBillingClientInternal, so results
 * of launched billing flows arrive at onPurchasesUpdated on the same instance that holds the
 * pending purchaseCallback.
 */
public class GooglePlayBillingProvider implements PurchasesUpdatedListener {

    /**
     * Only written to the debug log by the constructor.
     */
    private static final String VERSION = "5.0.4.1";
    private static final String TAG = "PlayBillingProvider";

    /**
     * Used only by purchaseInternal, which hands it a BillingCallable doing the product lookup and
     * a Callback<String> that posts the final JSON to purchaseListener on the main thread.
     */
    final GooglePlayBillingExecutor executor = new GooglePlayBillingExecutor();
    /**
     * Set by purchaseInternal just before the billing flow is launched and read by
     * onPurchasesUpdated; until the first purchase reaches that point it is null, and
     * onPurchasesUpdated then has nobody to hand its result to.
     */
    Callback<String> purchaseCallback = null;
    /**
     * Receives every purchase() response, its validation errors included, because purchase() takes
     * no listener of its own; set by the first createBillingClient call that builds a client, or
     * later by setPurchaseListener.
     */
    ResponseListener purchaseListener = null;
    /**
     * Null until createBillingClient is called with a non-null activity; each billing call checks
     * it, directly or through runAfterStartConnection, and reports an error instead of touching a
     * null client.
     */
    BillingClient billingClient = null;

    /**
     * Holder idiom: the instance is created when getInstance first touches this nested class, and
     * JVM class initialization guarantees that creation happens once, without explicit locking.
     */
    private static class GooglePlayBillingProviderHolder {
        private static final GooglePlayBillingProvider instance = new GooglePlayBillingProvider();
    }

    /**
     * Private so the holder's instance is the only one; construction does nothing but log.
     */
    private GooglePlayBillingProvider() {
        android.util.Log.d(TAG, "[GooglePlayBillingProvider] version: " + VERSION);
    }

    /**
     * Common exit for most APIs: builds and encodes the response once, logs the JSON under the API
     * name, and delivers it only when a listener was given, so a null listener still leaves the
     * result in the log.
     */
    final void apiCallback(ResponseListener l,
                           String api,
                           GooglePlayBillingResponse.Builder responseBuilder) {
        String responseJson = responseBuilder.build().encodeToJsonString();
        Log.apiCallback(api, responseJson);
        if (l != null) {
            l.onResponse(responseJson);
        }
    }

    /**
     * Expects params such as {"skuType":"subs","purchaseToken":"..."}; there is no return value,
     * and the answer comes back through the listener, possibly later on a billing callback.
     */
    public static void consume(final String params,
                               final ResponseListener listener) {
        getInstance().consumeInternal(params, listener);
    }

    /**
     * Shared completion for both acknowledge and consume: an OK result becomes SUCCESS, anything
     * else MARKET_ERROR carrying the billing response code and debug message, and the given token
     * is echoed back under purchaseToken in both cases.
     */
    private void consumeCompleted(ResponseListener listener,
                                  String api,
                                  BillingResult billingResult,
                                  final Object purchaseToken) {
        GooglePlayBillingResponse.Builder responseBuilder;
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            responseBuilder = GooglePlayBillingResponse.Response.SUCCESS.getBuilder();
        } else {
            responseBuilder = GooglePlayBillingResponse.Response.MARKET_ERROR
                    .getBuilder()
                    .setDetailCode(billingResult.getResponseCode())
                    .setDetailMessage(billingResult.getDebugMessage());
        }
        responseBuilder.setResponseData(getSingleMap("purchaseToken", purchaseToken));
        apiCallback(listener, api, responseBuilder);
    }

    private void consumeInternal(final String params,
                                 final ResponseListener listener) {
        // Used as the log key and passed to apiCallback, so every response of this call is tagged
        // the same way.
        final String api = "GooglePlayBillingProvider.consume()";

        Log.apiCalled(api, params);

        final String fSkuType;
        final String fPurchaseToken;
        try {
            // getString throws JSONException when a key is missing, which routes to
            // REQUEST_PARSING_ERROR; the text is parsed once per field.
            fSkuType = new JSONObject(params).getString("skuType");
            fPurchaseToken = new JSONObject(params).getString("purchaseToken");
        } catch (JSONException e) {
            e.printStackTrace();

            // Even error responses carry a purchaseToken key, here an empty string, so the
            // response data has the same shape as on success.
            GooglePlayBillingResponse.Builder builder = GooglePlayBillingResponse.Response.REQUEST_PARSING_ERROR
                    .getBuilder()
                    .setDetailMessage(e.getMessage())
                    .setResponseData(getSingleMap("purchaseToken", ""));
            apiCallback(listener, api, builder);
            return;
        }

        // A present but empty field passes parsing, so it is rejected separately with
        // REQUEST_PARAMETER_ERROR before any billing work starts.
        if (fSkuType.isEmpty()) {
            GooglePlayBillingResponse.Builder builder = GooglePlayBillingResponse.Response.REQUEST_PARAMETER_ERROR
                    .getBuilder()
                    .setDetailMessage("skuType is empty.")
                    .setResponseData(getSingleMap("purchaseToken", ""));
            apiCallback(listener, api, builder);
            return;
        }

        if (fPurchaseToken.isEmpty()) {
            GooglePlayBillingResponse.Builder builder = GooglePlayBillingResponse.Response.REQUEST_PARAMETER_ERROR
                    .getBuilder()
                    .setDetailMessage("purchaseToken is empty.")
                    .setResponseData(getSingleMap("purchaseToken", ""));
            apiCallback(listener, api, builder);
            return;
        }

        // The billing call is deferred until the client is usable; ready is false only when no
        // billing client has been created yet.
        runAfterStartConnection(new Callback<Boolean>() {
            @Override
            public void invoke(Boolean ready) {
                if (!ready) {
                    GooglePlayBillingResponse.Builder builder = GooglePlayBillingResponse.Response.NOT_INITIALIZED_ERROR
                            .getBuilder()
                            .setResponseData(getSingleMap("purchaseToken", fPurchaseToken));
                    apiCallback(listener, api, builder);
                    return;
                }

                // subscriptions are acknowledged, other products are consumed
                if (fSkuType.equals("subs")) {
                    // Acknowledging keeps the subscription owned, while consuming would make an
                    // in-app product purchasable again; in both cases the token is the only input
                    // the request needs.
                    AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(fPurchaseToken)
                            .build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            Log.d(TAG, "[acknowledgePurchase::onAcknowledgePurchaseResponse]"
                                    + " result: " + billingResult.getResponseCode()
                                    + ", " + billingResult.getDebugMessage());
                            // The acknowledge listener hands back no token, so for subscriptions
                            // the response reports an empty string under purchaseToken.
                            consumeCompleted(listener, api, billingResult, "");
                        }
                    });
                }
                else {
                    ConsumeParams params = ConsumeParams.newBuilder()
                            .setPurchaseToken(fPurchaseToken)
                            .build();
                    billingClient.consumeAsync(params, new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(BillingResult billingResult, String inAppToken) {
                            Log.d(TAG, "[consumeAsync::onConsumeResponse]"
                                    + " result: " + billingResult.getResponseCode()
                                    + ", " + billingResult.getDebugMessage()
                                    + ", purchaseToken: " + inAppToken);
                            // The consume listener returns the token it consumed, which is echoed
                            // back to the caller under purchaseToken.
                            consumeCompleted(listener, api, billingResult, inAppToken);
                        }
                    });
                }
            }
        });
    }

    /**
     * Must run before any other API can reach Play Billing; repeated calls keep the first client
     * and the first listener.
     */
    public static void createBillingClient(Activity activity,
                                           final ResponseListener listener) {
        getInstance().createBillingClientInternal(activity, listener);
    }

    private void createBillingClientInternal(Activity activity,
                                             final ResponseListener listener) {
        final String api = "GooglePlayBillingProvider.createBillingClient()";

        Log.apiCalled(api);

        // Without an activity nothing is created and no response is sent to the listener; only the
        // call and return are logged.
        if (null != activity) {
            // read the log flag from shared preferences
            SharedPreferences sharedPreferences = activity.getSharedPreferences("cpp_native_shared", Context.MODE_PRIVATE);
            if (null != sharedPreferences) {
                String useLog = sharedPreferences.getString("UseLog", "false");
                Log.useLog = useLog.equalsIgnoreCase("true");
            }

            // Only the first call builds the client, so the listener is captured only then;
            // setPurchaseListener is the way to replace it afterwards.
            if (null == billingClient) {
                purchaseListener = listener;

                // setListener(this) routes every purchase update to onPurchasesUpdated, and the
                // library requires enablePendingPurchases before build() accepts the
                // configuration.
                billingClient = BillingClient.newBuilder(activity)
                        .setListener(this)
                        .enablePendingPurchases()
                        .build();
            }
        } else {
            Log.d(TAG, "Activity is NULL.");
        }

        Log.apiReturn(api);
    }

    /**
     * Returns the SHA-256 of the UTF-8 bytes as 64 lowercase hex characters, or null for null or
     * empty input or when the digest throws.
     */
    final String digestSha256(String plainText) {
        if (TextUtils.isEmpty(plainText)) {
            Log.d(TAG, "plainText is Empty.");
            return null;
        }

        String digested = null;

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(plainText.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // Adding 0x100 forces three hex digits and substring(1) drops the leading 1,
                // giving a zero-padded pair: byte 0x0A becomes 266, "10a", then "0a"; byte -1
                // masks to 255, becomes 511, "1ff", then "ff".
                builder.append(Integer.toString((b & 0xFF) + 0x100, 16).substring(1));
            }
            digested = builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return digested;
    }

    private static GooglePlayBillingProvider getInstance() {
        return GooglePlayBillingProviderHolder.instance;
    }

    /**
     * Takes a JSON string despite the parameter name, such as {"skuType":"subs"}, and reports the
     * purchases the client returns for that product type.
     */
    public static void getRemainTransactions(String productType,
                                             final ResponseListener listener) {
        getInstance().getRemainTransactionsInternal(productType, listener);
    }

    private void getRemainTransactionsInternal(String params,
                                               final ResponseListener listener) {
        final String api = "GooglePlayBillingProvider.getRemainTransactions()";
        Log.apiCalled(api, params);

        final String skuType;

        try {
            // A missing skuType key lands here, and the response carries an empty purchases array.
            skuType = new JSONObject(params).getString("skuType");
        } catch (JSONException e) {
            GooglePlayBillingResponse.Builder builder = GooglePlayBillingResponse.Response.REQUEST_PARSING_ERROR
                    .getBuilder()
                    .setDetailMessage(e.getMessage())
                    .setResponseData(getSingleMap("purchases", new JSONArray()));
            apiCallback(listener, api, builder);
            return;
        }

        // An empty type cannot be queried, so it is rejected before connecting.
        if (skuType.isEmpty()) {
            GooglePlayBillingResponse.Builder builder = GooglePlayBillingResponse.Response.REQUEST_PARAMETER_ERROR
                    .getBuilder()
                    .setDetailMessage("skuType is empty.")
                    .setResponseData(getSingleMap("purchases", new JSONArray()));
            apiCallback(listener, api, builder);
            return;
        }

        // Built before connecting so the deferred callback only has to issue the query.
        final QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(skuType)
                .build();

        runAfterStartConnection(new Callback<Boolean>() {
            @Override
            public void invoke(Boolean ready) {
                if (!ready) {
                    GooglePlayBillingResponse.Builder builder = GooglePlayBillingResponse.Response.NOT_INITIALIZED_ERROR
                            .getBuilder()
                            .setDetailMessage("skuType is empty.")
                            .setResponseData(getSingleMap("purchases", new JSONArray()));
                    apiCallback(listener, api, builder);
                    return;
                }

                // queryPurchasesAsync returns purchases still owned for the type: active
                // subscriptions and one-time products that were not consumed yet.
                billingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult,
                                                         List<Purchase> queryPurchases) {

                        Log.d(TAG, "[queryPurchasesAsync::onQueryPurchasesResponse]"
                                + " result: " + billingResult.getResponseCode()
                                + ", " + billingResult.getDebugMessage()
                                + ", size: " + queryPurchases.size());

                        // The array is filled before the result code is checked, so a MARKET_ERROR
                        // response still carries whatever purchases the client returned.
                        JSONArray purchases = new JSONArray();
                        for (Purchase purchase: queryPurchases) {
                            purchases.put(new GooglePlayBillingPurchase(purchase).encodeToJson());
                        }

                        GooglePlayBillingResponse.Builder responseBuilder;
                        if (billingResult.getResponseCode()
                                == BillingClient.BillingResponseCode.OK) {
                            responseBuilder = GooglePlayBillingResponse.Response.SUCCESS
                                    .getBuilder();
                        } else {
                            responseBuilder = GooglePlayBillingResponse.Response.MARKET_ERROR
                                    .getBuilder()
                                    .setDetailCode(billingResult.getResponseCode())
                                    .setDetailMessage(billingResult.getDebugMessage());
                        }

                        responseBuilder.setResponseData(getSingleMap("purchases", purchases));
                        apiCallback(listener, api, responseBuilder);
                    }
                });
            }
        });
    }

    /**
     * Creates a fresh mutable map with a single entry on each call; responses use it to wrap their
     * data under one key such as purchases or skuDetails.
     */
    final HashMap<String, Object> getSingleMap(String key, Object value) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put(key, value);
        return map;
    }

    /**
     * Expects JSON like {"skuType":"inapp","skuList":["a","b"]}; each id is queried with that one
     * type, and the details come back under skuDetails.
     */
    public static void getSkuList(String skuTypeSkuList,
                                  final ResponseListener listener) {
        getInstance().getSkuListInternal(skuTypeSkuList, listener);
    }

    private void getSkuListInternal(String params,
                                    final ResponseListener listener) {
        final String api = "GooglePlayBillingProvider.getSkuList()";
        Log.apiCalled(api, params);

        final ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        final String skuType;

        try {
            // A missing skuType or skuList, or a skuList that is not an array, throws into the
            // catch below and yields REQUEST_PARSING_ERROR.
            JSONObject jo = new JSONObject(params);
            skuType = jo.getString("skuType");
            JSONArray skuList = jo.getJSONArray("skuList");

            // Every id shares the same skuType, so one request cannot mix subscriptions and in-app
            // products.
            for (int i = 0; i < skuList.length(); i++) {
                String sku = skuList.getString(i);

                productList.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(sku)
                        .setProductType(skuType)
                        .build());
            }
        } catch (JSONException e) {
            e.printStackTrace();

            GooglePlayBillingResponse.Builder builder = GooglePlayBillingResponse.Response.REQUEST_PARSING_ERROR
                    .getBuilder()
                    .setDetailMessage(e.getMessage())
                    .setResponseData(getSingleMap("skuDetails", new JSONArray()));
            apiCallback(listener, api, builder);
            return;
        }

        if (skuType.isEmpty()) {
            GooglePlayBillingResponse.Builder builder = GooglePlayBillingResponse.Response.REQUEST_PARAMETER_ERROR
                    .getBuilder()
                    .setDetailMessage("skuType is empty.")
                    .setResponseData(getSingleMap("skuDetails", new JSONArray()));
            apiCallback(listener, api, builder);
            return;
        }

        // An empty skuList array parses fine but leaves productList empty, which is rejected here
        // rather than sent as an empty query.
        if (productList.isEmpty()) {
            GooglePlayBillingResponse.Builder builder = GooglePlayBillingResponse.Response.REQUEST_PARAMETER_ERROR
                    .getBuilder()
                    .setDetailMessage("skuList is empty.")
                    .setResponseData(getSingleMap("skuDetails", new JSONArray()));
            apiCallback(listener, api, builder);
            return;
        }

        runAfterStartConnection(new Callback<Boolean>() {
            @Override
            public void invoke(Boolean ready) {
                if (!ready) {
                    GooglePlayBillingResponse.Builder builder = GooglePlayBillingResponse.Response.NOT_INITIALIZED_ERROR
                            .getBuilder()
                            .setResponseData(getSingleMap("skuDetails", new JSONArray()));
                    apiCallback(listener, api, builder);
                    return;
                }

                // Checked inside the deferred callback so it runs against the connected client;
                // when product details are unsupported the caller gets FEATURE_NOT_SUPPORTED_ERROR
                // with an empty list.
                final BillingResult featureBillingResult =
                        billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
                if (featureBillingResult.getResponseCode()
                        != BillingClient.BillingResponseCode.OK) {
                    GooglePlayBillingResponse.Builder builder = GooglePlayBillingResponse.Response.FEATURE_NOT_SUPPORTED_ERROR
                            .getBuilder()
                            .setResponseData(getSingleMap("skuDetails", new JSONArray()));
                    apiCallback(listener, api, builder);
                    return;
                }

                QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

                // The callback does the JSON conversion and reports through apiCallback, so the
                // listener is called on whatever thread the billing client uses for its listeners.
                billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult,
                                                         List<ProductDetails> products) {
                        Log.d(TAG, "[queryProductDetailsAsync::onProductDetailsResponse]"
                                + " result: " + billingResult.getResponseCode()
                                + ", " + billingResult.getDebugMessage()
                                + ", size: " + products.size());

                        // Details are converted even when the result is not OK, so the list may be
                        // empty alongside a MARKET_ERROR; ids the store does not know are simply
                        // absent from the list.
                        JSONArray array = new JSONArray();
                        for (ProductDetails product: products) {
                            array.put(GooglePlayBillingSkuDetails.create(product).encodeToJson());
                        }

                        GooglePlayBillingResponse.Builder responseBuilder;
                        if (billingResult.getResponseCode()
                                == BillingClient.BillingResponseCode.OK) {
                            responseBuilder = GooglePlayBillingResponse.Response.SUCCESS
                                    .getBuilder();
                        } else {
                            responseBuilder = GooglePlayBillingResponse.Response.MARKET_ERROR
                                    .getBuilder()
                                    .setDetailCode(billingResult.getResponseCode())
                                    .setDetailMessage(billingResult.getDebugMessage());
                        }

                        responseBuilder.setResponseData(getSingleMap("skuDetails", array));
                        apiCallback(listener, api, responseBuilder);
                    }
                });
            }
        });
    }

    /**
     * Returns false without a client instead of throwing, and otherwise reflects the client's own
     * connection state.
     */
    public static boolean isBillingClientReady() {
        return getInstance().isBillingClientReadyInternal();
    }

    private boolean isBillingClientReadyInternal() {
        if (billingClient == null) {
            Log.e(TAG, "billingClient is null");
            return false;
        }

        return billingClient.isReady();
    }

    /**
     * Returns nothing and takes no listener: every outcome, from parse errors to the final
     * purchase result, goes to purchaseListener, so createBillingClient or setPurchaseListener
     * must have supplied one. Params carry skuType, sku, playerId, profileId and, for
     * subscriptions, offerToken.
     */
    public static void purchase(Activity activity,
                                String params) {
        getInstance().purchaseInternal(activity, params);
    }

    private void purchaseInternal(final Activity activity, String params) {
        final String api = "GooglePlayBillingProvider.purchase()";

        Log.apiCalled(api, params);

        final String skuType;
        final String playerId;
        final String profileId;
        final String sku;
        final String offerToken;

        try {
            JSONObject jo = new JSONObject(params);
            skuType = jo.getString("skuType");
            sku = jo.getString("sku");
            playerId = jo.getString("playerId");
            profileId = jo.getString("profileId");
            // optString yields an empty string when offerToken is missing, because only
            // subscriptions need it.
            offerToken = jo.optString("offerToken");
        } catch (JSONException e) {
            e.printStackTrace();

            GooglePlayBillingResponse.Builder builder = GooglePlayBillingResponse.Response.REQUEST_PARSING_ERROR
                    .getBuilder()
                    .setDetailMessage(e.getMessage())
                    .setResponseData(getSingleMap("purchases", new JSONArray()));
            apiCallback(purchaseListener, api, builder);
            return;
        }

        // Checks run in a fixed order, so a request with several problems reports only the first:
        // skuType, then subscription support and offer token, then sku, playerId and profileId.
        if (skuType.isEmpty()) {
            GooglePlayBillingResponse.Builder builder = GooglePlayBillingResponse.Response.REQUEST_PARAMETER_ERROR
                    .getBuilder()
                    .setDetailMessage("skuType is empty.")
                    .setResponseData(getSingleMap("purchases", new JSONArray()));
            apiCallback(purchaseListener, api, builder);
            return;
        }

        // With no client yet this check is skipped; the missing client is then reported as
        // NOT_INITIALIZED_ERROR once runAfterStartConnection runs its callback.
        if (skuType.equals("subs")) {
            if (billingClient != null
                    && billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode()
                    != BillingClient.BillingResponseCode.OK) {
                GooglePlayBillingResponse.Builder builder = GooglePlayBillingResponse.Response.FEATURE_NOT_SUPPORTED_ERROR
                        .getBuilder()
                        .setResponseData(getSingleMap("purchases", new JSONArray()));
                apiCallback(purchaseListener, api, builder);
                return;
            }

            // A subscription flow needs the offer token chosen from its product details; it is
            // passed to setOfferToken when the flow is built.
            if (offerToken.isEmpty()) {
                GooglePlayBillingResponse.Builder builder = GooglePlayBillingResponse.Response.REQUEST_PARAMETER_ERROR
                        .getBuilder()
                        .setDetailMessage("offerToken is empty.")
                        .setResponseData(getSingleMap("purchases", new JSONArray()));
                apiCallback(purchaseListener, api, builder);
                return;
            }
        }

        if (sku.isEmpty()) {
            GooglePlayBillingResponse.Builder builder = GooglePlayBillingResponse.Response.REQUEST_PARAMETER_ERROR
                    .getBuilder()
                    .setDetailMessage("sku is empty.")
                    .setResponseData(getSingleMap("purchases", new JSONArray()));
            apiCallback(purchaseListener, api, builder);
            return;
        }

        if (playerId.isEmpty()) {
            GooglePlayBillingResponse.Builder builder = GooglePlayBillingResponse.Response.REQUEST_PARAMETER_ERROR
                    .getBuilder()
                    .setDetailMessage("playerId is empty.")
                    .setResponseData(getSingleMap("purchases", new JSONArray()));
            apiCallback(purchaseListener, api, builder);
            return;
        }

        if (profileId.isEmpty()) {
            GooglePlayBillingResponse.Builder builder = GooglePlayBillingResponse.Response.REQUEST_PARAMETER_ERROR
                    .getBuilder()
                    .setDetailMessage("profileId is empty.")
                    .setResponseData(getSingleMap("purchases", new JSONArray()));
            apiCallback(purchaseListener, api, builder);
            return;
        }

        // The flow needs a ProductDetails object rather than an id, so the product's details are
        // fetched right before launching.
        final QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(sku)
                .setProductType(skuType)
                .build();

        runAfterStartConnection(new Callback<Boolean>() {
            @Override
            public void invoke(Boolean ready) {
                if (!ready) {
                    GooglePlayBillingResponse.Builder builder = GooglePlayBillingResponse.Response.NOT_INITIALIZED_ERROR
                            .getBuilder()
                            .setResponseData(getSingleMap("purchases", new JSONArray()));
                    apiCallback(purchaseListener, api, builder);
                    return;
                }

                // Product details are needed to build the flow itself, so an unsupported device
                // stops here before any lookup.
                final BillingResult featureBillingResult =
                        billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
                if (featureBillingResult.getResponseCode()
                        != BillingClient.BillingResponseCode.OK) {
                    GooglePlayBillingResponse.Builder builder = GooglePlayBillingResponse.Response.FEATURE_NOT_SUPPORTED_ERROR
                            .getBuilder()
                            .setResponseData(getSingleMap("purchases", new JSONArray()));
                    apiCallback(purchaseListener, api, builder);
                    return;
                }

                final ArrayList<QueryProductDetailsParams.Product> skuProductList = new ArrayList<>();
                skuProductList.add(product);
                final QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                        .setProductList(skuProductList)
                        .build();

                // The callback handed to work() is used in two ways: errors are encoded and passed
                // to it directly, while on success it is parked in purchaseCallback for
                // onPurchasesUpdated. The second Callback<String> posts the string it receives to
                // purchaseListener.
                executor.execute(new BillingCallable() {
                    @Override
                    public void work(final Callback<String> callback) {
                        billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
                            @Override
                            public void onProductDetailsResponse(BillingResult billingResult, final List<ProductDetails> products) {
                                Log.d(TAG, "[queryProductDetailsAsync::onProductDetailsResponse]"
                                        + " result: " + billingResult.getResponseCode()
                                        + ", " + billingResult.getDebugMessage()
                                        + ", size: " + products.size());

                                // Errors here are encoded right away instead of going through
                                // apiCallback; the second callback logs and delivers them.
                                if (billingResult.getResponseCode()
                                        != BillingClient.BillingResponseCode.OK) {
                                    String response = GooglePlayBillingResponse.Response.MARKET_ERROR
                                            .getBuilder()
                                            .setDetailCode(billingResult.getResponseCode())
                                            .setDetailMessage(billingResult.getDebugMessage())
                                            .setResponseData(getSingleMap("purchases", new JSONArray()))
                                            .build()
                                            .encodeToJsonString();
                                    callback.invoke(response);
                                    return;
                                }

                                // An OK result with no details means the id is unknown for that
                                // type, so no flow is launched.
                                if (products.isEmpty()) {
                                    String response = GooglePlayBillingResponse.Response.REQUEST_PARAMETER_ERROR
                                            .getBuilder()
                                            .setDetailMessage("sku is invalid. The product is not registered on GooglePlayConsole.")
                                            .setResponseData(getSingleMap("purchases", new JSONArray()))
                                            .build()
                                            .encodeToJsonString();
                                    callback.invoke(response);
                                    return;
                                }

                                // the purchase result arrives through onPurchasesUpdated
                                purchaseCallback = callback;

                                // launchBillingFlow shows UI, so it is posted to the main looper;
                                // the parked callback waits until onPurchasesUpdated fires.
                                new Handler(Looper.getMainLooper())
                                        .post(new Runnable() {
                                            @Override
                                            public void run() {
                                                BillingFlowParams.ProductDetailsParams.Builder productDetailBuilder =
                                                        BillingFlowParams.ProductDetailsParams.newBuilder();
                                                // Only the first detail is used; the query asked for
                                                // exactly one product.
                                                productDetailBuilder.setProductDetails(products.get(0));
                                                if (skuType.equals("subs")) {
                                                    // Offer tokens apply only to subscriptions; in-app
                                                    // products launch without one.
                                                    productDetailBuilder.setOfferToken(offerToken);
                                                }

                                                BillingFlowParams.ProductDetailsParams productDetailParams =
                                                    productDetailBuilder.build();

                                                ArrayList<BillingFlowParams.ProductDetailsParams> paramsList =
                                                        new ArrayList<>();
                                                paramsList.add(productDetailParams);

                                                BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                                                builder.setProductDetailsParamsList(paramsList);
                                                // profileId is passed unchanged, while the flow
                                                // parameters carry only the SHA-256 hex of playerId,
                                                // never its raw value.
                                                builder.setObfuscatedProfileId(profileId);

                                                String digestedPlayerId = digestSha256(playerId);
                                                // If hashing fails the flow still launches, just
                                                // without an account id.
                                                if (digestedPlayerId != null) {
                                                    Log.d(TAG, "digested playerId: " + digestedPlayerId);
                                                    builder.setObfuscatedAccountId(digestedPlayerId);
                                                }

                                                // The returned BillingResult is not checked; the
                                                // outcome of the flow comes back through
                                                // onPurchasesUpdated.
                                                billingClient.launchBillingFlow(activity, builder.build());
                                            }
                                        });
                            }
                        });
                    }
                }, new Callback<String>() {
                    @Override
                    public void invoke(final String response) {
                        // This path delivers on the UI thread and logs itself, unlike the early
                        // validation errors, which apiCallback sends on the caller's thread.
                        new Handler(Looper.getMainLooper())
                                .post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.apiCallback(api, response);
                                        if (purchaseListener != null) {
                                            purchaseListener.onResponse(response);
                                        }
                                    }
                                });
                    }
                });
            }
        });
    }

    /**
     * Runs callback(false) only when no client exists. Otherwise callback(true) runs at once, or,
     * when a fresh connection has to be started, from onBillingSetupFinished; callers then learn
     * of failures from the result codes of their own billing calls.
     */
    private void runAfterStartConnection(final Callback<Boolean> callback) {
        if (billingClient == null) {
            callback.invoke(false);
            return;
        }

        if (!isBillingClientReady()) {
            int connectionState = billingClient.getConnectionState();

            // In these two states no new connection is started, and the caller's work continues
            // right away.
            if (connectionState == BillingClient.ConnectionState.CONNECTING
                    || connectionState == BillingClient.ConnectionState.CLOSED) {
                Log.w(TAG, "Reconnecting connectionState: " + connectionState
                        + ". potentially transient state.");
            } else {
                Log.d(TAG, "Reconnect billingClient.");

                // The only remaining state is DISCONNECTED, so a new connection is requested and
                // the caller's work waits until setup finishes.
                billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingServiceDisconnected() {
                        Log.d(TAG, "[startConnection::onBillingServiceDisconnected]");
                    }

                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        Log.d(TAG, "[startConnection::onBillingSetupFinished]"
                                + " result: " + billingResult.getResponseCode()
                                + ", " + billingResult.getDebugMessage());
                        callback.invoke(true);
                    }
                });

                // Returning here keeps the callback from running twice: it runs from
                // onBillingSetupFinished instead of from the line below.
                return;
            }
        }

        callback.invoke(true);
    }

    /**
     * Package-private way to replace the listener that receives purchase() results, since
     * createBillingClient sets it only when it first builds the client.
     */
    static void setPurchaseListener(ResponseListener listener) {
        getInstance().setPurchaseListenerInternal(listener);
    }

    private void setPurchaseListenerInternal(ResponseListener listener) {
        purchaseListener = listener;
    }

    /**
     * Asks Play to show transactional in-app messages, such as payment-issue prompts, over the
     * given activity; the listener gets SUCCESS with the message response code and, when there is
     * one, a purchase token.
     */
    public static void showInAppMessage(final Activity activity,
                                        final ResponseListener listener) {
        getInstance().showInAppMessageInternal(activity, listener);
    }

    private void showInAppMessageInternal(final Activity activity,
                                          final ResponseListener listener) {
        final String api = "GooglePlayBillingProvider.showInAppMessage()";

        // Unlike the other APIs this one logs no apiCalled entry and sends its parameter error
        // without a detail message or data.
        if (activity == null) {
            GooglePlayBillingResponse.Builder builder = GooglePlayBillingResponse.Response.REQUEST_PARAMETER_ERROR
                    .getBuilder();
            apiCallback(listener, api, builder);
            return;
        }

        runAfterStartConnection(new Callback<Boolean>() {
            @Override
            public void invoke(Boolean ready) {
                if (!ready) {
                    GooglePlayBillingResponse.Builder builder = GooglePlayBillingResponse.Response.NOT_INITIALIZED_ERROR
                            .getBuilder();
                    apiCallback(listener, api, builder);
                    return;
                }

                InAppMessageParams params = InAppMessageParams.newBuilder()
                        .addInAppMessageCategoryToShow(InAppMessageParams.InAppMessageCategoryId.TRANSACTIONAL)
                        .build();

                billingClient.showInAppMessages(activity, params, new InAppMessageResponseListener() {
                    @Override
                    public void onInAppMessageResponse(InAppMessageResult inAppMessageResult) {
                        HashMap<String, Object> data = new HashMap<>();
                        data.put("inAppMessageResponseCode", inAppMessageResult.getResponseCode());

                        // The token is added only when the result names a purchase, so callers
                        // must treat inAppMessagePurchaseToken as optional.
                        if (!TextUtils.isEmpty(inAppMessageResult.getPurchaseToken())) {
                            data.put("inAppMessagePurchaseToken", inAppMessageResult.getPurchaseToken());
                        }

                        // SUCCESS only means the request completed; whether a message was shown or
                        // acted on is in inAppMessageResponseCode.
                        GooglePlayBillingResponse.Builder builder = GooglePlayBillingResponse.Response.SUCCESS
                                .getBuilder()
                                .setResponseData(data);
                        apiCallback(listener, api, builder);
                    }
                });
            }
        });
    }

    /**
     * Connects a client that createBillingClient already built and reports the setup result; it
     * never creates a client.
     */
    public static void startConnection(ResponseListener listener) {
        getInstance().startConnectionInternal(listener);
    }

    private void startConnectionInternal(final ResponseListener listener) {
        final String api = "GooglePlayBillingProvider.startConnection()";
        Log.apiCalled(api);

        // NOT_CREATED_ERROR tells the caller to call createBillingClient first.
        if (null == billingClient) {
            GooglePlayBillingResponse.Builder builder = GooglePlayBillingResponse.Response.NOT_CREATED_ERROR
                    .getBuilder();
            apiCallback(listener, api, builder);
            return;
        }

        // A connected client is reported as ALREADY_INITIALIZED_ERROR rather than SUCCESS, and no
        // reconnection happens.
        if (billingClient.isReady()) {
            GooglePlayBillingResponse.Builder builder = GooglePlayBillingResponse.Response.ALREADY_INITIALIZED_ERROR
                    .getBuilder();
            apiCallback(listener, api, builder);
            return;
        }

        // The listener is answered from onBillingSetupFinished; a later disconnect is only logged,
        // and the next call going through runAfterStartConnection reconnects.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "[startConnection::onBillingServiceDisconnected]");
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "[startConnection::onBillingSetupFinished]"
                        + " result: " + billingResult.getResponseCode()
                        + ", " + billingResult.getDebugMessage());

                GooglePlayBillingResponse.Builder builder;
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    builder = GooglePlayBillingResponse.Response.SUCCESS
                            .getBuilder();
                } else {
                    builder = GooglePlayBillingResponse.Response.MARKET_ERROR
                            .getBuilder()
                            .setDetailCode(billingResult.getResponseCode())
                            .setDetailMessage(billingResult.getDebugMessage());
                }
                apiCallback(listener, api, builder);
            }
        });
    }

    // =====================================================================================
    // IMPLEMENTED INTERFACE
    // =====================================================================================

    @Override
    public void onPurchasesUpdated(BillingResult billingResult,
                                   List<Purchase> purchases) {
        // purchases may be null, so it is guarded both in this log line and when building the
        // array.
        Log.d(TAG, "[onPurchasesUpdated]"
                + " result: " + billingResult.getResponseCode()
                + ", " + billingResult.getDebugMessage()
                + ", size: " + (purchases != null ? purchases.size() : ""));

        JSONArray array = new JSONArray();
        if (purchases != null) {
            for (Purchase purchase: purchases) {
                array.put(new GooglePlayBillingPurchase(purchase).encodeToJson());
            }
        }

        GooglePlayBillingResponse.Builder builder;
        // USER_CANCELED gets its own response so callers can tell a dismissed flow from a store
        // failure; every other non-OK code becomes MARKET_ERROR carrying the code and message.
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                builder = GooglePlayBillingResponse.Response.SUCCESS.getBuilder();
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                builder = GooglePlayBillingResponse.Response.USER_CANCELED.getBuilder();
                break;
            default:
                builder = GooglePlayBillingResponse.Response.MARKET_ERROR
                        .getBuilder()
                        .setDetailCode(billingResult.getResponseCode())
                        .setDetailMessage(billingResult.getDebugMessage());
                break;
        }

        // The purchases array is always sent under purchases, and it is empty when the client gave
        // none.
        String response = builder
                .setResponseData(getSingleMap("purchases", array))
                .build()
                .encodeToJsonString();
        // Copied to a local so the null check and the call see the same reference even if
        // purchaseInternal replaces the field meanwhile; with no callback parked the encoded
        // result goes nowhere.
        Callback<String> purchaseCallback = this.purchaseCallback;
        if (purchaseCallback != null) {
            purchaseCallback.invoke(response);
        }
    }
}
