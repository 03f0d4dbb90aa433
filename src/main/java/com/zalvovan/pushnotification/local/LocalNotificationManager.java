package com.zalvovan.pushnotification.local;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.zalvovan.pushnotification.notification.NotificationUtils;
import com.zalvovan.pushnotification.util.DLog;

import java.util.concurrent.TimeUnit;

public class LocalNotificationManager {

    /**
     * Negative return codes of setLocalNotification; checks run in the order seconds, groupId,
     * content, so only the first failure is reported.
     */
    static final int ERR_SECONDS = -1;
    static final int ERR_GROUP_ID = -2;
    static final int ERR_CONTENT = -4;

    private static final String TAG = "LocalPushNotification";
    private static final String TAG_MAIN_WORK = "CPP-Local-Notification";
    private static final String TAG_PREFIX_WORK = "CPP-Local-";
    private static final String TAG_PREFIX_GROUP = "CPP-Local-Group-";

    /**
     * Lazily created singleton; getInstance is synchronized so concurrent first calls still
     * produce one instance.
     */
    private static LocalNotificationManager INSTANCE = null;

    private LocalNotificationManager() {
    }

    public synchronized static LocalNotificationManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new LocalNotificationManager();
        }

        return INSTANCE;
    }

    public void cancelAllLocalNotifications(Context context) {
        WorkManager.getInstance(context).cancelAllWorkByTag(TAG_MAIN_WORK);
    }

    /**
     * Ids of zero or below are rejected without touching WorkManager; otherwise the unique work
     * named "CPP-Local-" plus the id is cancelled, and true is returned whether or not such work
     * existed.
     */
    public boolean cancelLocalNotification(Context context, int notificationID) {
        DLog.d("cancelNotification - notificationID: " + notificationID);

        if (notificationID <= 0) {
            Log.d(TAG, "notificationID must be greater than 0.");
            return false;
        }

        WorkManager.getInstance(context).cancelUniqueWork(TAG_PREFIX_WORK + notificationID);

        return true;
    }

    public int setLocalNotification(
            String content,
            String title,
            int groupId,
            int seconds,
            String executeUrl,
            String bigImagePath,
            String extraKeys,
            String largeIcon,
            String bigContent,
            String bigTitle,
            String customChannelId,
            Context context) {

        String logMsg = "Call setLocalNotification ----------";
        logMsg += "\nmessage: " + content;
        logMsg += "\ntitle: " + title;
        logMsg += "\ngroupId: " + groupId;
        logMsg += "\ndelaySeconds: " + seconds;
        logMsg += "\nexecuteUrl: " + executeUrl;
        logMsg += "\nattachmentUrl: " + bigImagePath;
        logMsg += "\nextra: " + extraKeys;
        logMsg += "\nlargeIconUrl: " + largeIcon;
        logMsg += "\nbigContentText: " + bigContent;
        logMsg += "\nbigContentTitle: " + bigTitle;
        logMsg += "\ncustomChannelId: " + customChannelId;
        logMsg += "\n----------";

        DLog.d(logMsg);

        if (seconds <= 0) {
            Log.d(TAG, "seconds must be greater than 0");
            return ERR_SECONDS;
        }

        if (groupId < 0) {
            Log.d(TAG, "groupId must be equal to or greater than 0");
            return ERR_GROUP_ID;
        }

        // content must be non-null here, since isEmpty is called on it directly.
        if (content.isEmpty()) {
            Log.d(TAG, "payload.content is empty");
            return ERR_CONTENT;
        }

        int notificationID
                = NotificationUtils.getNotificationId(context.getApplicationContext());

        // Local group ids are offset by 300000000
        int notificationID_android7 = 300000000 + groupId;

        // From API 24 each local notification uses its own id
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Below API 24 the displayed id is derived from the group, e.g. groupId 5 gives
            // 300000005 for every notification in that group; from API 24 the id from
            // getNotificationId replaces it.
            notificationID_android7 = notificationID;
        }

        // The worker rebuilds its payload from these exact keys, so a key renamed here must be
        // renamed in LocalNotificationWorker too; groupId 5 gives groupId 300000005 and groupKey
        // "CPP-Local-300000005".
        Data inputData = new Data.Builder().putInt("notificationId", notificationID_android7)
                .putInt("groupId", 300000000 + groupId)
                .putString("groupKey", TAG_PREFIX_WORK + (300000000 + groupId))
                .putString("title", title)
                .putString("alert", content)
                .putString("large-icon", largeIcon)
                .putString("big-title", bigTitle)
                .putString("big-alert", bigContent)
                .putString("bigPictureUrl", bigImagePath)
                .putString("executeUrl", executeUrl)
                .putString("extraKeys", extraKeys)
                .putString("channelId", customChannelId)
                .build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(LocalNotificationWorker.class)
                .setInputData(inputData)
                .setInitialDelay(seconds, TimeUnit.SECONDS)
                .addTag(TAG_MAIN_WORK)
                .addTag(TAG_PREFIX_GROUP + groupId)
                .build();

        // APPEND chains this request after any pending work under the same name rather than
        // replacing it. The name uses notificationID, not the possibly group-derived id sent to
        // the worker, so cancelLocalNotification must be given this method's return value.
        WorkManager.getInstance(context).enqueueUniqueWork(TAG_PREFIX_WORK + notificationID,
                ExistingWorkPolicy.APPEND, request);

        DLog.d("LocalNotification scheduled - notificationId: " + notificationID);

        return notificationID;
    }
}
