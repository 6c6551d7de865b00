/*
 * Stand-in for the JPush (Jiguang) push SDK, which no registry serves: only the calls the app
 * makes. init registers this install once with a random registration ID that is kept in the app's
 * preferences; no push server is reached.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.security.SecureRandom;

public class JPushInterface {
	private static final String TAG = "JPush";
	private static final String PREFS = "jpush_stand_in";
	private static final String KEY_REGISTRATION_ID = "registration_id";
	private static boolean sDebug;

	public static void setDebugMode(boolean debug) {
		sDebug = debug;
	}

	public static void init(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs.getString(KEY_REGISTRATION_ID, null) == null) {
			StringBuilder id = new StringBuilder();
			SecureRandom random = new SecureRandom();
			for (int i = 0; i < 19; i++) {
				id.append(Integer.toHexString(random.nextInt(16)));
			}
			prefs.edit().putString(KEY_REGISTRATION_ID, id.toString()).commit();
		}
		if (sDebug) {
			Log.d(TAG, "registered as " + getRegistrationID(context));
		}
	}

	/**
	 * "" until init has registered this install.
	 */
	public static String getRegistrationID(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_REGISTRATION_ID, "");
	}
}
