/*
 * Lets a type turn itself into a JSONObject through encodeToJson.
 */
package com.zalvovan.googleplay.internal;

import org.json.JSONObject;

public interface JsonSerializable {
    JSONObject encodeToJson();
}
