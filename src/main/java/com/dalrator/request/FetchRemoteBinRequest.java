package com.dalrator.request;

import android.os.AsyncTask;
import android.util.Log;

import com.dalrator.utils.Constants;
import com.dalrator.utils.FileUtils;

import java.io.File;
import java.net.HttpURLConnection;

/**
 * Downloads the IR binary "ykir_" + protocol + "_" + remote into FileUtils' binary folder. A UCON
 * below V1.4.0 takes the first binary format (binary version "1"), served at
 * REMOTE_PROTOCOL_DOWNLOAD_URL; later ones take the second, at REMOTE_PROTOCOL_DOWNLOAD_URL_II.
 * Run it with execute(""); the callback is called on the main thread.
 */
public class FetchRemoteBinRequest extends AsyncTask<String, Void, File> {
	private static final String TAG = FetchRemoteBinRequest.class.getSimpleName();
	private static final int TIMEOUT = 10000;

	private final int mCategoryId;
	private final String mUrl;
	private final DownloadRequestCallback mCallback;

	public interface DownloadRequestCallback {
		void onSuccess(File file);

		void onFailure(String url);
	}

	public FetchRemoteBinRequest(int categoryId, String remote, String protocol, String version,
			DownloadRequestCallback callback) {
		mCategoryId = categoryId;
		String base = version.compareTo("V1.4.0") < 0 ? Constants.REMOTE_PROTOCOL_DOWNLOAD_URL
				: Constants.REMOTE_PROTOCOL_DOWNLOAD_URL_II;
		mUrl = base + protocol + "_" + remote;
		mCallback = callback;
	}

	@Override
	protected File doInBackground(String... params) {
		Log.d(TAG, "download " + mUrl + " for category " + mCategoryId);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new java.net.URL(mUrl).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestProperty("User-Agent", Constants.USER_AGENT);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, mUrl + " answered HTTP " + connection.getResponseCode());
				return null;
			}
			File file = FileUtils.createRemoteProtocolFile(mUrl);
			if (file != null && FileUtils.write(file, connection.getInputStream())) {
				return file;
			}
		} catch (Exception e) {
			Log.w(TAG, mUrl + " failed: " + e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(File file) {
		if (file != null) {
			mCallback.onSuccess(file);
		} else {
			mCallback.onFailure(mUrl);
		}
	}
}
