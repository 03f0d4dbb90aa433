package com.zalvovan.googleplay.internal;

/**
 * A piece of billing work that answers its result string through the given callback.
 */
public interface BillingCallable {
    void work(Callback<String> callback);
}
