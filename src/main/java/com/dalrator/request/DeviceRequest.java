package com.dalrator.request;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dalrator.bean.DeviceInstance;
import com.dalrator.bean.UCON;
import com.dalrator.utils.URL;

import java.util.List;

/**
 * UCON centers, which the backend registers under their PDSN once they are on the network.
 */
public class DeviceRequest extends BaseRequest {
	private DeviceRequestCallback mCallback;

	public interface DeviceRequestCallback {
		void onGetDeviceByPDSN(DeviceInstance instance);

		void onListDeviceInstances(List<DeviceInstance> deviceInstances);

		void onCountDeviceInstance(int deviceCount);

		void onUpdateDeviceInstance(DeviceInstance updatedDeviceInstance);
	}

	public DeviceRequest(Context context, DeviceRequestCallback callback) {
		super(context);
		mCallback = callback;
	}

	/**
	 * Gets the center registered under this PDSN; null while it is not registered.
	 */
	public void getDeviceInstance(String pdsn) {
		JsonObject body = new JsonObject();
		body.addProperty("pdsn", pdsn);
		post(URL.URL_GET_DEVICE_INSTANCE, body, new ResponseHandler() {
			@Override
			public void onSuccess(JsonElement entity) {
				mCallback.onGetDeviceByPDSN(sGson.fromJson(entity, DeviceInstance.class));
			}

			@Override
			public void onFailure() {
				mCallback.onGetDeviceByPDSN(null);
			}
		});
	}

	/**
	 * Binds the registered center to this phone and its user under the name in ucon. A failure
	 * gives null.
	 */
	public void updateDevice(String pdsn, String mobileId, String token, UCON ucon) {
		JsonObject body = new JsonObject();
		body.addProperty("pdsn", pdsn);
		body.addProperty("mobileId", mobileId);
		body.addProperty("token", token);
		body.addProperty("name", ucon.name);
		body.addProperty("userId", ucon.userId);
		body.addProperty("userName", ucon.userName);
		post(URL.URL_UPDATE_DEVICE_INSTANCE, body, new ResponseHandler() {
			@Override
			public void onSuccess(JsonElement entity) {
				mCallback.onUpdateDeviceInstance(sGson.fromJson(entity, DeviceInstance.class));
			}

			@Override
			public void onFailure() {
				mCallback.onUpdateDeviceInstance(null);
			}
		});
	}
}
