/*
 * Keeps one lazily made shared instance that remembers its last toast and cancels it before
 * showing the next, so this class's messages do not queue.
 */
package com.dalrator.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows one toast at a time: a new message replaces the one on screen.
 */
public class WarnUtils {

	private static WarnUtils sInstance;
	private Toast mToast;

	public static synchronized WarnUtils getInstance() {
		if (sInstance == null) {
			sInstance = new WarnUtils();
		}
		return sInstance;
	}

	public void showToastMSG(Context context, int resId) {
		showToastMSG(context, context.getString(resId));
	}

	public void showToastMSG(Context context, String msg) {
		// Cancelling first drops the toast still on screen; the application context keeps the
		// toast from holding an activity.
		CancelToast();
		mToast = Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT);
		mToast.show();
	}

	public void CancelToast() {
		if (mToast != null) {
			mToast.cancel();
			mToast = null;
		}
	}
}
