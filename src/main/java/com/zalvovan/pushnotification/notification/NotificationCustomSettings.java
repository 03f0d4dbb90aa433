/*
 * Loads custom notification channel settings from two sources and keeps them in one shared
 * instance: the app's res/xml/custom_notification_settings.xml file and a remote settings response
 * saved in preferences. loadCustomSettings is the entry point and should run before the getters,
 * since it fills the local and remote lists that the getters read. Local XML is parsed once per
 * process; the remote response is parsed again only when the saved string changes. After both
 * sources load, the current channel ids are compared with the ids saved last time, and any that
 * disappeared are recorded so callers can remove those channels.
 */
package com.zalvovan.pushnotification.notification;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.zalvovan.pushnotification.data.NotificationPayload;
import com.zalvovan.pushnotification.data.NotificationSettings;
import com.zalvovan.pushnotification.preference.NotificationSharedPref;
import com.zalvovan.pushnotification.util.DLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationCustomSettings {

    /**
     * Looked up by name at runtime through getIdentifier, so the file must sit in res/xml under
     * exactly this name.
     */
    private static String XML_FILE_NAME = "custom_notification_settings";
    private static NotificationCustomSettings instance = null;

    /**
     * Filled only by checkRemovedChannel and never cleared here, so ids stay recorded for the life
     * of the process.
     */
    private ArrayList<String> removedChannelIdList = new ArrayList<>();
    /**
     * Parsed from the XML, used for TYPE_LOCAL_PUSH lookups; the remote list below is used for
     * every other send type.
     */
    private ArrayList<NotificationSettings> localNotificationSettingsList = new ArrayList<>();
    private ArrayList<NotificationSettings> remoteNotificationSettingsList = new ArrayList<>();
    /**
     * Stays null unless a defaultNotification tag with at least one attribute is found.
     */
    private NotificationSettings defaultNotificationSettings = null;
    private boolean isLocalSettingsLoaded = false;
    private boolean isRemoteSettingsLoaded = false;
    /**
     * Last response string parsed, used to skip reparsing when the saved response has not changed.
     */
    private String remoteSettingStr = "";

    private NotificationCustomSettings() {}

    /**
     * Records ids that were saved before but are absent now, then overwrites the saved set with
     * the current one. Example: saved {a, b}, current {b, c} gives removed [a] and saved {b, c}.
     * On a first run the saved set is empty, so nothing is recorded.
     */
    private void checkRemovedChannel(HashSet<String> channelIdSet) {
        Set<String> savedChannelIdSet = NotificationSharedPref.getInstance().loadCustomChannelIdList();
        Set<String> currentChannelIdSet = channelIdSet;
        if (!savedChannelIdSet.isEmpty()) {
            for (String channelId : savedChannelIdSet) {
                if (!currentChannelIdSet.contains(channelId)) {
                    removedChannelIdList.add(channelId);
                }
            }
        }
        NotificationSharedPref.getInstance().saveCustomChannelIdList(currentChannelIdSet);
    }

    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public static synchronized NotificationCustomSettings getInstance() {
        if (instance == null) {
            instance = new NotificationCustomSettings();
        }
        return instance;
    }

    /**
     * Keeps the language part of a locale in lower case: "ko_KR" gives "ko" and "EN" gives "en".
     * Empty input maps to "default", the same key the XML parser uses for names that have no
     * language suffix.
     */
    private String getLanguageFromLocalStr(String localStr) {
        if (localStr.isEmpty()) {
            return "default";
        }
        return localStr.split("_")[0].toLowerCase();
    }

    /**
     * Synchronized and guarded by isLocalSettingsLoaded, so the XML is read at most once after a
     * successful or missing-file pass. A parse exception leaves the flag false, so a later call
     * tries again.
     */
    private synchronized void getLocalSettings(Context context) {

        DLog.d("getLocalSettings : "+isLocalSettingsLoaded);
        if (isLocalSettingsLoaded) {
            return;
        }

        int resourceId = context.getResources().getIdentifier(XML_FILE_NAME, "xml", context.getPackageName());

        // A missing resource is treated as loaded so the lookup is not repeated on every call.
        if (resourceId <= 0) {
            DLog.e("res/xml/" + XML_FILE_NAME + ".xml file is not found.");
            isLocalSettingsLoaded = true;
            return;
        }

        try (XmlResourceParser parser = context.getResources().getXml(resourceId)) {

            int eventType = parser.getEventType();
            while (eventType != XmlResourceParser.END_DOCUMENT) {
                if (eventType == XmlResourceParser.START_TAG) {
                    String tagName = parser.getName();
                    // Each localNotification tag becomes one settings entry built from its
                    // attributes; the tag's children are not read.
                    if (tagName.equalsIgnoreCase("localNotification")) {
                        NotificationSettings settings = new NotificationSettings();
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            String attributeName = parser.getAttributeName(i);
                            String attributeValue = parser.getAttributeValue(i);
                            if (attributeName.equalsIgnoreCase("channelId")) {
                                settings.channelId = attributeValue;
                            } else if (attributeName.equalsIgnoreCase("channelName")) {
                                // An unsuffixed name is stored under "default", the fallback key
                                // when no language-specific name matches.
                                settings.channelNameMap.put("default", attributeValue);
                            } else if (attributeName.equalsIgnoreCase("channelDescription")) {
                                settings.channelDescriptionMap.put("default", attributeValue);
                            } else if (attributeName.toLowerCase().contains("channelName-".toLowerCase())) {
                                settings.channelNameMap.put(attributeName.replace("channelName-",""), attributeValue);
                            } else if (attributeName.toLowerCase().contains("channelDescription-".toLowerCase())) {
                                settings.channelDescriptionMap.put(attributeName.replace("channelDescription-",""), attributeValue);
                            } else if (attributeName.equalsIgnoreCase("defaultLanguage")) {
                                settings.defaultLanguage = attributeValue;
                            } else if (attributeName.equalsIgnoreCase("showBadge")) {
                                // Only the literal "false", in any case, changes showBadge; any
                                // other value leaves the NotificationSettings default.
                                if (parser.getAttributeValue(i).equalsIgnoreCase("false")) {
                                    settings.showBadge = false;
                                }
                            } else if (attributeName.equalsIgnoreCase("importance")) {
                                settings.importance = attributeValue;
                            } else if (attributeName.equalsIgnoreCase("notificationIconColor")) {
                                settings.notificationIconColor = attributeValue;
                            } else if (attributeName.equalsIgnoreCase("groupNotificationIconColor")) {
                                settings.groupNotificationIconColor = attributeValue;
                            }
                        }
                        // Entries without a channelId are dropped, so every stored local entry has
                        // a non-empty id.
                        if (!settings.channelId.isEmpty()) {
                            localNotificationSettingsList.add(settings);
                        }
                    } else if (tagName.equalsIgnoreCase("defaultNotification")) {
                        int attributeCount = parser.getAttributeCount();
                        if (attributeCount > 0) {
                            // Each defaultNotification tag that has attributes replaces the
                            // previous object, so the last such tag wins.
                            defaultNotificationSettings = new NotificationSettings();
                            for (int i = 0; i < attributeCount; i++) {
                                String attributeName = parser.getAttributeName(i);
                                String attributeValue = parser.getAttributeValue(i);
                                if (attributeName.equalsIgnoreCase("notificationIconColor")) {
                                    defaultNotificationSettings.notificationIconColor = attributeValue;
                                } else if (attributeName.equalsIgnoreCase("groupNotificationIconColor")) {
                                    defaultNotificationSettings.groupNotificationIconColor = attributeValue;
                                }
                            }
                        }
                    }
                }
                eventType = parser.next();
            }
            // Set only after the whole document has been walked without an exception.
            isLocalSettingsLoaded = true;
        } catch (Exception e) {
            DLog.e(XML_FILE_NAME + ".xml file parsing fail.");
            e.printStackTrace();
        }
    }

    /**
     * Builds settings from a flat JSON object whose name and description maps are nested JSON
     * strings. If either map key is missing, optString returns "" and new JSONObject("") throws,
     * so the method returns null instead of a partial object.
     */
    private NotificationSettings getNotificationSettingsFromJsonObject(JSONObject jsonObject) {
        try {
            NotificationSettings settings = new NotificationSettings();
            settings.channelId = jsonObject.optString("channelId");
            settings.defaultLanguage = jsonObject.optString("defaultLanguage");
            // optBoolean yields false when showBadge is absent.
            settings.showBadge = jsonObject.optBoolean("showBadge");
            settings.importance = jsonObject.optString("importance");
            settings.notificationIconColor = jsonObject.optString("notificationIconColor");
            settings.groupNotificationIconColor = jsonObject.optString("groupNotificationIconColor");

            HashMap<String, String> channelNameMap = new HashMap<>();
            String channelNameMapStr = jsonObject.optString("channelNameMap");
            JSONObject channelNameMapJsonObject = new JSONObject(channelNameMapStr);
            Iterator<String> iterator = channelNameMapJsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = channelNameMapJsonObject.getString(key);
                channelNameMap.put(key, value);
            }
            settings.channelNameMap = channelNameMap;

            HashMap<String, String> channelDescriptionMap = new HashMap<>();
            String channelDescriptionMapStr = jsonObject.optString("channelDescriptionMap");
            JSONObject channelDescriptionMapJsonObject = new JSONObject(channelDescriptionMapStr);
            Iterator<String> iter = channelDescriptionMapJsonObject.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                String value = channelDescriptionMapJsonObject.getString(key);
                channelDescriptionMap.put(key, value);
            }
            settings.channelDescriptionMap = channelDescriptionMap;
            return settings;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Rebuilds the remote list from the saved response unless this exact string was already
     * parsed. An empty response leaves the list as it was but is still recorded as loaded.
     */
    private void getRemoteSettings() {
        String remoteSettingsResponse = NotificationSharedPref.getInstance().loadRemoteSettingResponse();
        DLog.d("remoteSettingsResponse: "+remoteSettingsResponse);

        if (isRemoteSettingsLoaded && remoteSettingStr.equals(remoteSettingsResponse)) {
            return;
        }

        if (!remoteSettingsResponse.isEmpty()) {
            remoteNotificationSettingsList.clear();
            try {
                JSONObject remoteSettingsResponseJson = new JSONObject(remoteSettingsResponse);
                // errorCode and errorMessage are only logged; they do not stop parsing.
                int errorCode = remoteSettingsResponseJson.optInt("errorCode");
                String errorMessage = remoteSettingsResponseJson.optString("errorMessage");
                JSONObject resultData = remoteSettingsResponseJson.optJSONObject("resultData");
                if (resultData != null) {
                    String gameCode = resultData.optString("gameCode");
                    String channelType = resultData.optString("channelType");
                    JSONArray channelList = resultData.optJSONArray("channelList");
                    String channelDefaultLocale = resultData.optString("channelDefaultLocale");
                    String defaultLocale = getLanguageFromLocalStr(channelDefaultLocale);

                    DLog.d("---- CustomRemoteChannels ----");
                    DLog.d("errorCode: "+errorCode);
                    DLog.d("errorMessage: "+errorMessage);
                    DLog.d("gameCode: "+gameCode);
                    DLog.d("channelType: "+channelType);
                    DLog.d("channelDefaultLocale: "+channelDefaultLocale);

                    // channelList is an array of arrays: each inner array is one channel, with one
                    // object per locale.
                    if (channelList != null) {
                        for (int i = 0; i < channelList.length(); i++) {
                            JSONArray channelInfoList = channelList.optJSONArray(i);
                            NotificationSettings settings = new NotificationSettings();

                            for (int j = 0; j < channelInfoList.length(); j++) {
                                try {
                                    JSONObject channelInfo = channelInfoList.getJSONObject(j);

                                    int seq = channelInfo.optInt("seq");
                                    String id = channelInfo.optString("id");
                                    String name = channelInfo.optString("name");
                                    String description = channelInfo.optString("description");
                                    String notificationIconColor = channelInfo.optString("notificationIconColor");
                                    String locale = channelInfo.optString("locale");
                                    String lang = getLanguageFromLocalStr(locale);

                                    // The first entry's id and the first non-empty icon color win,
                                    // while names and descriptions are keyed by language. Example:
                                    // entries {id "c1", locale "en_US", name "News"} and {id "c1",
                                    // locale "ko_KR"} give channelId "c1" and name keys "en" and
                                    // "ko". An entry with an empty locale lands under "default".
                                    if (settings.channelId.isEmpty()) {
                                        settings.channelId = id;
                                    }
                                    settings.channelNameMap.put(lang, name);
                                    settings.channelDescriptionMap.put(lang, description);
                                    if (settings.notificationIconColor.isEmpty()) {
                                        settings.notificationIconColor = notificationIconColor;
                                    }

                                    DLog.d("---- ChannelInfo ----");
                                    DLog.d("seq: " + seq);
                                    DLog.d("id: " + id);
                                    DLog.d("name: " + name);
                                    DLog.d("description: " + description);
                                    DLog.d("notificationIconColor: " + notificationIconColor);
                                    DLog.d("locale: " + locale);
                                    DLog.d("language: " + lang);
                                    DLog.d("---------------------");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            // An empty channelDefaultLocale maps to "default", which leaves
                            // defaultLanguage unchanged.
                            if (!defaultLocale.equals("default")) {
                                settings.defaultLanguage = defaultLocale;
                            }

                            // A channel whose entries supplied no id is discarded.
                            if (!settings.channelId.isEmpty()) {
                                remoteNotificationSettingsList.add(settings);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Marked loaded even after a JSON failure, so an identical bad string is not reparsed on
        // every call.
        isRemoteSettingsLoaded = true;
        remoteSettingStr = remoteSettingsResponse;
    }

    /**
     * Returns a new list with local entries first, then remote ones. Changing the list does not
     * affect this instance, but the NotificationSettings objects inside are the same ones.
     */
    public ArrayList<NotificationSettings> getAllNotificationSettings() {

        ArrayList<NotificationSettings> settingsList = new ArrayList<>();
        settingsList.addAll(localNotificationSettingsList);
        settingsList.addAll(remoteNotificationSettingsList);

        return settingsList;
    }

    public NotificationSettings getDefaultNotificationSettings() {

        return defaultNotificationSettings;
    }

    /**
     * Linear search by exact, case-sensitive id in the list for the send type; returns null when
     * nothing matches.
     */
    public NotificationSettings getNotificationSettingsFromChannelId(NotificationPayload.SendType sendType, String channelId) {

        ArrayList<NotificationSettings> temp = sendType == NotificationPayload.SendType.TYPE_LOCAL_PUSH ?
                localNotificationSettingsList : remoteNotificationSettingsList;

        for (NotificationSettings settings : temp) {
            if (settings.channelId.equals(channelId)) {
                return settings;
            }
        }
        return null;
    }

    /**
     * Returns the internal list itself, so callers see later additions.
     */
    public ArrayList<String> getRemovedChannelIdList() {
        return removedChannelIdList;
    }

    /**
     * Local settings load before remote ones, and both must be loaded before the removed-channel
     * comparison below can run.
     */
    public void loadCustomSettings(Context context) {
        // Load setting file on res/xml
        getLocalSettings(context);

        // Load the saved remote settings response
        getRemoteSettings();

        ArrayList<NotificationSettings> listChannel = getAllNotificationSettings();
        // The comparison runs only while no removal has been recorded. Once one is recorded, later
        // calls in this process neither compare again nor update the saved id set.
        if (isRemoteSettingsLoaded && isLocalSettingsLoaded && !listChannel.isEmpty() && removedChannelIdList.isEmpty()) {
            HashSet<String> currentChannelIdSet = new HashSet<>();
            for (NotificationSettings channel : listChannel) {
                currentChannelIdSet.add(channel.channelId);
            }
            checkRemovedChannel(currentChannelIdSet);
        }

        DLog.i("isRemoteSettingsLoaded : " + isRemoteSettingsLoaded + "/ size : " + remoteNotificationSettingsList.size());
        for (int i = 0; i < remoteNotificationSettingsList.size(); i++) {
            DLog.i("remoteNotificationSettingsList[" + i + "] : " + remoteNotificationSettingsList.get(i).toJsonObject());
        }
        DLog.i("isLocalSettingsLoaded : " + isLocalSettingsLoaded + "/ size : " + localNotificationSettingsList.size());
        for (int i = 0; i < localNotificationSettingsList.size(); i++) {
            DLog.i("localNotificationSettingsList[" + i + "] : " + localNotificationSettingsList.get(i).toJsonObject());
        }
    }

    /**
     * True only when both sources have loaded and each contributed at least one channel with an
     * id. Since both parsers already drop entries without ids, this amounts to both lists being
     * non-empty.
     */
    public boolean useOnlyCustomChannels() {
        if (!isRemoteSettingsLoaded || !isLocalSettingsLoaded) {
            return false;
        }

        boolean isExistLocalCustomChannel = false;
        boolean isExistRemoteCustomChannel = false;
        if (!localNotificationSettingsList.isEmpty()) {
            for (NotificationSettings settings : localNotificationSettingsList) {
                if (!settings.channelId.isEmpty()) {
                    isExistLocalCustomChannel = true;
                    break;
                }
            }
        }

        if (!remoteNotificationSettingsList.isEmpty()) {
            for (NotificationSettings settings : remoteNotificationSettingsList) {
                if (!settings.channelId.isEmpty()) {
                    isExistRemoteCustomChannel = true;
                    break;
                }
            }
        }

        return isExistLocalCustomChannel && isExistRemoteCustomChannel;
    }
}
