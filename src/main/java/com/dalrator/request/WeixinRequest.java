/*
 * Each of the four calls posts its arguments under snake_case keys to its own backend URL, and the
 * callback gets the answer parsed by Gson into the matching bean, or null when the post fails. The
 * calls share one callback object but do not depend on each other's order in this class; the
 * caller passes tokens and ids between them.
 */
package com.dalrator.request;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dalrator.bean.OAuth2;
import com.dalrator.bean.WXShareWording;
import com.dalrator.bean.WeixinUser;
import com.dalrator.utils.URL;

/**
 * WeChat sign-in through the backend, and the wording of a WeChat share. A failure gives null.
 */
public class WeixinRequest extends BaseRequest {
	private WeixinRequestCallback mCallback;

	public interface WeixinRequestCallback {
		void onWeixinAccessToken(OAuth2 oauth2Obj);

		void onWeixinRefreshToken(OAuth2 oauth2Obj);

		void onWeixinGetUserInfo(WeixinUser weixinUser);

		void onWeixinShareWording(WXShareWording wxShareWording);
	}

	public WeixinRequest(Context context, WeixinRequestCallback callback) {
		super(context);
		mCallback = callback;
	}

	/**
	 * Trades the code that WeChat gave the signing-in user for tokens.
	 */
	public void weixinAccessToken(String code) {
		JsonObject body = new JsonObject();
		body.addProperty("code", code);
		post(URL.URL_WEIXIN_ACCESS_TOKEN, body, new ResponseHandler() {
			@Override
			public void onSuccess(JsonElement entity) {
				mCallback.onWeixinAccessToken(sGson.fromJson(entity, OAuth2.class));
			}

			@Override
			public void onFailure() {
				mCallback.onWeixinAccessToken(null);
			}
		});
	}

	/**
	 * Asks the backend for fresh tokens in exchange for a refresh token; the answer is parsed into
	 * the same OAuth2 type as weixinAccessToken but reported through its own callback method.
	 */
	public void weixinRefreshToken(String refreshToken) {
		JsonObject body = new JsonObject();
		body.addProperty("refresh_token", refreshToken);
		post(URL.URL_WEIXIN_REFRESH_TOKEN, body, new ResponseHandler() {
			@Override
			public void onSuccess(JsonElement entity) {
				mCallback.onWeixinRefreshToken(sGson.fromJson(entity, OAuth2.class));
			}

			@Override
			public void onFailure() {
				mCallback.onWeixinRefreshToken(null);
			}
		});
	}

	/**
	 * Gets the WeChat profile of the user with this open id, authorised by accessToken, as a
	 * WeixinUser.
	 */
	public void weixinGetUserInfo(String accessToken, String openId) {
		JsonObject body = new JsonObject();
		body.addProperty("access_token", accessToken);
		body.addProperty("open_id", openId);
		post(URL.URL_WEIXIN_GET_USER_INFO, body, new ResponseHandler() {
			@Override
			public void onSuccess(JsonElement entity) {
				mCallback.onWeixinGetUserInfo(sGson.fromJson(entity, WeixinUser.class));
			}

			@Override
			public void onFailure() {
				mCallback.onWeixinGetUserInfo(null);
			}
		});
	}

	/**
	 * Gets the share text for this phone and WeChat user; all three arguments go to the backend as
	 * they are given.
	 */
	public void weixinShareWording(String mobileId, String openId, String nickname) {
		JsonObject body = new JsonObject();
		body.addProperty("mobile_id", mobileId);
		body.addProperty("open_id", openId);
		body.addProperty("nickname", nickname);
		post(URL.URL_WEIXIN_SHARE_WORDING, body, new ResponseHandler() {
			@Override
			public void onSuccess(JsonElement entity) {
				mCallback.onWeixinShareWording(sGson.fromJson(entity, WXShareWording.class));
			}

			@Override
			public void onFailure() {
				mCallback.onWeixinShareWording(null);
			}
		});
	}
}
