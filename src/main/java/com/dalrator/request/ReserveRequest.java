/*
 * Wraps six backend calls around subscriptions, each posting a Gson body and answering on one
 * shared callback with separate success and error methods rather than a null result. The three
 * reads pass on what Gson parsed from the response entity; create, update and delete report only
 * that they succeeded. Bodies the caller builds as org.json objects are copied into Gson trees
 * before the keys each call owns are added.
 */
package com.dalrator.request;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.dalrator.bean.RemoteInfo;
import com.dalrator.bean.Subscription;
import com.dalrator.bean.UCON;
import com.dalrator.utils.URL;

import org.json.JSONObject;

import java.util.List;

/**
 * Subscriptions: IR commands that a UCON center sends at a set time, and what they are made from.
 */
public class ReserveRequest extends BaseRequest {
	/**
	 * Set once in the constructor; every response handler reports to it, so it must not be null by
	 * the time an answer arrives.
	 */
	private ReserveRequestCallback mCallback;

	public interface ReserveRequestCallback {
		void onGetReserveHistory(List<Subscription> subscriptions);

		void onGetReserveHistoryError();

		void onGetDeviceList(List<UCON> list);

		void onGetBaseDeviceError();

		void onGetRemoteInfo(RemoteInfo remoteInfo);

		void onGetRemoteInfoError();

		void onCreateReserve();

		void onCreateReserveError();

		void onUpdateReserve();

		void onUpdateReserveError();

		void onDeleteSubscription();

		void onDeleteSubscriptionError();
	}

	public ReserveRequest(Context context, ReserveRequestCallback callback) {
		super(context);
		mCallback = callback;
	}

	/**
	 * Lists, a page at a time (the first is 0), the UCON centers bound to this phone.
	 */
	public void getBaseDeviceList(String mobileId, int page, int size) {
		JsonObject body = new JsonObject();
		body.addProperty("mobile_id", mobileId);
		body.addProperty("page", page);
		body.addProperty("size", size);
		post(URL.URL_LIST_DEVICE, body, new ResponseHandler() {
			@Override
			public void onSuccess(JsonElement entity) {
				// A JSON array of UCON objects becomes the list, so an empty page gives an empty
				// list, not the error method.
				mCallback.onGetDeviceList(sGson.<List<UCON>>fromJson(entity, new TypeToken<List<UCON>>() {}.getType()));
			}

			@Override
			public void onFailure() {
				mCallback.onGetBaseDeviceError();
			}
		});
	}

	/**
	 * Gets the IR code of a configured remote.
	 */
	public void getGetRemoteInfo(int remoteId, String binaryVersion) {
		JsonObject body = new JsonObject();
		body.addProperty("remote_id", remoteId);
		// binaryVersion names the IR binary format wanted, "1" being the first format.
		body.addProperty("binary_version", binaryVersion);
		post(URL.URL_GET_REMOTE_INFO, body, new ResponseHandler() {
			@Override
			public void onSuccess(JsonElement entity) {
				mCallback.onGetRemoteInfo(sGson.fromJson(entity, RemoteInfo.class));
			}

			@Override
			public void onFailure() {
				mCallback.onGetRemoteInfoError();
			}
		});
	}

	/**
	 * Keeps a new subscription for the UCON center with this PDSN.
	 */
	public void createReserve(String pdsn, String token, JSONObject json) {
		// The org.json object is reparsed from its text because post takes a Gson JsonObject;
		// device_pdsn and token are added afterwards, so they replace any same-named keys already
		// in json.
		JsonObject body = JsonParser.parseString(json.toString()).getAsJsonObject();
		body.addProperty("device_pdsn", pdsn);
		body.addProperty("token", token);
		post(URL.URL_CREATE_RESERVE, body, new ResponseHandler() {
			@Override
			public void onSuccess(JsonElement entity) {
				mCallback.onCreateReserve();
			}

			@Override
			public void onFailure() {
				mCallback.onCreateReserveError();
			}
		});
	}

	/**
	 * Replaces the subscription with this id.
	 */
	public void updateSubscription(int id, JSONObject json) {
		// As in createReserve, id is added last and overrides an id key in json, so this argument
		// alone picks the subscription replaced.
		JsonObject body = JsonParser.parseString(json.toString()).getAsJsonObject();
		body.addProperty("id", id);
		post(URL.URL_UPDATE_RESERVE, body, new ResponseHandler() {
			@Override
			public void onSuccess(JsonElement entity) {
				mCallback.onUpdateReserve();
			}

			@Override
			public void onFailure() {
				mCallback.onUpdateReserveError();
			}
		});
	}

	/**
	 * Lists the subscriptions made on this phone.
	 */
	public void getReserveHistory(String mobileId) {
		JsonObject body = new JsonObject();
		body.addProperty("mobile_id", mobileId);
		post(URL.URL_LIST_SUBSCRIPTIONS, body, new ResponseHandler() {
			@Override
			public void onSuccess(JsonElement entity) {
				// Failure reaches onGetReserveHistoryError, not a null list.
				mCallback.onGetReserveHistory(sGson.<List<Subscription>>fromJson(entity, new TypeToken<List<Subscription>>() {}.getType()));
			}

			@Override
			public void onFailure() {
				mCallback.onGetReserveHistoryError();
			}
		});
	}

	/**
	 * Deletes the subscription with this id; nothing from the answer is passed on, only success or
	 * error.
	 */
	public void deleteSubscription(int id) {
		JsonObject body = new JsonObject();
		body.addProperty("id", id);
		post(URL.URL_DELETE_SUBSCRIPTION, body, new ResponseHandler() {
			@Override
			public void onSuccess(JsonElement entity) {
				mCallback.onDeleteSubscription();
			}

			@Override
			public void onFailure() {
				mCallback.onDeleteSubscriptionError();
			}
		});
	}
}
