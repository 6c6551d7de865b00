package com.dalrator.request;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.dalrator.bean.Remote;
import com.dalrator.bean.RemoteIndex;
import com.dalrator.bean.UCON;
import com.dalrator.utils.URL;

import java.util.ArrayList;
import java.util.List;

public class RemoteRequest extends BaseRequest {
	/**
	 * The remote instances last obtained from the backend.
	 */
	private static final List<UCON> sRemoteInstances = new ArrayList<UCON>();

	private RemoteRequestCallback mCallback;

	public interface RemoteRequestCallback {
		void onRemoteInstanceObtained(List<UCON> instances);

		void onRemoteInstanceCreated(UCON ucon);

		void onRemoteInstanceRename(boolean result);

		void onRemoteInstanceReset(boolean result);

		void onRemoteIndexObtained(List<RemoteIndex> indexes);

		void onRemoteObtained(List<Remote> remotes);

		void onRemoteCreated(Remote remote);

		void onRemoteUpdated(boolean isSucceed);

		void onRemoteDeleted(boolean result);

		void onUserRemoteObtained(List<RemoteIndex> list);

		void onUserRemoteCount(int result);
	}

	public RemoteRequest(Context context, RemoteRequestCallback callback) {
		super(context);
		mCallback = callback;
	}

	/**
	 * Lists the UCONs this phone has configured; they also answer isInList from then on. A failure
	 * gives null.
	 */
	public void getRemoteInstances(String mobileId) {
		JsonObject body = new JsonObject();
		body.addProperty("mobile_id", mobileId);
		post(URL.URL_REMOTE_INSTANCE, body, new ResponseHandler() {
			@Override
			public void onSuccess(JsonElement entity) {
				List<UCON> instances = sGson.fromJson(entity, new TypeToken<List<UCON>>() {}.getType());
				synchronized (sRemoteInstances) {
					sRemoteInstances.clear();
					sRemoteInstances.addAll(instances);
				}
				mCallback.onRemoteInstanceObtained(instances);
			}

			@Override
			public void onFailure() {
				mCallback.onRemoteInstanceObtained(null);
			}
		});
	}

	/**
	 * Whether this phone has already configured the UCON with this MAC address, among the remote
	 * instances last obtained.
	 */
	public static boolean isInList(String mobileID, String macAddress) {
		synchronized (sRemoteInstances) {
			for (UCON ucon : sRemoteInstances) {
				if (mobileID != null && mobileID.equals(ucon.mobileId)
						&& macAddress != null && macAddress.equalsIgnoreCase(ucon.macAddress)) {
					return true;
				}
			}
		}
		return false;
	}
}
