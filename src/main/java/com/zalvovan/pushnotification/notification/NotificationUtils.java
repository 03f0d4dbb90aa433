/*
 * Static helpers for posting notifications: a persisted rolling notification id, the PendingIntent
 * flags to use, a check for whether this process is in the foreground, and a check that combines
 * app-level and channel-level notification permission.
 */
package com.zalvovan.pushnotification.notification;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.zalvovan.pushnotification.preference.NotificationSharedPref;

import java.util.List;

public class NotificationUtils {

    public static final int GRANTED_CODE_DENIED = 1;
    public static final int GRANTED_CODE_AUTHORIZED = 2;

    /**
     * Reads the last id, wraps it, and saves the incremented value before returning it, so ids run
     * from 1 to 200000000. Example: stored 41 returns 42; stored 200000000 resets to 0 and returns
     * 1.
     */
    public static int getNotificationId(Context pContext) {
        NotificationSharedPref sharedPref = NotificationSharedPref.getInstance();
        int nID = sharedPref.loadNotificationId();
        nID = (nID >= 200000000) ? 0 : nID;
        sharedPref.saveNotificationId(++nID);
        return nID;
    }

    public static int getUpdateCurrentFlag() {
        // FLAG_IMMUTABLE meets Android 12's requirement to state mutability, and
        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent.
        return PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
    }

    /**
     * Finds this process by pid in the running list and reports foreground only at
     * IMPORTANCE_FOREGROUND. A null list or no match gives false.
     */
    public static boolean isAppForeground(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
        if (runningAppProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo runningAppProcess : runningAppProcesses) {
                if (runningAppProcess.pid == pid) {
                    return runningAppProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }

    public static boolean isNotificationEnabled(Context context) {
        // An empty channel id skips the channel check, so only the app-level setting counts.
        return isNotificationEnabled(context, "");
    }

    public static boolean isNotificationEnabled(Context context, String channelId) {
        boolean isSystemAlarmEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();

        boolean isChannelEnabled = true;
        // Channels exist only from API 26, so on older versions the channel counts as enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // getNotificationChannel returns null for an unknown id, and the resulting exception
            // is swallowed, so an unknown channel counts as enabled.
            try {
                if (!channelId.isEmpty()) {
                    NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
                    int channelImportance = channel.getImportance();
                    isChannelEnabled = channelImportance != NotificationManager.IMPORTANCE_NONE;
                }
            } catch (Exception ignored) {}
        }

        // Both the app-level switch and the channel must allow notifications.
        return isSystemAlarmEnabled && isChannelEnabled;
    }
}
