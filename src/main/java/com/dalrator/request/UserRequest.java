package com.dalrator.request;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dalrator.bean.User;
import com.dalrator.utils.URL;

public class UserRequest extends BaseRequest {
	private static final String TAG = UserRequest.class.getSimpleName();
	private UserRequestCallback mCallback;

	public interface UserRequestCallback {
		void onUserRegistered(User user);

		void onUserBind();
	}

	public UserRequest(Context context, UserRequestCallback callback) {
		super(context);
		mCallback = callback;
	}

	/**
	 * Binds this phone to the WeChat user; userId is null while nobody has signed in.
	 * onUserBind is called once the backend has kept the binding.
	 */
	public void userBindMobile(String mobileId, String userId, String status) {
		JsonObject body = new JsonObject();
		body.addProperty("mobile_id", mobileId);
		body.addProperty("user_id", userId);
		body.addProperty("status", status);
		post(URL.URL_USER_BIND_MOBILE, body, new ResponseHandler() {
			@Override
			public void onSuccess(JsonElement entity) {
				mCallback.onUserBind();
			}

			@Override
			public void onFailure() {
				Log.w(TAG, "failed to bind mobile to user");
			}
		});
	}
}
