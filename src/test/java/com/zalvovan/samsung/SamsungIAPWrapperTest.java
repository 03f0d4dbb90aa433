/*
 * Tests SamsungIAPWrapper's static request methods. A Robolectric shadow replaces the native
 * callbacks and records each call as one string, so the tests can compare each answer's code,
 * message and JSON payload. setUp uses reflection to reset the private static sIapHelper to null,
 * so every test starts with an uninitialized wrapper whatever order JUnit runs the tests in.
 * tearDown empties the static products and purchases lists that the tests fill. The tests cover
 * calls made before init, ordinary requests, and the operation modes.
 */
package com.zalvovan.samsung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SamsungIAPWrapperTest.ShadowNatives.class)
public class SamsungIAPWrapperTest {

    /** What reached the engine's native callbacks, as "method code msg data". */
    static final List<String> reached = new ArrayList<>();

    /**
     * Swaps the four native methods for JVM-side code. Each one appends "method code msg data", so
     * an empty message shows as two spaces in a row, as in "products 1  []".
     */
    @Implements(SamsungIAPWrapper.class)
    public static class ShadowNatives {
        @Implementation
        protected static void nativeOnGetProducts(int i, String msg, String data) {
            reached.add("products " + i + " " + msg + " " + data);
        }

        @Implementation
        protected static void nativeOnGetOwnedProducts(int i, String msg, String data) {
            reached.add("owned " + i + " " + msg + " " + data);
        }

        @Implementation
        protected static void nativeOnConsumePurchasedItems(int i, String msg, String data) {
            reached.add("consume " + i + " " + msg + " " + data);
        }

        @Implementation
        protected static void nativeOnPayment(int i, String msg, String data) {
            reached.add("payment " + i + " " + msg + " " + data);
        }
    }

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A fresh process: the wrapper is not initialized yet.
        Field helper = SamsungIAPWrapper.class.getDeclaredField("sIapHelper");
        helper.setAccessible(true);
        // The field is static, so set takes null as the instance; this makes the wrapper look
        // freshly started in every test.
        helper.set(null, null);
        // reached is static and shared by every test, so it has to be emptied here as well.
        reached.clear();
    }

    @After
    public void tearDown() {
        o5.b_2.products.clear();
        o5.b_2.purchases.clear();
    }

    private String last() {
        // Throws IndexOutOfBoundsException when no callback was reached, which also fails the
        // test.
        return reached.get(reached.size() - 1);
    }

    @Test
    public void callsBeforeInitOnlyLog() {
        SamsungIAPWrapper.setOperationMode(1);
        SamsungIAPWrapper.getProductsDetails("");
        SamsungIAPWrapper.startPayment("gem", "", "item");
        SamsungIAPWrapper.getOwnedList("all");
        SamsungIAPWrapper.consumePurchasedItems("p1");
        // None of the four calls reaches a native callback while the wrapper is uninitialized,
        // even though a mode was set.
        assertTrue(reached.isEmpty());
    }

    @Test
    public void requestsReachTheNativeCallbacks() throws Exception {
        SamsungIAPWrapper.init(app);
        SamsungIAPWrapper.setOperationMode(0);

        SamsungIAPWrapper.getProductsDetails("");
        // With both lists empty, an empty filter gives code 1, an empty message and the empty
        // array.
        assertEquals("products 1  []", last());
        o5.b_2.products.add(new t5.e_2("{\"mItemId\":\"gem\",\"mItemPrice\":1.0}"));
        o5.b_2.products.add(new t5.e_2("{\"mItemId\":\"sword\",\"mItemPrice\":2.0}"));
        SamsungIAPWrapper.getProductsDetails("gem");
        // Cuts off the fixed prefix "products 1  " so the rest parses as a JSON array; of the two
        // entries added, the filter "gem" should keep only one.
        JSONArray products = new JSONArray(last().substring("products 1  ".length()));
        assertEquals(1, products.length());
        assertEquals("gem", products.getJSONObject(0).getString("mItemId"));

        SamsungIAPWrapper.startPayment("gem", "pass", "item");
        // No purchase is listed yet, so payment fails with code -1 and a trailing empty data
        // field.
        assertEquals("payment -1 Payment was not paid. ", last());

        o5.b_2.purchases.add(new t5.f_2("{\"mItemId\":\"gem\",\"mPurchaseId\":\"p1\"}"));
        SamsungIAPWrapper.startPayment("gem", "pass", "item");
        assertEquals("payment 1  {\"mItemId\":\"gem\",\"mPurchaseId\":\"p1\"}", last());

        // Every type, including the unlisted "other", is expected to give the same owned list.
        for (String type : new String[]{"item", "subscription", "all", "other"}) {
            SamsungIAPWrapper.getOwnedList(type);
            assertEquals("owned 1  [{\"mItemId\":\"gem\",\"mPurchaseId\":\"p1\"}]", last());
        }

        SamsungIAPWrapper.consumePurchasedItems("p1");
        assertEquals("consume 1  [{\"mPurchaseId\":\"p1\",\"mStatusCode\":0}]", last());
        // The second consume of p1 fails, which shows that the first consume removed the purchase.
        SamsungIAPWrapper.consumePurchasedItems("p1");
        assertEquals("consume -1 Purchase p1 is not owned. ", last());
    }

    @Test
    public void testFailureModeFailsEveryRequestAndOtherModesDoNot() {
        SamsungIAPWrapper.init(app);
        SamsungIAPWrapper.setOperationMode(-1);
        SamsungIAPWrapper.getProductsDetails("");
        SamsungIAPWrapper.getOwnedList("all");
        for (String answer : reached) {
            // The answer itself serves as the assertion message, so a failure shows which request
            // was not failed.
            assertTrue(answer, answer.contains(" -1 Request failed in OPERATION_MODE_TEST_FAILURE. "));
        }

        // Mode 1 ends the failure mode. Setting -1 and then 7 at once shows that an unlisted mode
        // does not leave failure in force.
        SamsungIAPWrapper.setOperationMode(1);
        SamsungIAPWrapper.getProductsDetails("");
        assertEquals("products 1  []", last());
        SamsungIAPWrapper.setOperationMode(-1);
        SamsungIAPWrapper.setOperationMode(7);
        SamsungIAPWrapper.getOwnedList("all");
        assertEquals("owned 1  []", last());
    }
}
