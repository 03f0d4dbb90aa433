/*
 * Abstract listener that joins the four callback interfaces into one type, so the single object
 * that SamsungIAPWrapper hands to its billing helper can receive product, owned-item, consumption
 * and payment results. Each callback pairs an error object with a result list, and in the payment
 * case with a purchase that may be null.
 */
package com.zalvovan.samsung;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import p5.b_2;
import p5.c_2;
import p5.d_2;
import p5.e_2;

import t5.f_2;

public abstract class IAPListener implements e_2, c_2, d_2, b_2 {
    @Override
    public abstract void onGetProducts(@NotNull t5.c_2 error, @NotNull ArrayList<t5.e_2> list);

    @Override
    public abstract void onGetOwnedProducts(@NotNull t5.c_2 error, @NotNull ArrayList<t5.d_2> list);

    @Override
    public abstract void onConsumePurchasedItems(@NotNull t5.c_2 error, @NotNull ArrayList<t5.b_2> list);

    @Override
    public abstract void onPayment(@NotNull t5.c_2 error, @Nullable f_2 purchase);
}
