/*
 * Stand-in for the Pgyer SDK, which no registry serves: hears the result of an update check.
 * result is the newest release as JSON: {"versionName": ..., "downloadURL": ...}.
 */
package com.pgyersdk.update;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.pgyersdk.javabean.AppBean;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class UpdateManagerListener {
	public abstract void onUpdateAvailable(String result);

	public abstract void onNoUpdateAvailable();

	public static AppBean getAppBeanFromString(String result) {
		try {
			JSONObject release = new JSONObject(result);
			return new AppBean(release.getString("versionName"), release.getString("downloadURL"));
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Hands the download of the release to the browser.
	 */
	public static void startDownloadTask(Activity activity, String downloadURL) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadURL)));
	}
}
