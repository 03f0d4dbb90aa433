package com.zalvovan.pushnotification.data;

import android.app.NotificationManager;
import android.graphics.Color;

import androidx.core.app.NotificationCompat;

import com.zalvovan.pushnotification.preference.CPPNativeShredPref;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSettings {
    public String channelId = "";
    /**
     * Keys are looked up as the language from CommonLogData.getLanguage(), as defaultLanguage, as
     * "en", or as the literal "default" for a single unlocalized value; the same applies to
     * channelDescriptionMap.
     */
    public HashMap<String, String> channelNameMap = new HashMap<>();
    public HashMap<String, String> channelDescriptionMap = new HashMap<>();
    public String defaultLanguage = "en";
    public boolean showBadge = true;
    public String importance = "high";
    public String notificationIconColor = "";
    public String groupNotificationIconColor = "";

    @Override
    public String toString() {
        return "NotificationSettings{" +
                "channelId='" + channelId + '\'' +
                ", channelNameMap=" + channelNameMap +
                ", channelDescriptionMap=" + channelDescriptionMap +
                ", defaultLanguage='" + defaultLanguage + '\'' +
                ", showBadge=" + showBadge +
                ", importance='" + importance + '\'' +
                ", notificationIconColor='" + notificationIconColor + '\'' +
                ", groupNotificationIconColor='" + groupNotificationIconColor + '\'' +
                '}';
    }

    /**
     * Returns 0 for an empty or unparseable string, so 0 doubles as "no color"; e.g. "#FF0000"
     * parses to 0xFFFF0000.
     */
    private int getColorInt(String colorString) {
        int icColor = 0;

        if (!colorString.isEmpty()) {
            try {
                icColor = Color.parseColor(colorString);
            } catch (IllegalArgumentException e) {
                icColor = 0;
            }
        }

        return icColor;
    }

    /**
     * Localized lookup is used when the map has more than two entries, or is non-empty without a
     * "default" key; e.g. {"default", "en"} stays unlocalized, while {"en", "ko"} is localized.
     */
    private boolean getUseLocalizationInLocalChannelDescription() {
        return channelDescriptionMap.size() > 2 ||
                (!channelDescriptionMap.isEmpty() && !channelDescriptionMap.containsKey("default"));
    }

    private boolean getUseLocalizationInLocalChannelName() {
        return channelNameMap.size() > 2 ||
                (!channelNameMap.isEmpty() && !channelNameMap.containsKey("default"));
    }

    /**
     * Falls back from the device language to defaultLanguage, then "en", then the first value in
     * HashMap iteration order that is not the string "default"; the unlocalized path reads only
     * the "default" key. A description still unresolved becomes an empty string.
     */
    public String getChannelDescriptionByDeviceLanguage() {
        String description = null;

        if (getUseLocalizationInLocalChannelDescription()) {
            CommonLogData commonLogData = CPPNativeShredPref.getInstance().getCommonLogData();

            description = channelDescriptionMap.get(commonLogData.getLanguage());

            if (description == null) {
                description = channelDescriptionMap.get(defaultLanguage);
            }

            if (description == null) {
                description = channelDescriptionMap.get("en");
            }

            if (description == null) {
                for (String value : channelDescriptionMap.values()) {
                    if (!value.equals("default")) {
                        description = value;
                        break;
                    }
                }
            }

        } else {
            description = channelDescriptionMap.get("default");
        }

        if (description == null) {
            description = "";
        }

        return description;
    }

    /**
     * Same lookup chain as getChannelDescriptionByDeviceLanguage, but an unresolved name becomes
     * "Channel", so a missing entry still yields a non-null, non-empty name.
     */
    public String getChannelNameByDeviceLanguage() {
        String name = null;

        if (getUseLocalizationInLocalChannelName()) {
            CommonLogData commonLogData = CPPNativeShredPref.getInstance().getCommonLogData();

            name = channelNameMap.get(commonLogData.getLanguage());

            if (name == null) {
                name = channelNameMap.get(defaultLanguage);
            }

            if (name == null) {
                name = channelNameMap.get("en");
            }

            if (name == null) {
                for (String value : channelNameMap.values()) {
                    if (!value.equals("default")) {
                        name = value;
                        break;
                    }
                }
            }

        } else {
            name = channelNameMap.get("default");
        }

        if (name == null) {
            name = "Channel";
        }

        return name;
    }

    public int getGroupNotificationIconColor() {
        return getColorInt(groupNotificationIconColor);
    }

    /**
     * Compared case-insensitively; any unrecognized string falls back to IMPORTANCE_HIGH, the same
     * result as the field's default "high".
     */
    public int getImportance() {
        if (importance.equalsIgnoreCase("high")) {
            return NotificationManager.IMPORTANCE_HIGH;
        } else if (importance.equalsIgnoreCase("default")) {
            return NotificationManager.IMPORTANCE_DEFAULT;
        } else if (importance.equalsIgnoreCase("low")) {
            return NotificationManager.IMPORTANCE_LOW;
        } else if (importance.equalsIgnoreCase("min")) {
            return NotificationManager.IMPORTANCE_MIN;
        } else {
            return NotificationManager.IMPORTANCE_HIGH;
        }
    }

    public int getNotificationIconColor() {
        return getColorInt(notificationIconColor);
    }

    /**
     * Mirrors getImportance for NotificationCompat builders, except that "high" and unrecognized
     * values map to PRIORITY_MAX rather than PRIORITY_HIGH.
     */
    public int getPriority() {
        if (importance.equalsIgnoreCase("high")) {
            return NotificationCompat.PRIORITY_MAX;
        } else if (importance.equalsIgnoreCase("default")) {
            return NotificationCompat.PRIORITY_DEFAULT;
        } else if (importance.equalsIgnoreCase("low")) {
            return NotificationCompat.PRIORITY_LOW;
        } else if (importance.equalsIgnoreCase("min")) {
            return NotificationCompat.PRIORITY_MIN;
        } else {
            return NotificationCompat.PRIORITY_MAX;
        }
    }

    /**
     * Both maps are copied entry by entry into nested JSON objects. A JSONException is only
     * printed, and whatever was put before it is still returned.
     */
    public String toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject jsonChannelName = new JSONObject();

            for (Map.Entry<String, String> entry : channelNameMap.entrySet()) {
                jsonChannelName.put(entry.getKey(), entry.getValue());
            }

            JSONObject jsonChannelDescription = new JSONObject();

            for (Map.Entry<String, String> entry : channelDescriptionMap.entrySet()) {
                jsonChannelDescription.put(entry.getKey(), entry.getValue());
            }

            jsonObject.put("channelId", channelId);
            jsonObject.put("channelNameMap", jsonChannelName);
            jsonObject.put("channelDescriptionMap", jsonChannelDescription);
            jsonObject.put("defaultLanguage", defaultLanguage);
            jsonObject.put("showBadge", showBadge);
            jsonObject.put("importance", importance);
            jsonObject.put("notificationIconColor", notificationIconColor);
            jsonObject.put("groupNotificationIconColor", groupNotificationIconColor);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }
}
