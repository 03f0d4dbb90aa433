/*
 * Static bridge between native code and a Galaxy in-app billing helper. init must run first and
 * stores a helper built from the application context; until then every request method logs an
 * error and returns without doing anything. Each request goes to the helper together with the
 * current listener, which by default is InternalIAPListener. That listener turns each result into
 * a status code, a message and JSON text and passes them to the matching native method. After
 * setListener installs another listener, results reach the native side only if the new listener
 * forwards them.
 */
package com.zalvovan.samsung;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import o5.b_2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import t5.c_2;
import t5.d_2;
import t5.e_2;
import t5.f_2;

public class SamsungIAPWrapper {
    /**
     * Status codes passed as the first argument of every native callback.
     */
    public static final int REQUEST_FAIL = -1;
    public static final int REQUEST_SUCCESS = 1;
    private static final String TAG = "SamsungIAPWrapper";
    /**
     * Mode numbers that callers pass to setOperationMode; each maps to one helper operation-mode
     * constant.
     */
    private static final int IAP_MODE_PRODUCTION = 0;
    private static final int IAP_MODE_TEST = 1;
    private static final int IAP_MODE_TEST_FAILURE = -1;
    private static b_2 sIapHelper = null;
    /**
     * Shared by every request; setListener only affects requests made after it, since each request
     * passes the listener it reads at call time.
     */
    private static IAPListener sListener = new InternalIAPListener();
    private static String
            F_ITEM_ID = "mItemId",
            F_ITEM_NAME = "mItemName",
            F_ITEM_PRICE = "mItemPrice",
            F_ITEM_PRICE_STR = "mItemPriceString";

    public static void init(Context context) {
        // Passing the application context means only that context, not the caller's activity,
        // reaches the helper; calling init again replaces the stored helper.
        sIapHelper = b_2.f(context.getApplicationContext());
    }

    private static boolean isInitialized() {
        if (sIapHelper == null) {
            Log.e(TAG, "Galaxy IAP is not initialized");
            return false;
        }
        return true;
    }

    public static void setOperationMode(int mode) {
        if (!isInitialized()) {
            return;
        }
        m5.b_2.c_2 _mode;
        // Any number other than 0, 1 or -1 falls back to production; for example, 2 selects
        // OPERATION_MODE_PRODUCTION.
        switch (mode) {
            case IAP_MODE_PRODUCTION:
                _mode = m5.b_2.c_2.OPERATION_MODE_PRODUCTION;
                break;
            case IAP_MODE_TEST:
                _mode = m5.b_2.c_2.OPERATION_MODE_TEST;
                break;
            case IAP_MODE_TEST_FAILURE:
                _mode = m5.b_2.c_2.OPERATION_MODE_TEST_FAILURE;
                break;
            default:
                _mode = m5.b_2.c_2.OPERATION_MODE_PRODUCTION;
        }
        sIapHelper.k(_mode);
    }

    public static void setListener(IAPListener listener) {
        sListener = listener;
    }

    public static void getProductsDetails(String itemGroupId) {
        if (!isInitialized()) {
            return;
        }
        sIapHelper.i(itemGroupId, sListener);
    }

    public static void startPayment(String itemId, String passThroughParam, String itemType) {
        if (!isInitialized()) {
            return;
        }
        sIapHelper.l(itemId, passThroughParam, itemType, sListener);
    }

    public static void getOwnedList(String itemType) {
        if (!isInitialized()) {
            return;
        }
        // Only "item", "subscription" and "all" pass through unchanged; any other text, such as
        // "items", becomes "all". A null itemType throws NullPointerException at the switch.
        switch (itemType) {
            case "item":
                break;
            case "subscription":
                break;
            case "all":
                break;
            default:
                itemType = "all";
                break;
        }
        sIapHelper.g(itemType, sListener);
    }

    public static void consumePurchasedItems(String purchaseId) {
        if (!isInitialized()) {
            return;
        }
        sIapHelper.d(purchaseId, sListener);
    }

    /**
     * Implemented in native code. Each receives REQUEST_SUCCESS or REQUEST_FAIL, an error message
     * that is empty on success, and JSON text that is empty on failure.
     */
    public static native void nativeOnGetProducts(int i, String msg, String data);
    public static native void nativeOnGetOwnedProducts(int i, String msg, String data);
    public static native void nativeOnConsumePurchasedItems(int i, String msg, String data);
    public static native void nativeOnPayment(int i, String msg, String data);

    /**
     * Default listener: every callback checks the error first, then reports either failure with
     * the error message or success with data built from the result.
     */
    static class InternalIAPListener extends IAPListener {
        @Override
        public void onConsumePurchasedItems(c_2 error, ArrayList<t5.b_2> array) {
            if (hasError(error)) {
                nativeOnConsumePurchasedItems(REQUEST_FAIL, printError(error), "");
                return;
            }
            if (array == null) {
                nativeOnConsumePurchasedItems(REQUEST_FAIL, "Consume data is empty", "");
                return;
            }
            // An item whose text is not valid JSON is printed and dropped, so the array can be
            // shorter than the list yet is still reported as success.
            JSONArray jsonArray = new JSONArray();
            for (t5.b_2 item : array) {
                JSONObject object;
                try {
                    object = new JSONObject(item.a());
                    jsonArray.put(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            nativeOnConsumePurchasedItems(REQUEST_SUCCESS, "", jsonArray.toString());
        }

        @Override
        public void onGetOwnedProducts(c_2 error, ArrayList<d_2> array) {
            if (hasError(error)) {
                nativeOnGetOwnedProducts(REQUEST_FAIL, printError(error), "");
                return;
            }
            JSONArray jsonArray = new JSONArray();
            // A null array with no error throws NullPointerException in this loop, because no null
            // check comes before it.
            for (d_2 item : array) {
                JSONObject object;
                try {
                    object = new JSONObject(item.k());
                    jsonArray.put(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            nativeOnGetOwnedProducts(REQUEST_SUCCESS, "", jsonArray.toString());
        }

        @Override
        public void onGetProducts(c_2 error, ArrayList<e_2> array) {
            if (hasError(error)) {
                nativeOnGetProducts(REQUEST_FAIL, printError(error), "");
                return;
            }
            JSONArray jsonArray = new JSONArray();
            for (e_2 item : array) {
                JSONObject object;
                try {
                    object = new JSONObject(item.k());
                    jsonArray.put(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            nativeOnGetProducts(REQUEST_SUCCESS, "", jsonArray.toString());
        }

        @Override
        public void onPayment(c_2 error, f_2 purchase) {
            if (hasError(error)) {
                nativeOnPayment(REQUEST_FAIL, printError(error), "");
                return;
            }
            if (purchase == null) {
                nativeOnPayment(REQUEST_FAIL, "Purchase data is empty", "");
                return;
            }
            // The purchase text is passed on as it is, without being parsed into a JSONObject as
            // the list callbacks do.
            nativeOnPayment(REQUEST_SUCCESS, "", purchase.k());
        }

        private String printError(c_2 error) {
            // A null error yields the fixed text "Unknown error."; the message is logged and also
            // becomes the message sent to native code.
            String message = (error != null) ? error.a() : "Unknown error.";
            Log.e(TAG, message);
            return message;
        }

        private boolean hasError(c_2 error) {
            // A null error counts as a failure; otherwise any nonzero b() is an error, so 0 is the
            // only success value.
            return (error == null || error.b() != 0);
        }
    }
}
