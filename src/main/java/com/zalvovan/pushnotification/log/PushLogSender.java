/*
 * Reads the game's common log data once per call and gives up on the whole batch if its log URL is
 * empty. Otherwise it builds one JSON body per log type from a fresh copy of the common log object
 * and queues each body on one static worker thread. That thread posts the bodies one after another
 * in list order. The executor is static, so every PushLogSender instance, including the new one
 * each dismiss broadcast creates, shares the same queue.
 */
package com.zalvovan.pushnotification.log;

import com.zalvovan.pushnotification.data.CommonLogData;
import com.zalvovan.pushnotification.preference.CPPNativeShredPref;
import com.zalvovan.pushnotification.util.DLog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends each push log type (RECEIVED, PUSH_OFF, RECEIVED_RUN, CLICK, DISMISS) with the game's common
 * log data as JSON, by HTTP POST to the game's log URL, off the main thread.
 */
public class PushLogSender {

    /**
     * One thread for all instances, so bodies go out in the order they were queued, and a slow
     * POST delays the ones behind it.
     */
    private static final ExecutorService sender = Executors.newSingleThreadExecutor();

    public void sendLog(ArrayList<String> logs, String gameCode, String pushId, String abTest) {
        // Fetched once, so every log in this call uses the same CommonLogData object, for the URL
        // check and for the bodies.
        final CommonLogData commonLogData = CPPNativeShredPref.getInstance().getCommonLogData();
        if (commonLogData.logUrl.isEmpty()) {
            DLog.w("Push log is not sent because the log URL is empty: " + logs);
            return;
        }

        for (final String logType : logs) {
            final JSONObject body;
            try {
                // Parsing the string form builds a new JSONObject, so the put calls never touch
                // the shared commonLogJsonObj; for logs [RECEIVED, CLICK] the two bodies differ
                // only in logType.
                body = new JSONObject(commonLogData.commonLogJsonObj.toString())
                        .put("logType", logType)
                        .put("gameCode", gameCode)
                        .put("pushId", pushId)
                        .put("abTest", abTest);
            } catch (JSONException e) {
                e.printStackTrace();
                // A body that cannot be built is skipped, and the remaining log types are still
                // sent.
                continue;
            }

            // The body is complete before it is queued; the worker only reads it and the log URL.
            sender.execute(new Runnable() {
                @Override
                public void run() {
                    post(commonLogData.logUrl, body.toString());
                }
            });
        }
    }

    /**
     * Any failure, from a bad URL to a timeout, is logged and dropped with no retry; the finally
     * block disconnects whether or not the POST worked.
     */
    private void post(String logUrl, String json) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(logUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Each of connecting and reading may take up to 15 seconds before the POST fails.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream output = connection.getOutputStream();
            output.write(json.getBytes(StandardCharsets.UTF_8));
            output.close();
            // getResponseCode waits for the server's answer, so the log line reports the real HTTP
            // status.
            DLog.d("Push log sent (" + connection.getResponseCode() + "): " + json);
        } catch (Exception e) {
            DLog.e("Push log sending failed: " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
