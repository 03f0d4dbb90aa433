package com.zalvovan.pushnotification.local;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zalvovan.pushnotification.data.NotificationPayload;
import com.zalvovan.pushnotification.notification.NotificationController;
import com.zalvovan.pushnotification.notification.NotificationUtils;
import com.zalvovan.pushnotification.preference.CPPNativeShredPref;
import com.zalvovan.pushnotification.util.DLog;
import com.zalvovan.pushnotification.util.Utils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotificationWorker extends Worker {

    private static final String TAG = "LocalNotificationWorker";

    public LocalNotificationWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Builds on the app's launch intent and returns null if the package has none, leaving the
     * payload without a click intent. Each top-level key of the extraKeys JSON becomes a string
     * extra, malformed JSON adds no extras but the intent is still built, and a non-empty
     * executeUrl is added as "pushExecuteUrl".
     */
    private PendingIntent getNotificationClickIntent(Context context, String executeUrl, int requestCode, String extraKeys) {
        Intent intentAction = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

        if (intentAction != null) {
            intentAction.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            if (!extraKeys.isEmpty()) {
                JSONObject extensionJSONObj;

                try {
                    extensionJSONObj = new JSONObject(extraKeys);

                    Iterator<String> i = extensionJSONObj.keys();
                    String key;

                    while (i.hasNext()) {
                        key = i.next();
                        intentAction.putExtra(key, extensionJSONObj.optString(key));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (!executeUrl.isEmpty()) {
                intentAction.putExtra("pushExecuteUrl", executeUrl);
            }

            intentAction.setAction(context.getPackageName() + ".push.action.CLICK");

            PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intentAction, NotificationUtils.getUpdateCurrentFlag());

            return pendingIntent;
        }

        return null;
    }

    private NotificationPayload makePayloadFromInputData(Context context, Data inputData) {
        // The millisecond clock modulo 100000000 keeps the request code between 0 and 99999999,
        // which fits an int; e.g. 1700000012345 gives 12345. Codes differ unless two payloads are
        // built in the same millisecond or a multiple of 100000000 ms apart.
        int requestCode = (int) (System.currentTimeMillis() % 100000000L);

        String executeUrl = Utils.optString(inputData.getString("executeUrl"));
        String extraKeys = Utils.optString(inputData.getString("extraKeys"));

        NotificationPayload payload = new NotificationPayload();

        // A missing key reads as 0 here, and as 300000000 for groupId below, the offset
        // LocalNotificationManager applies to group 0.
        payload.notificationId = inputData.getInt("notificationId", 0);

        payload.notificationGroupId = inputData.getInt("groupId", 300000000);
        payload.notificationGroupKey = Utils.optString(inputData.getString("groupKey"), "Local");

        payload.contentTitle = Utils.optString(inputData.getString("title"), Utils.getApplicationLabel(context));
        payload.contentText = Utils.optString(inputData.getString("alert"));

        payload.largeIconUrl = Utils.optString(inputData.getString("large-icon"));

        payload.bigContentTitle = Utils.optString(inputData.getString("big-title"));
        payload.bigContentText = Utils.optString(inputData.getString("big-alert"));
        payload.bigPictureUrl = Utils.optString(inputData.getString("bigPictureUrl"));

        payload.clickIntent = getNotificationClickIntent(context, executeUrl, requestCode, extraKeys);

        payload.pushSendType = NotificationPayload.SendType.TYPE_LOCAL_PUSH;

        payload.customChannelId = Utils.optString(inputData.getString("channelId"));

        return payload;
    }

    @Override
    public Result doWork() {
        boolean isForeground = NotificationUtils.isAppForeground(getApplicationContext());
        boolean isAllowForegroundLocalPush = CPPNativeShredPref.getInstance().isAllowForegroundLocalPush();

        // Suppressed notifications are dropped, not deferred: both branches return success, so
        // WorkManager does not retry the work later.
        if (isForeground && !isAllowForegroundLocalPush) {
            Log.d(TAG, "Foreground local notification is NOT allowed");
        } else {
            Data inputData = getInputData();

            NotificationPayload payload = makePayloadFromInputData(getApplicationContext(), inputData);

            DLog.d("doWork - notificationPayload: " + payload);

            NotificationController notificationController = new NotificationController();
            notificationController.showNotification(getApplicationContext(), payload);
        }

        return Result.success();
    }
}
