/*
 * Singleton store for notification state in its own preferences file: the last notification id, a
 * set of custom channel ids, and the raw remote settings response string. init must run before any
 * load or save, because the preferences are only obtained there.
 */
package com.zalvovan.pushnotification.preference;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class NotificationSharedPref extends BaseSharedPreferences {

	private static final String SHARED_NAME_INNER_ONLY = "push_notification_shared";

	public static final String KEY_PRE_NOTIFICATION_ID = "pre_notification_id";
	public static final String KEY_CUSTOM_CHANNEL_ID_LIST = "custom_channel_id_list";
	public static final String KEY_REMOTE_SETTINGS_RESPONSE = "remote_settings_response";

	private SharedPreferences sharedPref;

	private static NotificationSharedPref notificationSharedPref;

	public static synchronized NotificationSharedPref getInstance() {
		if (notificationSharedPref == null) {
			notificationSharedPref = new NotificationSharedPref();
		}
		return notificationSharedPref;
	}

	private NotificationSharedPref() {
	}

	/**
	 * initialize SharedPreferences
	 *
	 * @param context the context be used for init setting
	 */
	public void init(Context context) {
		sharedPref = context.getApplicationContext().getSharedPreferences(SHARED_NAME_INNER_ONLY, Context.MODE_PRIVATE);
	}

	@Override
	public SharedPreferences getPreferences() {
		return sharedPref;
	}

	public int loadNotificationId() {
		// Returns 1 when no id has been saved yet.
		return getInt(KEY_PRE_NOTIFICATION_ID, 1);
	}

	public void saveNotificationId(int notificationId) {
		setInt(KEY_PRE_NOTIFICATION_ID, notificationId);
	}

	public String loadRemoteSettingResponse() {
		// Returns "" when no response has been saved.
		return getString(KEY_REMOTE_SETTINGS_RESPONSE, "");
	}

	public void saveRemoteSettingResponse(String remoteSettings) {
		setString(KEY_REMOTE_SETTINGS_RESPONSE, remoteSettings);
	}

	public Set<String> loadCustomChannelIdList() {
		// Each call passes a new empty HashSet as the default, so a missing key yields an empty
		// set, never null.
		return getStringSet(KEY_CUSTOM_CHANNEL_ID_LIST, new HashSet<String>());
	}

	/**
	 * Stored as a set, so duplicate ids collapse into one and order is not kept.
	 */
	public void saveCustomChannelIdList(Set<String> custom_channel_id_list) {
		setStringSet(KEY_CUSTOM_CHANNEL_ID_LIST, custom_channel_id_list);
	}
}
