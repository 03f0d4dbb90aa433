/* Stand-in for the Galaxy Store IAP helper (a billing service not rebuilt here), under the name the project calls. */
package o5;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import m5.b_2.c_2;

import org.json.JSONException;
import org.json.JSONObject;

import t5.d_2;
import t5.e_2;
import t5.f_2;

/**
 * The IAP helper, over a store with no catalog and no payments: it holds no products and no
 * purchases unless a test puts some in {@link #products} and {@link #purchases}. A payment never
 * completes unless the store already holds a purchase of that item. In OPERATION_MODE_TEST_FAILURE
 * every request answers an error.
 */
public class b_2 {
    public static final List<e_2> products = new CopyOnWriteArrayList<>();
    public static final List<f_2> purchases = new CopyOnWriteArrayList<>();

    private static b_2 instance;

    private c_2 mode = c_2.OPERATION_MODE_PRODUCTION;

    private b_2() {
    }

    public static synchronized b_2 f(Context context) {
        if (instance == null) {
            instance = new b_2();
        }
        return instance;
    }

    public void k(c_2 mode) {
        this.mode = mode;
    }

    private t5.c_2 error(int code, String message) {
        if (mode == c_2.OPERATION_MODE_TEST_FAILURE) {
            return new t5.c_2(t5.c_2.TEST_FAILURE, "Request failed in OPERATION_MODE_TEST_FAILURE.");
        }
        return new t5.c_2(code, message);
    }

    private static String field(String json, String key) {
        try {
            return new JSONObject(json).optString(key);
        } catch (JSONException e) {
            return "";
        }
    }

    /** Products whose id is in the comma-separated list, or all products for an empty list. */
    public boolean i(String itemIds, p5.e_2 listener) {
        List<String> asked = Arrays.asList(itemIds.split("\\s*,\\s*"));
        ArrayList<e_2> found = new ArrayList<>();
        for (e_2 product : products) {
            if (itemIds.trim().isEmpty() || asked.contains(field(product.k(), "mItemId"))) {
                found.add(product);
            }
        }
        listener.onGetProducts(error(t5.c_2.NONE, ""), found);
        return true;
    }

    public boolean l(String itemId, String passThroughParam, String obfuscatedAccountId, p5.b_2 listener) {
        for (f_2 purchase : purchases) {
            if (field(purchase.k(), "mItemId").equals(itemId)) {
                t5.c_2 error = error(t5.c_2.NONE, "");
                listener.onPayment(error, error.b() == t5.c_2.NONE ? purchase : null);
                return true;
            }
        }
        listener.onPayment(error(t5.c_2.PAYMENT_NOT_PAID, "Payment was not paid."), null);
        return true;
    }

    public boolean g(String productType, p5.c_2 listener) {
        ArrayList<d_2> owned = new ArrayList<>();
        for (f_2 purchase : purchases) {
            owned.add(new d_2(purchase.k()));
        }
        listener.onGetOwnedProducts(error(t5.c_2.NONE, ""), owned);
        return true;
    }

    public boolean d(String purchaseId, p5.d_2 listener) {
        for (f_2 purchase : purchases) {
            if (field(purchase.k(), "mPurchaseId").equals(purchaseId)) {
                t5.c_2 error = error(t5.c_2.NONE, "");
                ArrayList<t5.b_2> consumed = new ArrayList<>();
                if (error.b() == t5.c_2.NONE) {
                    purchases.remove(purchase);
                    consumed.add(new t5.b_2("{\"mPurchaseId\":" + JSONObject.quote(purchaseId) + ",\"mStatusCode\":0}"));
                }
                listener.onConsumePurchasedItems(error, consumed);
                return true;
            }
        }
        listener.onConsumePurchasedItems(error(t5.c_2.ITEM_NOT_OWNED, "Purchase " + purchaseId + " is not owned."),
                new ArrayList<t5.b_2>());
        return true;
    }
}
