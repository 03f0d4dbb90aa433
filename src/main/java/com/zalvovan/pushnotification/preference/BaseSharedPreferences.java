/*
 * Typed helpers over a SharedPreferences that each subclass supplies through getPreferences.
 * Getters without a default fall back to false, an empty string or zero. Setters write with apply,
 * so later reads in the same process see the new value while the disk write finishes in the
 * background. Subclasses must have their preferences ready before any call, because getPreferences
 * is used without a null check.
 */
package com.zalvovan.pushnotification.preference;

import android.content.SharedPreferences;

import java.util.Set;

/**
 * Class for , Base SharedPreferences
 */
abstract class BaseSharedPreferences {

	/**
	 * Must return a non-null instance; every helper calls it on each use.
	 */
	abstract SharedPreferences getPreferences();

	// boolean Start
	boolean getBoolean(String key) {
		return getBoolean(key, false);
	}
	boolean getBoolean(String key, boolean defValue) {
		return getPreferences().getBoolean(key, defValue);
	}

	void setBoolean(String key, boolean value) {
		getPreferences().edit().putBoolean(key, value).apply();
	}
	// boolean End

	// string Start
	String getString(String key) {
		return getString(key, "");
	}

	String getString(String key, String defValue) {
		return getPreferences().getString(key, defValue);
	}

	void setString(String key, String value) {
		getPreferences().edit().putString(key, value).apply();
	}
	// string End

	// Long Start
	Long getLong(String key) {
		return getLong(key, 0L);
	}

	Long getLong(String key, Long defValue) {
		// The boxed default is unboxed for the platform call, so passing a null defValue throws
		// NullPointerException.
		return getPreferences().getLong(key, defValue);
	}

	void setLong(String key, Long value) {
		getPreferences().edit().putLong(key, value).apply();
	}
	// Long End

	// StringSet Start
	Set<String> getStringSet(String key, Set<String> defValue) {
		return getPreferences().getStringSet(key, defValue);
	}

	void setStringSet(String key, Set<String> value) {
		getPreferences().edit().putStringSet(key, value).apply();
	}
	// StringSet End

	// int Start
	int getInt(String key) {
		return getInt(key, 0);
	}
	int getInt(String key, int defValue) {
		return getPreferences().getInt(key, defValue);
	}

	void setInt(String key, int value) {
		getPreferences().edit().putInt(key, value).apply();
	}
	// int End

	/**
	 * Delete SharedPreferences Data
	 */
	void clearAllSharedPrefData() {
		// Removes every key in the subclass's preferences file, not only keys written through
		// these helpers.
		getPreferences().edit().clear().apply();
	}
}
