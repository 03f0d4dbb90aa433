/*
 * Creates, refreshes and deletes Android notification channels from the custom settings held by
 * NotificationCustomSettings, with a fixed "default" channel as the fallback. createChannel picks
 * the channel for one payload and always returns an id usable for posting. updateCustomChannels
 * syncs the device's channels to the whole settings list. Channel operations are skipped below
 * Android O, but ids are still returned there.
 */
package com.zalvovan.pushnotification.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;

import com.zalvovan.pushnotification.data.NotificationPayload;
import com.zalvovan.pushnotification.data.NotificationSettings;
import com.zalvovan.pushnotification.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class NotificationChannelManager {

    /**
     * Builds a channel from one settings entry, with private lock-screen visibility and green
     * lights, and registers it. Registering an id that already exists updates that channel instead
     * of adding a second one. Returns the settings id even below O, where nothing is created.
     */
    private String createCustomChannel(Context context, NotificationSettings settings) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(settings.channelId
                    , settings.getChannelNameByDeviceLanguage(), settings.getImportance());
            channel.setDescription(settings.getChannelDescriptionByDeviceLanguage());
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            channel.setLightColor(Color.GREEN);
            channel.enableLights(true);
            channel.setShowBadge(settings.showBadge);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }

        return settings.channelId;
    }

    private void deleteNotificationChannel(Context context, ArrayList<String> removedChannelIds) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            for (String channelId : removedChannelIds) {
                notificationManager.deleteNotificationChannel(channelId);
            }
        }
    }

    /**
     * True when the app's target SDK is Tiramisu (API 33) or higher.
     */
    private boolean isTargetingMoreThanTiramisu(Context context) {
        return context.getApplicationContext().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.TIRAMISU;
    }

    public String createChannel(Context context, NotificationPayload payload) {
        String channelId = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Settings are reloaded on every call, then looked up by send type and custom channel
            // id.
            NotificationCustomSettings.getInstance().loadCustomSettings(context);
            NotificationSettings settings = NotificationCustomSettings.getInstance().getNotificationSettingsFromChannelId(
                    payload.pushSendType, payload.customChannelId);

            // A missing entry, or one with an empty id, leaves channelId empty so the default
            // channel is used below. Below O this block is skipped and the result is always
            // "default".
            if (settings != null && !settings.channelId.isEmpty()) {
                channelId = createCustomChannel(context, settings);
            }
        }

        if (TextUtils.isEmpty(channelId)) {
            channelId = createDefaultChannel(context);
        }

        return channelId;
    }

    /**
     * Uses high importance and the app label as its name. "default" is returned on every API
     * level, so callers always get an id.
     */
    public String createDefaultChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("default"
                    , Utils.getApplicationLabel(context), NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("");
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            channel.setLightColor(Color.GREEN);
            channel.enableLights(true);
            channel.enableVibration(true);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }

        return "default";
    }

    public void updateCustomChannels(Context context) {
        // Settings are loaded before the version check, so this runs even where everything else is
        // skipped.
        NotificationCustomSettings.getInstance().loadCustomSettings(context);
        ArrayList<NotificationSettings> settings = NotificationCustomSettings.getInstance().getAllNotificationSettings();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // With no custom settings, nothing is created or deleted: neither the removed ids nor
            // the default channel.
            if (settings.size() > 0) {
                // Apps targeting API 33 or later get every configured channel created. Older
                // targets only touch channels already on the device; a new id is created later by
                // createChannel when a payload asks for it.
                if (isTargetingMoreThanTiramisu(context)) {
                    for (NotificationSettings setting : settings) {
                        createCustomChannel(context, setting);
                    }
                } else {
                    // Only refresh custom channels that already exist on the device
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    List<NotificationChannel> channels = notificationManager.getNotificationChannels();
                    for (final NotificationChannel channel : channels) {
                        // Each existing channel is compared with every setting, and a match
                        // re-registers it with the current names and options.
                        for (NotificationSettings setting : settings) {
                            if (channel.getId().equals(setting.channelId)) {
                                createCustomChannel(context, setting);
                            }
                        }
                    }
                }

                // Deletion runs after creation, so an id that is both configured and listed as
                // removed ends up deleted.
                ArrayList<String> removedChannelIds = NotificationCustomSettings.getInstance().getRemovedChannelIdList();
                if (!removedChannelIds.isEmpty()) {
                    deleteNotificationChannel(context, removedChannelIds);
                }

                // The fixed "default" channel is deleted when only custom channels are wanted.
                // createChannel can still recreate it for a payload with no matching setting.
                if (NotificationCustomSettings.getInstance().useOnlyCustomChannels()) {
                    ArrayList<String> removedDefaultChannelId = new ArrayList<>();
                    removedDefaultChannelId.add("default");
                    deleteNotificationChannel(context, removedDefaultChannelId);
                }
            }
        }
    }

}
