/*
 * Carries the outcome of a billing call and flattens it into one JSON object. That outcome is a
 * response code and message, a detail code and message, and an optional map of extra data. Callers
 * start from a Response constant, whose getBuilder seeds a Builder with that constant's code,
 * message and detail code. They then set detail and data before build(). encodeToJson writes the
 * three fixed keys first and then copies each data entry to the top level of the same object.
 */
package com.zalvovan.googleplay;

import com.zalvovan.googleplay.internal.JsonSerializable;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayBillingResponse implements JsonSerializable {

    public static final String KEY_RESPONSE_CODE = "resultCode";
    public static final String KEY_RESPONSE_MESSAGE = "resultMessage";
    public static final String KEY_RESPONSE_DETAIL_CODE = "detailCode";

    public static final String KEY_RESPONSE_SKULIST = "skuDetails";
    public static final String KEY_RESPONSE_PURCHASE = "purchases";
    /**
     * Holds the same string as KEY_RESPONSE_PURCHASE, so both constants name one JSON key.
     */
    public static final String KEY_RESPONSE_REMAIN = "purchases";
    public static final String KEY_RESPONSE_CONSUME = "purchaseToken";

    public static final String KEY_RESPONSE_CODE_IN_APP_MESSAGE = "inAppMessageResponseCode";
    public static final String KEY_PURCHASE_TOKEN_IN_APP_MESSAGE = "inAppMessagePurchaseToken";

    public int responseCode;
    public String responseMessage;
    public int detailCode;
    public String detailMessage;
    public Map<String, Object> responseData;

    public GooglePlayBillingResponse(int responseCode, String responseMessage, int detailCode, String detailMessage, Map<String, Object> responseData) {
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
        this.detailCode = detailCode;
        this.detailMessage = detailMessage;
        this.responseData = responseData;
    }

    /**
     * Appends the detail in parentheses only when it is present. For example, "Market error
     * occurred." with detail "timeout" gives "Market error occurred. (timeout)", and with no
     * detail it gives the message unchanged.
     */
    private String getMessage() {
        return responseMessage +
                (detailMessage != null ? " (" + detailMessage + ")" : "");
    }

    @Override
    public JSONObject encodeToJson() {
        JSONObject object = new JSONObject();
        try {
            object.put(KEY_RESPONSE_CODE, responseCode)
                    .put(KEY_RESPONSE_MESSAGE, getMessage())
                    .put(KEY_RESPONSE_DETAIL_CODE, detailCode);

            // Data entries go in after the fixed keys, so an entry keyed resultCode, resultMessage
            // or detailCode replaces the value written above.
            if(responseData != null) {
                for(String k: responseData.keySet()) {
                    object.put(k, responseData.get(k));
                }
            }
        } catch (JSONException e) {
            // The error is only printed, so the caller gets whatever keys were put before the
            // failure.
            e.printStackTrace();
        }
        return object;
    }

    public String encodeToJsonString() {
        return encodeToJson().toString();
    }

    /**
     * responseCode and responseMessage are final, so after construction only the detail code,
     * detail message and data can change.
     */
    public static class Builder {

        private final int responseCode;
        private final String responseMessage;
        private int detailCode;
        private String detailMessage;
        private Map<String, Object> responseData;

        public Builder(int responseCode, String responseMessage, int detailCode, String detailMessage, Map<String, Object> responseData) {
            this.responseCode = responseCode;
            this.responseMessage = responseMessage;
            this.detailCode = detailCode;
            this.detailMessage = detailMessage;
            this.responseData = responseData;
        }

        public Builder setDetailCode(int detailCode) {
            this.detailCode = detailCode;
            return this;
        }

        public Builder setDetailMessage(String detailMessage) {
            this.detailMessage = detailMessage;
            return this;
        }

        public Builder setResponseData(Map<String, Object> responseData) {
            this.responseData = responseData;
            return this;
        }

        public GooglePlayBillingResponse build() {
            return new GooglePlayBillingResponse(
                    this.responseCode,
                    this.responseMessage,
                    this.detailCode,
                    this.detailMessage,
                    this.responseData);
        }
    }

    /**
     * Every constant except SUCCESS uses the two-argument constructor and so gets detail code -1.
     * SUCCESS sets 0 explicitly.
     */
    enum Response {
        SUCCESS(0, "Success.", 0),
        USER_CANCELED(1, "User canceled."),
        REQUEST_PARSING_ERROR(2, "Request Json parsing error."),
        REQUEST_PARAMETER_ERROR(3, "Request parameter is invalid."),
        NOT_CREATED_ERROR(4, "BillingClient was not created."),
        NOT_INITIALIZED_ERROR(5, "BillingClient was not initialized."),
        ALREADY_INITIALIZED_ERROR(6, "BillingClient was already initialized."),
        MARKET_ERROR(7, "Market error occurred."),
        FEATURE_NOT_SUPPORTED_ERROR(8, "Google play services update required.");

        public final int responseCode;
        public final String responseMessage;
        public final int detailCode;

        Response(int responseCode, String responseMessage) {
            this(responseCode, responseMessage, -1);
        }

        Response(int responseCode, String responseMessage, int detailCode) {
            this.responseCode = responseCode;
            this.responseMessage = responseMessage;
            this.detailCode = detailCode;
        }

        /**
         * Returns a new Builder on each call, with a null detail message and null data, so
         * builders taken from the same constant share no state.
         */
        public Builder getBuilder() {
            return new Builder(this.responseCode, this.responseMessage, this.detailCode, null, null);
        }
    }
}
