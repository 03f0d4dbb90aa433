/*
 * Parses a JSON log string into three identifier fields and derives a language code from one of
 * them, falling back to the device locale; the URL is stored as given.
 */
package com.zalvovan.pushnotification.data;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonLogData {
    public JSONObject commonLogJsonObj;
    public String gameCode = "";
    public String pid = "";
    public String languageCD = "";
    public String logUrl = "";

    /**
     * Null or empty input gives an empty JSON object with every id left as an empty string;
     * malformed JSON only prints a stack trace, leaving commonLogJsonObj null and the ids empty.
     */
    public CommonLogData(String commonLog, String url) {
        logUrl = url;

        if (commonLog == null || commonLog.isEmpty()) {
            commonLogJsonObj = new JSONObject();
        } else {
            try {
                commonLogJsonObj = new JSONObject(commonLog);
                gameCode = commonLogJsonObj.optString("I_GameCode");
                pid = commonLogJsonObj.optString("I_PID");
                languageCD = commonLogJsonObj.optString("I_LanguageCD");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public String getLanguage() {

        String language = "";

        // Keeps the part before the first separator, e.g. "ko-KR" gives "ko" and "en_US" gives
        // "en"; a value such as "-" splits to an empty array and falls through to the locale.
        if (!languageCD.isEmpty()) {
            if (languageCD.contains("-")) {
                String[] array = languageCD.split("-");
                if (array.length > 0) {
                    language = array[0];
                    return language;
                }
            } else if (languageCD.contains("_")) {
                String[] array = languageCD.split("_");
                if (array.length > 0) {
                    language = array[0];
                    return language;
                }
            } else if (languageCD.length() == 2) {
                language = languageCD;
                return language;
            }
        }

        language = Locale.getDefault().getLanguage();

        return language;
    }
}
