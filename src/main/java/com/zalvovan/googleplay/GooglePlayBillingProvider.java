package com.zalvovan.googleplay;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.billingclient.api.a;
import com.android.billingclient.api.b_2;
import com.android.billingclient.api.e_2;
import com.android.billingclient.api.g;
import com.android.billingclient.api.h;
import com.android.billingclient.api.i;
import com.android.billingclient.api.j;
import com.android.billingclient.api.k;
import com.android.billingclient.api.l;
import com.android.billingclient.api.m;
import com.android.billingclient.api.n;
import com.android.billingclient.api.o;
import com.android.billingclient.api.p;
import com.android.billingclient.api.q;
import com.android.billingclient.api.r;
import com.android.billingclient.api.s;
import com.android.billingclient.api.t;
import com.android.billingclient.api.u;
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
 * Singleton whose static entry points take JSON parameter strings and answer through
 * ResponseListener with a JSON-encoded GooglePlayBillingResponse. onPurchasesUpdated forwards
 * purchase results to the pending purchase callback.
 */
public class GooglePlayBillingProvider implements s {

    private static final String VERSION = "5.0.4.1";
    private static final String TAG = "PlayBillingProvider";

    final GooglePlayBillingExecutor executor = new GooglePlayBillingExecutor();
    Callback<String> purchaseCallback = null;
    ResponseListener purchaseListener = null;
    e_2 billingClient = null;

    /**
     * Holder idiom: the JVM creates the single instance during class initialization, on the first
     * getInstance call, and runs that only once.
     */
    private static class GooglePlayBillingProviderHolder {
        private static final GooglePlayBillingProvider instance = new GooglePlayBillingProvider();
    }

    private GooglePlayBillingProvider() {
        android.util.Log.d(TAG, "[GooglePlayBillingProvider] version: " + VERSION);
    }

    /**
     * Encodes the response once and logs it even without a listener; a null listener drops the
     * response.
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

    public static void consume(final String params,
                               final ResponseListener listener) {
        getInstance().consumeInternal(params, listener);
    }

    /**
     * purchaseToken is echoed back in the response data. The acknowledge path passes an empty
     * string, since its callback carries no token.
     */
    private void consumeCompleted(ResponseListener listener,
                                  String api,
                                  i billingResult,
                                  final Object purchaseToken) {
        GooglePlayBillingResponse.Builder responseBuilder;
        // response code 0: OK
        if (billingResult.b() == 0) {
            responseBuilder = GooglePlayBillingResponse.Response.SUCCESS.getBuilder();
        } else {
            responseBuilder = GooglePlayBillingResponse.Response.MARKET_ERROR
                    .getBuilder()
                    .setDetailCode(billingResult.b())
                    .setDetailMessage(billingResult.a());
        }
        responseBuilder.setResponseData(getSingleMap("purchaseToken", purchaseToken));
        apiCallback(listener, api, responseBuilder);
    }

