/*
 * Reads the current screen width and height in pixels from the context's display metrics.
 */
package com.dalrator.utils;

import android.content.Context;

public class DisplayUtils {

	public static int getDisplayWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getDisplayHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
}
