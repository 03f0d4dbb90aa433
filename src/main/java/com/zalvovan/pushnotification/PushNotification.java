/*
 * Static entry points for notification permission, channels, remote push tokens and local
 * notifications. Each call logs through DLog and hands the work to a manager, mostly a shared
 * singleton. Permission results use the PERMISSION_CODE values: NONE where no runtime permission
 * applies, GRANTED or DENIED otherwise. requestNotificationPermission either answers NONE at once
 * or passes the answer on from the permission manager's callback.
 */
package com.zalvovan.pushnotification;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.zalvovan.pushnotification.local.LocalNotificationManager;
import com.zalvovan.pushnotification.notification.NotificationChannelManager;
import com.zalvovan.pushnotification.notification.NotificationUtils;
import com.zalvovan.pushnotification.permission.PermissionRequestManager;
import com.zalvovan.pushnotification.preference.CPPNativeShredPref;
import com.zalvovan.pushnotification.preference.NotificationSharedPref;
import com.zalvovan.pushnotification.remote.RemoteNotificationManager;
import com.zalvovan.pushnotification.util.DLog;

public class PushNotification {
    public static int PERMISSION_CODE_NONE = -99;
    public static int PERMISSION_CODE_GRANTED = 0;
    public static int PERMISSION_CODE_DENIED = -1;

    public interface NotificationPermissionResultListener {
        void onRequestPermissionResult(int result);
    }

    public interface RemotePushTokenListener {
        void onNewToken(String token);
    }

    /**
     * Below API 33 (TIRAMISU) notifications need no runtime permission, so the result stays NONE;
     * from 33 on it is GRANTED or DENIED from areNotificationsEnabled.
     */
    public static int getCurrentNotificationPermissionCode(Context context) {
        DLog.d("Call getCurrentNotificationPermissionCode");
        int result = PERMISSION_CODE_NONE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            result = PermissionRequestManager.getInstance().areNotificationsEnabled(context) ? PERMISSION_CODE_GRANTED : PERMISSION_CODE_DENIED;
        }
        return result;
    }

    public static void updateCustomChannels(Context context) {
        DLog.d("Call updateCustomChannels");
        new NotificationChannelManager().updateCustomChannels(context);
    }

    public static int getNotificationSetting(Context context) {
        DLog.d("Call getNotificationSetting");
        // Maps enabled to 2 and anything else to 1, a different scale from the PERMISSION_CODE
        // values.
        return NotificationUtils.isNotificationEnabled(context) ? 2 : 1;
    }

    public static void requestNotificationPermission(Context context, final NotificationPermissionResultListener listener) {
        DLog.d("Call requestNotificationPermission");
        // There are three cases. Below API 33 nothing is requested and NONE is sent. On 33 or
        // later with a target of 33 or more, POST_NOTIFICATIONS is requested and the listener
        // later gets GRANTED or DENIED. On 33 or later with a lower target, the default channel is
        // created, which is when Android 13 shows its own prompt for such apps, and NONE is sent
        // at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (isTargetingMoreThanTiramisu(context)) {
                String[] permission = {Manifest.permission.POST_NOTIFICATIONS};
                PermissionRequestManager.getInstance().requestPermission(context, permission, new PermissionRequestManager.PermissionsResultListener() {
                    @Override
                    public void onRequestPermissionsResult(String[] permissions, int[] grantResults, boolean isGranted) {
                        final int result = isGranted ? PERMISSION_CODE_GRANTED : PERMISSION_CODE_DENIED;
                        listener.onRequestPermissionResult(result);
                    }
                });

                // Returning here keeps the fall-through NONE call from firing before the real
                // result.
                return;
            } else {
                NotificationChannelManager channelManager = new NotificationChannelManager();
                channelManager.createDefaultChannel(context);
            }
        }
        listener.onRequestPermissionResult(PERMISSION_CODE_NONE);
    }

    /**
     * Tests for a target of at least 33. getTargetSdkVersion(String) exists only from API 31 (S);
     * below that, or when the package lookup fails, the value stays 0 and the result is false.
     */
    private static boolean isTargetingMoreThanTiramisu(Context context) {
        int targetSdkVersion = 0;
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            try {
                targetSdkVersion = context.getPackageManager().getTargetSdkVersion(context.getPackageName());
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        return targetSdkVersion >= Build.VERSION_CODES.TIRAMISU;
    }

    public static void openAppNotificationSettings(Context context) {
        DLog.d("Call openAppNotificationSettings");
        PermissionRequestManager.getInstance().openAppNotificationSettings(context);
    }

    public static void requestRemotePushToken(Context context, final RemotePushTokenListener listener) {
        CPPNativeShredPref.getInstance().setUseLog();
        DLog.d("Call requestRemotePushToken");
        RemoteNotificationManager.getInstance().requestRemotePushToken(new RemoteNotificationManager.RemotePushTokenListener() {
            @Override
            public void onComplete(String token) {
                DLog.d("onNewToken : " + token);
                listener.onNewToken(token);
            }
        });
    }

    public static void cancelAllLocalNotifications(Context context) {
        DLog.d("Call cancelAllLocalNotifications");
        LocalNotificationManager localNotificationManager = LocalNotificationManager.getInstance();
        localNotificationManager.cancelAllLocalNotifications(context);
    }

    public static boolean cancelLocalNotification(Context context, int id) {
        DLog.d("Call cancelLocalNotification : " + id);
        LocalNotificationManager localNotificationManager = LocalNotificationManager.getInstance();
        return localNotificationManager.cancelLocalNotification(context, id);
    }

    public static void setRemoteSettingResponse(String response) {
        DLog.d("Call setRemoteSettingResponse : " + response);
        NotificationSharedPref.getInstance().saveRemoteSettingResponse(response);
    }

    public static int setLocalNotification(String title, String message, int delay, int weight,
                                           String groupId, String ticker, String category,
                                           String currentTheme, String customPriority, String customSound, Context context) {

        // Shorter form that passes an empty extra string.
        return setLocalNotification(title, message, delay, weight,
                groupId, ticker, category,
                currentTheme, customPriority, customSound, "", context);
    }

    public static int setLocalNotification(String title, String message, int delay, int weight,
                                           String groupId, String ticker, String category,
                                           String currentTheme, String customPriority, String customSound, String extra, Context context) {
        // Null strings become empty so the manager never receives null. The arguments are handed
        // on by meaning; weight, ticker, category, currentTheme, customPriority and customSound
        // have no place in the manager.
        if (title == null) title = "";
        if (message == null) message = "";
        if (groupId == null) groupId = "";
        if (extra == null) extra = "";

        LocalNotificationManager localNotificationManager = LocalNotificationManager.getInstance();
        // groupId becomes the int id: empty gives 0, "12" gives 12, and text that is not a decimal
        // int makes Integer.parseInt throw NumberFormatException. The returned int is whatever the
        // manager returns.
        return localNotificationManager.setLocalNotification(message,
                                                            title,
                                                            groupId.isEmpty() ? 0 : Integer.parseInt(groupId),
                                                            delay,
                                                            "",
                                                            "",
                                                            extra,
                                                            "",
                                                            "",
                                                            "",
                                                            "", context);
    }

}