    private void consumeInternal(final String params,
                                 final ResponseListener listener) {
        final String api = "GooglePlayBillingProvider.consume()";

        Log.apiCalled(api, params);

        final String fSkuType;
        final String fPurchaseToken;
        try {
            // getString throws JSONException when a key is missing. A missing skuType or
            // purchaseToken therefore ends in REQUEST_PARSING_ERROR, not in the empty-value checks
            // below.
            fSkuType = new JSONObject(params).getString("skuType");
            fPurchaseToken = new JSONObject(params).getString("purchaseToken");
        } catch (JSONException e) {
            e.printStackTrace();

            GooglePlayBillingResponse.Builder builder = GooglePlayBillingResponse.Response.REQUEST_PARSING_ERROR
                    .getBuilder()
                    .setDetailMessage(e.getMessage())
                    .setResponseData(getSingleMap("purchaseToken", ""));
            apiCallback(listener, api, builder);
            return;
        }

        // Empty values pass parsing and are rejected here. Every error response still carries a
        // purchaseToken key, empty, so callers can read it unconditionally.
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

        runAfterStartConnection(new Callback<Boolean>() {
            @Override
            public void invoke(Boolean ready) {
                // False here means no client was created; the token from params is echoed back.
                if (!ready) {
                    GooglePlayBillingResponse.Builder builder = GooglePlayBillingResponse.Response.NOT_INITIALIZED_ERROR
                            .getBuilder()
                            .setResponseData(getSingleMap("purchaseToken", fPurchaseToken));
                    apiCallback(listener, api, builder);
                    return;
                }

                // subscriptions are acknowledged, other products are consumed
                if (fSkuType.equals("subs")) {
                    a.a_2 acknowledgePurchaseParamsBuilder =
                            a.b();
                    acknowledgePurchaseParamsBuilder.b(fPurchaseToken);
                    a acknowledgePurchaseParams =
                            acknowledgePurchaseParamsBuilder.a();
                    billingClient.a(acknowledgePurchaseParams, new b_2() {
                        @Override
                        public void onAcknowledgePurchaseResponse(i billingResult) {
                            Log.d(TAG, "[acknowledgePurchase::onAcknowledgePurchaseResponse]"
                                    + " result: " + billingResult.b()
                                    + ", " + billingResult.a());
                            consumeCompleted(listener, api, billingResult, "");
                        }
                    });
                }
                else {
                    j.a consumeBuilder = j.b();
                    consumeBuilder.b(fPurchaseToken);
                    j params = consumeBuilder.a();
                    billingClient.b(params, new k() {
                        @Override
                        public void onConsumeResponse(i billingResult, String inAppToken) {
                            Log.d(TAG, "[consumeAsync::onConsumeResponse]"
                                    + " result: " + billingResult.b()
                                    + ", " + billingResult.a()
                                    + ", purchaseToken: " + inAppToken);
                            consumeCompleted(listener, api, billingResult, inAppToken);
                        }
                    });
                }
            }
        });
    }

    public static void createBillingClient(Activity activity,
                                           final ResponseListener listener) {
        getInstance().createBillingClientInternal(activity, listener);
    }

    private void createBillingClientInternal(Activity activity,
                                             final ResponseListener listener) {
        final String api = "GooglePlayBillingProvider.createBillingClient()";

        Log.apiCalled(api);

        // A null activity only logs; no client is built and no response is sent.
        if (null != activity) {
            // read the log flag from shared preferences
            SharedPreferences sharedPreferences = activity.getSharedPreferences("cpp_native_shared", Context.MODE_PRIVATE);
            if (null != sharedPreferences) {
                // Any value other than "true", ignoring case, turns logging off; a missing key
                // does too.
                String useLog = sharedPreferences.getString("UseLog", "false");
                Log.useLog = useLog.equalsIgnoreCase("true");
            }

            // Only the first call with an activity builds the client and stores the listener.
            // Later calls keep both unchanged but still refresh the log flag.
            if (null == billingClient) {
                // This listener receives every purchase response, including validation errors from
                // purchase(). The listener argument is never called from here.
                purchaseListener = listener;

                e_2.a builder = e_2.g(activity);
                builder.c(this);
                builder.b();
                billingClient = builder.a();
            }
        } else {
            Log.d(TAG, "Activity is NULL.");
        }

        Log.apiReturn(api);
    }

