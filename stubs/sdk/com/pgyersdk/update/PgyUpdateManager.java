/*
 * Stand-in for the Pgyer SDK, which no registry serves: the update check. It asks the
 * distribution service at the application's PGYER_UPDATE_URL meta-data for the newest release
 * ({"status": {"code": 0}, "entity": {"versionName", "downloadURL"}}) and tells the listener, on
 * the main thread, whether its version is newer than the app's versionName. A failed check
 * counts as no update.
 */
package com.pgyersdk.update;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class PgyUpdateManager {
	private static final String TAG = "PgyUpdateManager";

	public static void register(final Activity activity, final UpdateManagerListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String release = null;
				try {
					String appVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
					ApplicationInfo info = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
					HttpURLConnection connection = (HttpURLConnection) new URL(info.metaData.getString("PGYER_UPDATE_URL")).openConnection();
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					connection.getOutputStream().write("{}".getBytes("UTF-8"));
					InputStream in = connection.getInputStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int n;
					while ((n = in.read(buffer)) > 0) {
						out.write(buffer, 0, n);
					}
					connection.disconnect();
					JSONObject newest = new JSONObject(out.toString("UTF-8")).getJSONObject("entity");
					if (isNewer(newest.getString("versionName"), appVersion)) {
						release = newest.toString();
					}
				} catch (Exception e) {
					Log.w(TAG, "update check failed: " + e);
				}
				final String result = release;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (result != null) {
							listener.onUpdateAvailable(result);
						} else {
							listener.onNoUpdateAvailable();
						}
					}
				});
			}
		}).start();
	}

	/** Compares dotted version numbers part by part, e.g. 2.10.0 is newer than 2.9.1. */
	private static boolean isNewer(String version, String current) {
		String[] a = version.split("\\.");
		String[] b = current.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? Integer.parseInt(a[i]) : 0;
			int y = i < b.length ? Integer.parseInt(b[i]) : 0;
			if (x != y) {
				return x > y;
			}
		}
		return false;
	}
}
