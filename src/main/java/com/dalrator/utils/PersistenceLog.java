package com.dalrator.utils;

import com.dalrator.service.Log;

/**
 * Debug lines that are also kept in the log file when the app's Log writes one.
 */
public class PersistenceLog {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
