/*
 * Stand-in for Umeng analytics with its online configuration: the served Umeng packages lack the
 * online configuration the app calls. Events are logged. The online parameters are the ones kept
 * in the app's "umeng_online_config" preferences; updateOnlineConfig hands them to the listener,
 * as a fetch from Umeng's servers would.
 */
package com.umeng.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.umeng.analytics.onlineconfig.UmengOnlineConfigureListener;


import org.json.JSONObject;

public class MobclickAgent {
	private static final String TAG = "MobclickAgent";
	private static final String PREFS = "umeng_online_config";
	private static boolean sDebug;
	private static UmengOnlineConfigureListener sListener;

	public static void setDebugMode(boolean debug) {
		sDebug = debug;
	}

	public static void setOnlineConfigureListener(UmengOnlineConfigureListener listener) {
		sListener = listener;
	}

	public static void updateOnlineConfig(Context context) {
		final JSONObject data = new JSONObject(prefs(context).getAll());
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (sListener != null) {
					sListener.onDataReceived(data);
				}
			}
		});
	}

	/**
	 * "" for a parameter that is not set.
	 */
	public static String getConfigParams(Context context, String key) {
		Object value = prefs(context).getAll().get(key);
		return value == null ? "" : value.toString();
	}

	public static void onEvent(Context context, String eventId) {
		if (sDebug) {
			Log.d(TAG, "event " + eventId);
		}
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
