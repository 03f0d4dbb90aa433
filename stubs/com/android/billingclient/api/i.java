/* Stand-in for the Play Billing client (a billing service not rebuilt here), under the name the provider calls. */
package com.android.billingclient.api;

/** A billing result: b() the response code, a() the debug message. */
public class i {
    private final int code;
    private final String message;

    public i(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int b() {
        return code;
    }

    public String a() {
        return message;
    }
}
