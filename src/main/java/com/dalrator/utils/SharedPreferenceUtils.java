/*
 * Reads and writes the app's settings in one private preferences file. The getters fall back to
 * the default they are given, and each restore method saves a single value. Every write goes
 * through apply(), which updates memory at once and saves to disk in the background.
 */
package com.dalrator.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in one shared preferences file.
 */
public class SharedPreferenceUtils {
	private static final String PREFERENCE_NAME = "ucon_preferences";
	private SharedPreferences mPreferences;

	private SharedPreferenceUtils(Context context) {
		// Using the application context means the activity passed in is not held by the instance.
		mPreferences = context.getApplicationContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Android keeps one SharedPreferences object per file, so every instance reads and writes the
	 * same values.
	 */
	public static SharedPreferenceUtils getInstance(Context context) {
		return new SharedPreferenceUtils(context);
	}

	public String getString(String key) {
		// Gives null when the key was never saved.
		return mPreferences.getString(key, null);
	}

	public String getString(String key, String defValue) {
		return mPreferences.getString(key, defValue);
	}

	public int getInt(String key, int defValue) {
		return mPreferences.getInt(key, defValue);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return mPreferences.getBoolean(key, defValue);
	}

	public void restore(String key, String value) {
		mPreferences.edit().putString(key, value).apply();
	}

	public void restore(String key, int value) {
		mPreferences.edit().putInt(key, value).apply();
	}

	public void restore(String key, boolean value) {
		mPreferences.edit().putBoolean(key, value).apply();
	}
}
