package com.dalrator.request;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dalrator.bean.Version;
import com.dalrator.utils.URL;

public class VersionRequest extends BaseRequest {
	private static final String TAG = VersionRequest.class.getSimpleName();
	private VersionRequestCallback mCallback;

	public interface VersionRequestCallback {
		void onVersionGet(Version version);
	}

	public VersionRequest(Context context, VersionRequestCallback callback) {
		super(context);
		mCallback = callback;
	}

	/**
	 * Gets the latest firmware for a kind of UCON (Constants.VERSION_TYPE and VERSION_SUB_TYPE), of
	 * a channel and hardware version. onVersionGet is called only when there is an answer.
	 */
	public void getLatestVersion(int type, int subType, int channel, int hardwareVersion) {
		JsonObject body = new JsonObject();
		body.addProperty("type", type);
		body.addProperty("sub_type", subType);
		body.addProperty("channel", channel);
		body.addProperty("hardware_version", hardwareVersion);
		post(URL.URL_GET_LATEST_VERSION, body, new ResponseHandler() {
			@Override
			public void onSuccess(JsonElement entity) {
				mCallback.onVersionGet(sGson.fromJson(entity, Version.class));
			}

			@Override
			public void onFailure() {
				Log.w(TAG, "failed to get the latest version");
			}
		});
	}
}
