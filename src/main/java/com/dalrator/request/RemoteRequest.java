package com.dalrator.request;

import android.content.Context;

import com.dalrator.bean.Remote;
import com.dalrator.bean.RemoteIndex;
import com.dalrator.bean.UCON;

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
