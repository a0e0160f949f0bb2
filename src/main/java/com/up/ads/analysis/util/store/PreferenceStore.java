/*
 * Static wrapper over one private SharedPreferences file. init must run before any get or put,
 * since every accessor uses the prefs field directly.
 */
package com.up.ads.analysis.util.store;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 持久化存储：一个SharedPreferences文件，缺失的值读作 0 和 ""
 */
public class PreferenceStore {

	private static SharedPreferences prefs;

	public static void init(Context context) {
		// Calling init again rebinds the store to the same file name under the new context.
		prefs = context.getSharedPreferences("avidlyanalysis_store", Context.MODE_PRIVATE);
	}

	public static boolean isInitialized() {
		return null != prefs;
	}

	public static int getInt(String key) {
		return prefs.getInt(key, 0);
	}

	public static void putInt(String key, int value) {
		// apply writes to disk asynchronously, but a get in this process sees the new value at
		// once.
		prefs.edit().putInt(key, value).apply();
	}

	public static long getLong(String key) {
		return prefs.getLong(key, 0L);
	}

	public static void putLong(String key, long value) {
		prefs.edit().putLong(key, value).apply();
	}

	public static String getString(String key) {
		return prefs.getString(key, "");
	}

	public static void putString(String key, String value) {
		prefs.edit().putString(key, value).apply();
	}

	/**
	 * saveString behaves the same as putString.
	 */
	public static void saveString(String key, String value) {
		putString(key, value);
	}
}
