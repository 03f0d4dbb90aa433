/*
 * Tests the billing provider's static API. Each call answers one JSON string through its
 * ResponseListener, while purchase answers come later through the listener given to
 * createBillingClient. The provider is a singleton whose billingClient field the tests set
 * directly: setUp clears it, and connect() first creates the real client, then swaps in a
 * PlayStoreBillingClient whose products, purchases and acknowledged collections the tests fill.
 * Every call except purchase needs a connected client, so connect() comes first.
 */
package com.zalvovan.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.Purchase;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingProviderTest {

    private Activity activity;
    private GooglePlayBillingProvider provider;
    private PlayStoreBillingClient store;
    private final List<String> purchaseAnswers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The provider is a process-wide singleton: each test starts from a fresh process's state.
        Method getInstance = GooglePlayBillingProvider.class.getDeclaredMethod("getInstance");
        getInstance.setAccessible(true);
        // getInstance is private, so reflection reaches the one shared provider.
        provider = (GooglePlayBillingProvider) getInstance.invoke(null);
        // Clearing the client makes each test start unconnected: isBillingClientReady answers
        // false and startConnection answers 4.
        provider.billingClient = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static JSONObject call(java.util.function.Consumer<ResponseListener> api) throws Exception {
        final List<String> answers = new ArrayList<>();
        // The answer is counted right after the call returns, with no looper idling, so these
        // calls must answer before they return.
        api.accept(answers::add);
        assertEquals(1, answers.size());
        return new JSONObject(answers.get(0));
    }

    private void connect() throws Exception {
        // The purchase listener collects every purchase answer for the rest of the test.
        GooglePlayBillingProvider.createBillingClient(activity, purchaseAnswers::add);
        // The real client finds no Play Store here: the test's store takes its place.
        assertFalse(provider.billingClient.isReady());
        store = new PlayStoreBillingClient(provider);
        provider.billingClient = store;
        // Once the test's client is in place, startConnection answers 0.
        assertEquals(0, call(GooglePlayBillingProvider::startConnection).getInt("resultCode"));
    }

    private JSONObject purchase(String params) throws Exception {
        // Purchase answers come later, on the main looper; the count before the call marks which
        // answer is new.
        int before = purchaseAnswers.size();
        GooglePlayBillingProvider.purchase(activity, params);
        // Polls up to 200 times, every 10 ms, idling the main looper so queued answers get
        // delivered.
        for (int i = 0; i < 200 && purchaseAnswers.size() == before; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one new answer per purchase, so a missing or doubled answer fails here.
        assertEquals(before + 1, purchaseAnswers.size());
        return new JSONObject(purchaseAnswers.get(before));
    }

    private static Purchase heldPurchase(String sku, String token) throws Exception {
        // Built from purchase JSON with an empty signature; purchaseState 0 is what the provider's
        // answers report back.
        return new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token
                + "\",\"purchaseState\":0,\"purchaseTime\":1700000000000}", "");
    }

    /**
     * The product's formattedPrice and priceAmountMicros come back as price and priceAmountMicros.
     */
    private static final String GEM = "{\"productId\":\"gem_100\",\"type\":\"inapp\",\"title\":\"100 gems\",\"description\":\"A pile\","
            + "\"oneTimePurchaseOfferDetails\":{\"formattedPrice\":\"$0.99\",\"priceAmountMicros\":990000,\"priceCurrencyCode\":\"USD\"}}";

    @Test
    public void clientIsCreatedAndConnectedOnce() throws Exception {
        assertFalse(GooglePlayBillingProvider.isBillingClientReady());
        // 4 before any client exists; after connecting, a second start answers 6 instead of
        // connecting again.
        assertEquals(4, call(GooglePlayBillingProvider::startConnection).getInt("resultCode"));

        connect();

        assertTrue(GooglePlayBillingProvider.isBillingClientReady());
        assertEquals(6, call(GooglePlayBillingProvider::startConnection).getInt("resultCode"));
    }

    @Test
    public void skuListAnswersTheStoresProducts() throws Exception {
        connect();
        String params = "{\"skuType\":\"inapp\",\"skuList\":[\"gem_100\"]}";
        // An unknown product is not an error: resultCode 0 with an empty skuDetails array.
        JSONObject none = call(l -> GooglePlayBillingProvider.getSkuList(params, l));
        assertEquals(0, none.getInt("resultCode"));
        assertEquals(0, none.getJSONArray("skuDetails").length());

        store.products.add(PlayStoreBillingClient.product(GEM));

        JSONObject gem = call(l -> GooglePlayBillingProvider.getSkuList(params, l)).getJSONArray("skuDetails").getJSONObject(0);
        // productId comes back under the key sku.
        assertEquals("gem_100", gem.getString("sku"));
        assertEquals("$0.99", gem.getString("price"));
        assertEquals(990000, gem.getLong("priceAmountMicros"));

        // A subscription with two phases: a free week billed once, then monthly with no
        // billingCycleCount.
        store.products.set(0, PlayStoreBillingClient.product(
                "{\"productId\":\"vip\",\"type\":\"subs\",\"title\":\"VIP\",\"description\":\"Monthly\",\"subscriptionOfferDetails\":["
                + "{\"basePlanId\":\"monthly\",\"offerIdToken\":\"offer-token\",\"offerTags\":[\"intro\"],\"pricingPhases\":["
                + "{\"formattedPrice\":\"Free\",\"priceAmountMicros\":0,\"priceCurrencyCode\":\"USD\",\"billingPeriod\":\"P1W\",\"recurrenceMode\":2,\"billingCycleCount\":1},"
                + "{\"formattedPrice\":\"$4.99\",\"priceAmountMicros\":4990000,\"priceCurrencyCode\":\"USD\",\"billingPeriod\":\"P1M\",\"recurrenceMode\":1}]}]}"));
        JSONObject vip = call(l -> GooglePlayBillingProvider.getSkuList("{\"skuType\":\"subs\",\"skuList\":[\"vip\"]}", l))
                .getJSONArray("skuDetails").getJSONObject(0);
        JSONObject offer = vip.getJSONArray("subscriptionOfferDetails").getJSONObject(0);
        // The offer's offerIdToken comes back under offerToken.
        assertEquals("offer-token", offer.getString("offerToken"));
        assertEquals("intro", offer.getJSONArray("offerTags").getString(0));
        JSONArray phases = offer.getJSONArray("pricingPhases");
        assertEquals(1, phases.getJSONObject(0).getInt("billingCycleCount"));
        // A phase without a cycle count leaves the key out rather than sending the default 0.
        assertFalse(phases.getJSONObject(1).has("billingCycleCount"));
    }

    @Test
    public void skuListRejectsBadRequests() throws Exception {
        connect();
        // A missing skuList answers 2, while the empty values below answer 3 with a message.
        assertEquals(2, call(l -> GooglePlayBillingProvider.getSkuList("{\"skuType\":\"inapp\"}", l)).getInt("resultCode"));
        // Both fields are empty here, yet the message names skuType: the type is checked before
        // the list.
        JSONObject emptyType = call(l -> GooglePlayBillingProvider.getSkuList("{\"skuType\":\"\",\"skuList\":[]}", l));
        assertEquals(3, emptyType.getInt("resultCode"));
        assertEquals("Request parameter is invalid. (skuType is empty.)", emptyType.getString("resultMessage"));
        JSONObject emptyList = call(l -> GooglePlayBillingProvider.getSkuList("{\"skuType\":\"inapp\",\"skuList\":[]}", l));
        assertEquals("Request parameter is invalid. (skuList is empty.)", emptyList.getString("resultMessage"));
    }

    @Test
    public void purchaseIsAnsweredThroughThePurchaseListener() throws Exception {
        connect();
        store.products.add(PlayStoreBillingClient.product(GEM));

        // With no held purchase the flow ends as code 1 with an empty purchases array.
        JSONObject canceled = purchase("{\"skuType\":\"inapp\",\"sku\":\"gem_100\",\"playerId\":\"p1\",\"profileId\":\"pr1\"}");
        assertEquals(1, canceled.getInt("resultCode"));
        assertEquals(0, canceled.getJSONArray("purchases").length());

        // A held purchase for the product makes the next flow answer 0 with that purchase's token
        // and skus.
        store.purchases.add(heldPurchase("gem_100", "token-1"));
        JSONObject paid = purchase("{\"skuType\":\"inapp\",\"sku\":\"gem_100\",\"playerId\":\"p1\",\"profileId\":\"pr1\"}");
        assertEquals(0, paid.getInt("resultCode"));
        JSONObject bought = paid.getJSONArray("purchases").getJSONObject(0);
        assertEquals("token-1", bought.getString("purchaseToken"));
        assertEquals("gem_100", bought.getJSONArray("skus").getString(0));

        // With the store's products emptied, the sku itself is rejected with its own message.
        store.products.clear();
        JSONObject unknown = purchase("{\"skuType\":\"inapp\",\"sku\":\"missing\",\"playerId\":\"p1\",\"profileId\":\"pr1\"}");
        assertEquals("Request parameter is invalid. (sku is invalid. The product is not registered on GooglePlayConsole.)",
                unknown.getString("resultMessage"));
    }

    @Test
    public void purchaseChecksItsFieldsInOrder() throws Exception {
        connect();
        // A request missing its fields answers 2, while empty fields answer 3.
        assertEquals(2, purchase("{\"skuType\":\"inapp\"}").getInt("resultCode"));
        // Each case fills every field before the one it expects, so the message names the first
        // empty field: skuType, then offerToken for subs only, sku, playerId, profileId.
        String[][] cases = {
                {"{\"skuType\":\"\",\"sku\":\"\",\"playerId\":\"\",\"profileId\":\"\"}", "skuType is empty."},
                {"{\"skuType\":\"subs\",\"sku\":\"\",\"playerId\":\"\",\"profileId\":\"\"}", "offerToken is empty."},
                {"{\"skuType\":\"inapp\",\"sku\":\"\",\"playerId\":\"\",\"profileId\":\"\"}", "sku is empty."},
                {"{\"skuType\":\"inapp\",\"sku\":\"a\",\"playerId\":\"\",\"profileId\":\"\"}", "playerId is empty."},
                {"{\"skuType\":\"inapp\",\"sku\":\"a\",\"playerId\":\"p\",\"profileId\":\"\"}", "profileId is empty."}};
        for (String[] c : cases) {
            JSONObject answer = purchase(c[0]);
            assertEquals(3, answer.getInt("resultCode"));
            assertEquals("Request parameter is invalid. (" + c[1] + ")", answer.getString("resultMessage"));
        }
    }

    @Test
    public void remainTransactionsAnswerTheHeldPurchases() throws Exception {
        connect();
        store.purchases.add(heldPurchase("gem_100", "token-2"));

        // Held purchases of the asked type come back with resultCode 0 and their tokens.
        JSONObject remain = call(l -> GooglePlayBillingProvider.getRemainTransactions("{\"skuType\":\"inapp\"}", l));

        assertEquals(0, remain.getInt("resultCode"));
        assertEquals("token-2", remain.getJSONArray("purchases").getJSONObject(0).getString("purchaseToken"));
    }

    @Test
    public void consumeAndAcknowledgeAnswerPerToken() throws Exception {
        connect();
        // A token the store does not hold answers 7 with detail 8.
        JSONObject unknown = call(l -> GooglePlayBillingProvider.consume("{\"skuType\":\"inapp\",\"purchaseToken\":\"nope\"}", l));
        assertEquals(7, unknown.getInt("resultCode"));
        assertEquals(8, unknown.getInt("detailCode"));

        store.purchases.add(heldPurchase("gem_100", "token-3"));
        // Consuming an inapp purchase removes it from the store's held purchases and echoes its
        // token.
        JSONObject consumed = call(l -> GooglePlayBillingProvider.consume("{\"skuType\":\"inapp\",\"purchaseToken\":\"token-3\"}", l));
        assertEquals(0, consumed.getInt("resultCode"));
        assertEquals("token-3", consumed.getString("purchaseToken"));
        assertTrue(store.purchases.isEmpty());

        store.purchases.add(heldPurchase("vip", "token-4"));
        // For subs, consume acknowledges the token instead of removing it.
        assertEquals(0, call(l -> GooglePlayBillingProvider.consume("{\"skuType\":\"subs\",\"purchaseToken\":\"token-4\"}", l)).getInt("resultCode"));
        assertTrue(store.acknowledged.contains("token-4"));
    }

    @Test
    public void inAppMessagesAnswerTheirCode() throws Exception {
        connect();
        // With an activity, both resultCode and inAppMessageResponseCode are 0; a null activity
        // answers 3.
        JSONObject shown = call(l -> GooglePlayBillingProvider.showInAppMessage(activity, l));
        assertEquals(0, shown.getInt("resultCode"));
        assertEquals(0, shown.getInt("inAppMessageResponseCode"));
        assertEquals(3, call(l -> GooglePlayBillingProvider.showInAppMessage(null, l)).getInt("resultCode"));
    }
}
