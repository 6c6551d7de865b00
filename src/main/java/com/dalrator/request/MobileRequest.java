/*
 * Turns the Mobile bean into a Gson JSON object, adds the two coordinates beside its fields and
 * posts it to the backend; the callback gets only whether the post succeeded. The mobile must not
 * be null, since getAsJsonObject cannot be taken from the null tree Gson makes for it.
 */
package com.dalrator.request;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dalrator.bean.Mobile;
import com.dalrator.utils.URL;

public class MobileRequest extends BaseRequest {
	private MobileRequestCallback mCallback;

	public interface MobileRequestCallback {
		void onMobileUpdated(boolean result);
	}

	public MobileRequest(Context context, MobileRequestCallback callback) {
		super(context);
		mCallback = callback;
	}

	/**
	 * Reports this phone, its push registration and where it is. A coordinate may be null.
	 */
	public void updateMobile(Mobile mobile, Double longitude, Double latitude) {
		JsonObject body = sGson.toJsonTree(mobile).getAsJsonObject();
		// A null coordinate goes into the tree as a JSON null rather than being left out.
		body.addProperty("longitude", longitude);
		body.addProperty("latitude", latitude);
		post(URL.URL_UPDATE_MOBILE, body, new ResponseHandler() {
			@Override
			public void onSuccess(JsonElement entity) {
				mCallback.onMobileUpdated(true);
			}

			@Override
			public void onFailure() {
				mCallback.onMobileUpdated(false);
			}
		});
	}
}