    /**
     * Returns the SHA-256 of the UTF-8 bytes as lowercase hex. Returns null when the input is null
     * or empty or hashing throws, so callers must handle null.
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
                // Adding 0x100 forces three hex digits, so substring(1) keeps exactly two, with a
                // leading zero where needed. Byte 0x0A gives 266, "10a", then "0a"; byte -1 gives
                // 511, "1ff", then "ff". The 32-byte digest thus becomes 64 lowercase hex
                // characters.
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
            skuType = new JSONObject(params).getString("skuType");
        } catch (JSONException e) {
            GooglePlayBillingResponse.Builder builder = GooglePlayBillingResponse.Response.REQUEST_PARSING_ERROR
                    .getBuilder()
                    .setDetailMessage(e.getMessage())
                    .setResponseData(getSingleMap("purchases", new JSONArray()));
            apiCallback(listener, api, builder);
            return;
        }

        if (skuType.isEmpty()) {
            GooglePlayBillingResponse.Builder builder = GooglePlayBillingResponse.Response.REQUEST_PARAMETER_ERROR
                    .getBuilder()
                    .setDetailMessage("skuType is empty.")
                    .setResponseData(getSingleMap("purchases", new JSONArray()));
            apiCallback(listener, api, builder);
            return;
        }

        u.a builder = u.a();
        builder.b(skuType);
        final u queryPurchasesParams = builder.a();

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

                billingClient.i(queryPurchasesParams, new r() {
                    @Override
                    public void onQueryPurchasesResponse(i billingResult,
                                                         List<q> queryPurchases) {

                        Log.d(TAG, "[queryPurchasesAsync::onQueryPurchasesResponse]"
                                + " result: " + billingResult.b()
                                + ", " + billingResult.a()
                                + ", size: " + queryPurchases.size());

                        // Purchases are collected even when the result code is non-zero, so an
                        // error response may still carry entries.
                        JSONArray purchases = new JSONArray();
                        for (q purchase: queryPurchases) {
                            purchases.put((new GooglePlayBillingPurchase(purchase)).encodeToJson());
                        }

                        GooglePlayBillingResponse.Builder responseBuilder;
                        if (billingResult.b()
                                == 0) {
                            responseBuilder = GooglePlayBillingResponse.Response.SUCCESS
                                    .getBuilder();
                        } else {
                            responseBuilder = GooglePlayBillingResponse.Response.MARKET_ERROR
                                    .getBuilder()
                                    .setDetailCode(billingResult.b())
                                    .setDetailMessage(billingResult.a());
                        }

                        responseBuilder.setResponseData(getSingleMap("purchases", purchases));
                        apiCallback(listener, api, responseBuilder);
                    }
                });
            }
        });
    }

    /**
     * A new mutable map per call, so responses never share data.
     */
    final HashMap<String, Object> getSingleMap(String key, Object value) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put(key, value);
        return map;
    }

    public static void getSkuList(String skuTypeSkuList,
                                  final ResponseListener listener) {
        getInstance().getSkuListInternal(skuTypeSkuList, listener);
    }

    private void getSkuListInternal(String params,
                                    final ResponseListener listener) {
        final String api = "GooglePlayBillingProvider.getSkuList()";
        Log.apiCalled(api, params);

        // Every SKU in the list gets the same skuType; mixed types need separate calls.
        final ArrayList<t.b_2> productList = new ArrayList<>();
        final String skuType;

        try {
            JSONObject jo = new JSONObject(params);
            skuType = jo.getString("skuType");
            // A missing or non-array skuList throws and is reported as REQUEST_PARSING_ERROR. An
            // empty array passes parsing and is rejected below.
            JSONArray skuList = jo.getJSONArray("skuList");

            for (int i = 0; i < skuList.length(); i++) {
                String sku = skuList.getString(i);

                t.b_2.a productBuilder = t.b_2.a();
                productBuilder.b(sku);
                productBuilder.c(skuType);
                productList.add(productBuilder.a());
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

        // Checked after skuType, so an empty list with an empty skuType reports the skuType error.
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

                // "fff": product details feature
                final i featureBillingResult =
                        billingClient.d("fff");
                // Any non-zero result ends the request before querying. The detail code is not
                // forwarded, unlike MARKET_ERROR responses.
                if (featureBillingResult.b()
                        != 0) {
                    GooglePlayBillingResponse.Builder builder = GooglePlayBillingResponse.Response.FEATURE_NOT_SUPPORTED_ERROR
                            .getBuilder()
                            .setResponseData(getSingleMap("skuDetails", new JSONArray()));
                    apiCallback(listener, api, builder);
                    return;
                }

                t.a builder = t.a();
                builder.b(productList);
                t params = builder.a();

                billingClient.h(params, new p() {
                    @Override
                    public void onProductDetailsResponse(i billingResult,
                                                         List<o> products) {
                        Log.d(TAG, "[queryProductDetailsAsync::onProductDetailsResponse]"
                                + " result: " + billingResult.b()
                                + ", " + billingResult.a()
                                + ", size: " + products.size());

                        JSONArray array = new JSONArray();
                        for (o product: products) {
                            array.put(GooglePlayBillingSkuDetails.create(product).encodeToJson());
                        }

                        GooglePlayBillingResponse.Builder responseBuilder;
                        if (billingResult.b()
                                == 0) {
                            responseBuilder = GooglePlayBillingResponse.Response.SUCCESS
                                    .getBuilder();
                        } else {
                            responseBuilder = GooglePlayBillingResponse.Response.MARKET_ERROR
                                    .getBuilder()
                                    .setDetailCode(billingResult.b())
                                    .setDetailMessage(billingResult.a());
                        }

                        responseBuilder.setResponseData(getSingleMap("skuDetails", array));
                        apiCallback(listener, api, responseBuilder);
                    }
                });
            }
        });
    }

    public static boolean isBillingClientReady() {
        return getInstance().isBillingClientReadyInternal();
    }

    private boolean isBillingClientReadyInternal() {
        // Returns false without a client rather than throwing, so callers may check before
        // createBillingClient.
        if (billingClient == null) {
            Log.e(TAG, "billingClient is null");
            return false;
        }

        return billingClient.e();
    }

    public static void purchase(Activity activity,
                                String params) {
        getInstance().purchaseInternal(activity, params);
    }

    /**
     * Unlike the other entry points, there is no listener argument; every outcome, errors
     * included, goes to purchaseListener. Checks run in the order skuType, subscription support,
     * offerToken, sku, playerId, profileId, and only the first failure is answered.
     */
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
            // optString yields an empty string when offerToken is missing, so only subscriptions,
            // checked below, require it.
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

        if (skuType.isEmpty()) {
            GooglePlayBillingResponse.Builder builder = GooglePlayBillingResponse.Response.REQUEST_PARAMETER_ERROR
                    .getBuilder()
                    .setDetailMessage("skuType is empty.")
                    .setResponseData(getSingleMap("purchases", new JSONArray()));
            apiCallback(purchaseListener, api, builder);
            return;
        }

        // The subscription feature check is skipped when no client exists. That case is answered
        // as NOT_INITIALIZED_ERROR after the remaining checks pass.
        if (skuType.equals("subs")) {
            if (billingClient != null
                    && billingClient.d("subscriptions").b()
                    != 0) {
                GooglePlayBillingResponse.Builder builder = GooglePlayBillingResponse.Response.FEATURE_NOT_SUPPORTED_ERROR
                        .getBuilder()
                        .setResponseData(getSingleMap("purchases", new JSONArray()));
                apiCallback(purchaseListener, api, builder);
                return;
            }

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

        t.b_2.a productBuilder = t.b_2.a();
        productBuilder.b(sku);
        productBuilder.c(skuType);
        final t.b_2 product = productBuilder.a();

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

                final i featureBillingResult =
                        billingClient.d("fff");
                if (featureBillingResult.b()
                        != 0) {
                    GooglePlayBillingResponse.Builder builder = GooglePlayBillingResponse.Response.FEATURE_NOT_SUPPORTED_ERROR
                            .getBuilder()
                            .setResponseData(getSingleMap("purchases", new JSONArray()));
                    apiCallback(purchaseListener, api, builder);
                    return;
                }

                final ArrayList<t.b_2> skuProductList = new ArrayList<>();
                skuProductList.add(product);
                t.a paramsBuilder = t.a();
                paramsBuilder.b(skuProductList);
                final t params = paramsBuilder.a();

                // Errors from the details query and the later purchase result both go to the
                // callback handed to work(). The second Callback below forwards the final string
                // to purchaseListener.
                executor.execute(new BillingCallable() {
                    @Override
                    public void work(final Callback<String> callback) {
                        billingClient.h(params, new p() {
                            @Override
                            public void onProductDetailsResponse(i billingResult, final List<o> products) {
                                Log.d(TAG, "[queryProductDetailsAsync::onProductDetailsResponse]"
                                        + " result: " + billingResult.b()
                                        + ", " + billingResult.a()
                                        + ", size: " + products.size());

                                if (billingResult.b()
                                        != 0) {
                                    String response = GooglePlayBillingResponse.Response.MARKET_ERROR
                                            .getBuilder()
                                            .setDetailCode(billingResult.b())
                                            .setDetailMessage(billingResult.a())
                                            .setResponseData(getSingleMap("purchases", new JSONArray()))
                                            .build()
                                            .encodeToJsonString();
                                    callback.invoke(response);
                                    return;
                                }

                                // An OK result with no products means the SKU is not registered.
                                // No purchase flow starts, and purchaseCallback keeps its previous
                                // value.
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

                                // Posted to the main looper so that the launch call runs on the
                                // main thread rather than on the thread delivering the product
                                // details.
                                new Handler(Looper.getMainLooper())
                                        .post(new Runnable() {
                                            @Override
                                            public void run() {
                                                h.b_2.a productDetailBuilder =
                                                        h.b_2.a();
                                                // Only the first returned product is used; the query
                                                // held a single product.
                                                productDetailBuilder.c(products.get(0));
                                                // The offer token is attached only for
                                                // subscriptions. For other types, an offerToken in
                                                // params is ignored.
                                                if (skuType.equals("subs")) {
                                                    productDetailBuilder.b(offerToken);
                                                }

                                                h.b_2 productDetailParams =
                                                    productDetailBuilder.a();

                                                ArrayList<h.b_2> paramsList =
                                                        new ArrayList<>();
                                                paramsList.add(productDetailParams);

                                                h.a builder = h.a();
                                                builder.d(paramsList);
                                                builder.c(profileId);

                                                // playerId is sent as its SHA-256 hex, never in
                                                // plain text. If digesting yields null, the value is
                                                // left unset and the launch still proceeds.
                                                String digestedPlayerId = digestSha256(playerId);
                                                if (digestedPlayerId != null) {
                                                    Log.d(TAG, "digested playerId: " + digestedPlayerId);
                                                    builder.b(digestedPlayerId);
                                                }

                                                billingClient.f(activity, builder.a());
                                            }
                                        });
                            }
                        });
                    }
                }, new Callback<String>() {
                    @Override
                    public void invoke(final String response) {
                        // The final response always reaches purchaseListener on the main thread.
                        // The field is read at that moment, so a listener replaced in between gets
                        // it.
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
     * Calls back with false only when no client was created. It calls back with true at once when
     * the client is ready. Otherwise it calls back after a reconnect attempt.
     */
    private void runAfterStartConnection(final Callback<Boolean> callback) {
        if (billingClient == null) {
            // Runs synchronously, so the request's error response is sent before this method
            // returns.
            callback.invoke(false);
            return;
        }

        if (!isBillingClientReady()) {
            int connectionState = billingClient.c();

            // 1: connecting, 3: closed
            if (connectionState == 1
                    || connectionState == 3) {
                Log.w(TAG, "Reconnecting connectionState: " + connectionState
                        + ". potentially transient state.");
            } else {
                Log.d(TAG, "Reconnect billingClient.");

                // The callback gets true once setup finishes, whatever the result code; that code
                // is only logged. A disconnect only logs and never reaches the caller.
                billingClient.k(new g() {
                    @Override
                    public void onBillingServiceDisconnected() {
                        Log.d(TAG, "[startConnection::onBillingServiceDisconnected]");
                    }

                    @Override
                    public void onBillingSetupFinished(i billingResult) {
                        Log.d(TAG, "[startConnection::onBillingSetupFinished]"
                                + " result: " + billingResult.b()
                                + ", " + billingResult.a());
                        callback.invoke(true);
                    }
                });

                return;
            }
        }

        callback.invoke(true);
    }

    static void setPurchaseListener(ResponseListener listener) {
        getInstance().setPurchaseListenerInternal(listener);
    }

    private void setPurchaseListenerInternal(ResponseListener listener) {
        purchaseListener = listener;
    }

    public static void showInAppMessage(final Activity activity,
                                        final ResponseListener listener) {
        getInstance().showInAppMessageInternal(activity, listener);
    }

    private void showInAppMessageInternal(final Activity activity,
                                          final ResponseListener listener) {
        final String api = "GooglePlayBillingProvider.showInAppMessage()";

        // A null activity is rejected before connecting, with no detail message.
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

                l.a builder = l.a();
                builder.a(2);
                l params = builder.b();

                billingClient.j(activity, params, new m() {
                    @Override
                    public void onInAppMessageResponse(n inAppMessageResult) {
                        HashMap<String, Object> data = new HashMap<>();
                        // Always reported as SUCCESS; the in-app message result code is passed
                        // through in the data instead.
                        data.put("inAppMessageResponseCode", inAppMessageResult.b());

                        // The purchase token is added only when non-empty, so that key may be
                        // absent from the data.
                        if (!TextUtils.isEmpty(inAppMessageResult.a())) {
                            data.put("inAppMessagePurchaseToken", inAppMessageResult.a());
                        }

                        GooglePlayBillingResponse.Builder builder = GooglePlayBillingResponse.Response.SUCCESS
                                .getBuilder()
                                .setResponseData(data);
                        apiCallback(listener, api, builder);
                    }
                });
            }
        });
    }

    public static void startConnection(ResponseListener listener) {
        getInstance().startConnectionInternal(listener);
    }

    private void startConnectionInternal(final ResponseListener listener) {
        final String api = "GooglePlayBillingProvider.startConnection()";
        Log.apiCalled(api);

        // Requires createBillingClient to have run with a non-null activity first.
        if (null == billingClient) {
            GooglePlayBillingResponse.Builder builder = GooglePlayBillingResponse.Response.NOT_CREATED_ERROR
                    .getBuilder();
            apiCallback(listener, api, builder);
            return;
        }

        // Calling again while ready answers ALREADY_INITIALIZED_ERROR instead of reconnecting.
        if (billingClient.e()) {
            GooglePlayBillingResponse.Builder builder = GooglePlayBillingResponse.Response.ALREADY_INITIALIZED_ERROR
                    .getBuilder();
            apiCallback(listener, api, builder);
            return;
        }

        // The listener is answered once, when setup finishes. A later disconnect is only logged.
        billingClient.k(new g() {
            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "[startConnection::onBillingServiceDisconnected]");
            }

            @Override
            public void onBillingSetupFinished(i billingResult) {
                Log.d(TAG, "[startConnection::onBillingSetupFinished]"
                        + " result: " + billingResult.b()
                        + ", " + billingResult.a());

                GooglePlayBillingResponse.Builder builder;
                if (billingResult.b() == 0) {
                    builder = GooglePlayBillingResponse.Response.SUCCESS
                            .getBuilder();
                } else {
                    builder = GooglePlayBillingResponse.Response.MARKET_ERROR
                            .getBuilder()
                            .setDetailCode(billingResult.b())
                            .setDetailMessage(billingResult.a());
                }
                apiCallback(listener, api, builder);
            }
        });
    }

    // =====================================================================================
    // IMPLEMENTED INTERFACE
    // =====================================================================================

    @Override
    public void onPurchasesUpdated(i billingResult,
                                   List<q> purchases) {
        Log.d(TAG, "[onPurchasesUpdated]"
                + " result: " + billingResult.b()
                + ", " + billingResult.a()
                + ", size: " + (purchases != null ? (Object) purchases.size() : ""));

        JSONArray array = new JSONArray();
        if (purchases != null) {
            for (q purchase: purchases) {
                array.put((new GooglePlayBillingPurchase(purchase)).encodeToJson());
            }
        }

        GooglePlayBillingResponse.Builder builder;
        // response codes 0: OK, 1: user canceled
        switch (billingResult.b()) {
            case 0:
                builder = GooglePlayBillingResponse.Response.SUCCESS.getBuilder();
                break;
            case 1:
                builder = GooglePlayBillingResponse.Response.USER_CANCELED.getBuilder();
                break;
            // Any other code is reported as MARKET_ERROR, carrying the original code and message.
            default:
                builder = GooglePlayBillingResponse.Response.MARKET_ERROR
                        .getBuilder()
                        .setDetailCode(billingResult.b())
                        .setDetailMessage(billingResult.a());
                break;
        }

        String response = builder
                .setResponseData(getSingleMap("purchases", array))
                .build()
                .encodeToJsonString();
        // Copied into a local so that a concurrent write to the field between the null check and
        // the call cannot swap or clear the callback being invoked.
        Callback<String> purchaseCallback = this.purchaseCallback;
        // No response is sent when no purchase flow has stored a callback yet. purchaseCallback is
        // set only after a product details query returns an OK result with at least one product.
        if (purchaseCallback != null) {
            purchaseCallback.invoke(response);
        }
    }
}
