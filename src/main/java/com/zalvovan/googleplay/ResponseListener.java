package com.zalvovan.googleplay;

/**
 * Receives the JSON-encoded GooglePlayBillingResponse of a provider call.
 */
public interface ResponseListener {
    void onResponse(String response);
}
