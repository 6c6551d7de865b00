/*
 * Sends each backend call from a fresh thread and delivers its outcome on the main thread. post
 * starts the thread, and execute does the blocking HTTP exchange: its return value reports
 * success, and a one-slot array carries the entity out. The posted Runnable then calls onSuccess
 * or onFailure.
 */
package com.dalrator.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dalrator.utils.Constants;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * A backend call: a JSON body is POSTed to an endpoint on a worker thread, and the answer
 * {"status": {"code": 0, "cause": "..."}, "entity": ...} comes back on the main thread. A code
 * other than 0, an HTTP error or no answer at all is a failure.
 */
abstract class BaseRequest {
	private static final String TAG = BaseRequest.class.getSimpleName();
	private static final int TIMEOUT = 10000;
	/**
	 * Built on the main looper, so handlers always run on the UI thread.
	 */
	private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
	protected static final Gson sGson = new Gson();

	protected final Context mContext;

	interface ResponseHandler {
		/**
		 * entity is null when the answer carries none.
		 */
		void onSuccess(JsonElement entity);

		void onFailure();
	}

	BaseRequest(Context context) {
		mContext = context;
	}

	protected void post(final String url, final JsonObject body, final ResponseHandler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A one-slot array, since the inner Runnables can capture only final variables yet
				// execute must fill in the entity.
				final JsonElement[] entity = new JsonElement[1];
				final boolean succeeded = execute(url, body.toString(), entity);
				sMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (succeeded) {
							handler.onSuccess(entity[0]);
						} else {
							handler.onFailure();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Returns true only for HTTP 200 with status.code 0; any exception, such as a non-JSON body or
	 * a missing status, turns into false.
	 */
	private static boolean execute(String url, String body, JsonElement[] entity) {
		HttpURLConnection connection = null;
		try {
			Log.d(TAG, "POST " + url + " " + body);
			connection = (HttpURLConnection) new java.net.URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			connection.setRequestProperty("User-Agent", Constants.USER_AGENT);
			OutputStream os = connection.getOutputStream();
			os.write(body.getBytes(StandardCharsets.UTF_8));
			os.close();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, url + " answered HTTP " + connection.getResponseCode());
				return false;
			}
			InputStream is = connection.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = is.read(buffer)) > 0) {
				bos.write(buffer, 0, len);
			}
			is.close();
			JsonObject response = JsonParser.parseString(bos.toString("UTF-8")).getAsJsonObject();
			// A missing status object or code throws here and is caught as a failure.
			int code = response.getAsJsonObject("status").get("code").getAsInt();
			if (code != 0) {
				Log.w(TAG, url + " answered status " + code);
				return false;
			}
			JsonElement e = response.get("entity");
			// An absent entity and a JSON null both become null, so handlers see a single empty
			// case.
			entity[0] = (e == null || e.isJsonNull()) ? null : e;
			return true;
		} catch (Exception e) {
			Log.w(TAG, url + " failed: " + e);
			return false;
		} finally {
			// Runs on every path, so the connection is released after success, failure or an
			// exception.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
