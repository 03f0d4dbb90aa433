/* Stand-in for the Play Billing client (a billing service not rebuilt here), under the name the provider calls. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The billing client, over a store with no catalog and no payments: it holds no products and no
 * purchases unless a test puts some in {@link #products} and {@link #purchases}. A purchase flow
 * takes no payment: it answers the purchases listener "user canceled" unless the store already
 * holds a purchase of that product.
 */
public class e_2 {
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int ITEM_NOT_OWNED = 8;
    private static final int DISCONNECTED = 0;
    private static final int CONNECTED = 2;

    public static final List<o> products = new CopyOnWriteArrayList<>();
    public static final List<q> purchases = new CopyOnWriteArrayList<>();

    private final s purchasesListener;
    private int connectionState = DISCONNECTED;

    private e_2(s purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    public static a g(Context context) {
        return new a();
    }

    public static class a {
        private s purchasesListener;

        public a c(s purchasesListener) {
            this.purchasesListener = purchasesListener;
            return this;
        }

        /** Enables pending purchases; this store has none. */
        public a b() {
            return this;
        }

        public e_2 a() {
            return new e_2(purchasesListener);
        }
    }

    private static i result(int code) {
        return new i(code, code == OK ? "" : code == USER_CANCELED ? "User canceled." : "Item not owned.");
    }

    private static q heldPurchase(String purchaseToken) {
        for (q purchase : purchases) {
            if (purchase.f().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    public void k(g listener) {
        connectionState = CONNECTED;
        listener.onBillingSetupFinished(result(OK));
    }

    public boolean e() {
        return connectionState == CONNECTED;
    }

    public int c() {
        return connectionState;
    }

    public i d(String feature) {
        return result(OK);
    }

    public void h(t params, p listener) {
        List<o> found = new ArrayList<>();
        for (t.b_2 asked : params.products) {
            for (o product : products) {
                if (product.c().equals(asked.productId) && product.d().equals(asked.productType)) {
                    found.add(product);
                }
            }
        }
        listener.onProductDetailsResponse(result(OK), found);
    }

    public void i(u params, r listener) {
        listener.onQueryPurchasesResponse(result(OK), new ArrayList<>(purchases));
    }

    public void a(com.android.billingclient.api.a params, b_2 listener) {
        q purchase = heldPurchase(params.purchaseToken);
        if (purchase != null) {
            purchase.acknowledged = true;
        }
        listener.onAcknowledgePurchaseResponse(result(purchase == null ? ITEM_NOT_OWNED : OK));
    }

    public void b(j params, k listener) {
        q purchase = heldPurchase(params.purchaseToken);
        if (purchase != null) {
            purchases.remove(purchase);
        }
        listener.onConsumeResponse(result(purchase == null ? ITEM_NOT_OWNED : OK), params.purchaseToken);
    }

    public i f(Activity activity, h params) {
        String productId = params.productDetailsParams.get(0).productDetails.c();
        for (q purchase : purchases) {
            if (purchase.c().contains(productId)) {
                List<q> bought = new ArrayList<>();
                bought.add(purchase);
                purchasesListener.onPurchasesUpdated(result(OK), bought);
                return result(OK);
            }
        }
        purchasesListener.onPurchasesUpdated(result(USER_CANCELED), null);
        return result(OK);
    }

    public void j(Activity activity, l params, m listener) {
        listener.onInAppMessageResponse(new n(OK, null));
    }
}
