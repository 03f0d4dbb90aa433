/*
 * Singleton reader for the "cpp_native_shared" preferences file, which stores its flags and log
 * settings as strings. init must run once with any context before the other methods are used.
 * After that, the getters turn the string "true" (any letter case) into booleans, can switch debug
 * logging on, and combine the common log JSON with the log URL into a CommonLogData. This class
 * writes none of these keys itself.
 */
package com.zalvovan.pushnotification.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalvovan.pushnotification.data.CommonLogData;
import com.zalvovan.pushnotification.util.DLog;

public class CPPNativeShredPref extends BaseSharedPreferences {

	private static final String SHARED_NAME_NATIVE_SHARE = "cpp_native_shared";

	public static final String KEY_PUSH_NICKNAME = "PushNickname";
	private static final String KEY_USE_LOG = "UseLog";
	private static final String KEY_COMMON_LOG_JSON = "CommonLogJson";
	private static final String KEY_LOG_URL = "LogURL";

	private static final String KEY_ALLOW_FOREGROUND_NOTICE_PUSH = "AllowForegroundNoticePush";
	private static final String KEY_ALLOW_FOREGROUND_LOCAL_PUSH = "AllowForegroundLocalPush";
	private static final String KEY_ALLOW_FOREGROUND_GAME_PUSH = "AllowForegroundGamePush";

	private SharedPreferences sharedPref;

	private static CPPNativeShredPref cppNativeShredPref;

	public static synchronized CPPNativeShredPref getInstance() {
		if (cppNativeShredPref == null) {
			cppNativeShredPref = new CPPNativeShredPref();
		}
		return cppNativeShredPref;
	}

	private CPPNativeShredPref() {
	}

	/**
	 * initialize SharedPreferences
	 *
	 * @param context the context be used for init setting
	 */
	public void init(Context context) {
		// Holds the application context's preferences so that no activity is kept alive. Until
		// this runs, getPreferences returns null and every getter throws.
		sharedPref = context.getApplicationContext().getSharedPreferences(SHARED_NAME_NATIVE_SHARE, Context.MODE_PRIVATE);
	}

	@Override
	public SharedPreferences getPreferences() {
		return sharedPref;
	}

	public String getPushNickname() {
		return getString(KEY_PUSH_NICKNAME, "");
	}

	/**
	 * A missing key reads as "", which gives false. Only "true" in any case counts as allowed:
	 * "TRUE" gives true, "1" gives false.
	 */
	public boolean isAllowForegroundNoticePush() {
		String allow = getString(KEY_ALLOW_FOREGROUND_NOTICE_PUSH);
		return allow.equalsIgnoreCase("true");
	}

	public boolean isAllowForegroundLocalPush() {
		String allow = getString(KEY_ALLOW_FOREGROUND_LOCAL_PUSH);
		return allow.equalsIgnoreCase("true");
	}

	public boolean isAllowForegroundGamePush() {
		String allow = getString(KEY_ALLOW_FOREGROUND_GAME_PUSH);
		return allow.equalsIgnoreCase("true");
	}

	// Apply use log establish
	public void setUseLog() {
		String useLog = getString(KEY_USE_LOG);

		if (useLog.equalsIgnoreCase("true")) {
			DLog.useLog = true;
		}
	}

	/**
	 * Both strings default to "" when unset and are passed to CommonLogData as stored.
	 */
	public CommonLogData getCommonLogData() {
		String commonLogJson = getString(KEY_COMMON_LOG_JSON);
		String logURL = getString(KEY_LOG_URL);
		return new CommonLogData(commonLogJson, logURL);
	}
}
