package com.dalrator.request;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.dalrator.bean.Brand;
import com.dalrator.bean.Category;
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
	private RemoteListCallback mListCallback;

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

	/**
	 * Hears the lists the configuration steps choose from; a failure gives null.
	 */
	public interface RemoteListCallback {
		void onCategoryObtained(List<Category> categories);

		void onBrandObtained(List<Brand> brands);

		void onPopularBrandObtained(List<Brand> brands);
	}

	public RemoteRequest(Context context, RemoteRequestCallback callback) {
		super(context);
		mCallback = callback;
	}

	/**
	 * For the list calls: getCategoryList, getBrandList and getPopularBrandList.
	 */
	public RemoteRequest(Context context, RemoteListCallback callback) {
		super(context);
		mListCallback = callback;
	}

	/**
	 * Lists the categories of devices that have IR codes.
	 */
	public void getCategoryList() {
		post(URL.URL_CATEGORY_LIST, new JsonObject(), new ResponseHandler() {
			@Override
			public void onSuccess(JsonElement entity) {
				mListCallback.onCategoryObtained(sGson.<List<Category>>fromJson(entity, new TypeToken<List<Category>>() {}.getType()));
			}

			@Override
			public void onFailure() {
				mListCallback.onCategoryObtained(null);
			}
		});
	}

	/**
	 * Lists the brands of a category.
	 */
	public void getBrandList(int categoryId) {
		JsonObject body = new JsonObject();
		body.addProperty("category_id", categoryId);
		post(URL.URL_BRAND_LIST, body, new ResponseHandler() {
			@Override
			public void onSuccess(JsonElement entity) {
				mListCallback.onBrandObtained(sGson.<List<Brand>>fromJson(entity, new TypeToken<List<Brand>>() {}.getType()));
			}

			@Override
			public void onFailure() {
				mListCallback.onBrandObtained(null);
			}
		});
	}

	/**
	 * Lists the popular brands of a category.
	 */
	public void getPopularBrandList(int categoryId) {
		JsonObject body = new JsonObject();
		body.addProperty("category_id", categoryId);
		post(URL.URL_HOT_BRAND_LIST, body, new ResponseHandler() {
			@Override
			public void onSuccess(JsonElement entity) {
				mListCallback.onPopularBrandObtained(sGson.<List<Brand>>fromJson(entity, new TypeToken<List<Brand>>() {}.getType()));
			}

			@Override
			public void onFailure() {
				mListCallback.onPopularBrandObtained(null);
			}
		});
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
	 * Keeps a UCON remote this phone has just named; the backend gives it its id. A failure gives
	 * null.
	 */
	public void createRemoteInstance(UCON ucon) {
		post(URL.URL_REMOTE_INSTANCE_CREATE, sGson.toJsonTree(ucon).getAsJsonObject(), new ResponseHandler() {
			@Override
			public void onSuccess(JsonElement entity) {
				mCallback.onRemoteInstanceCreated(sGson.fromJson(entity, UCON.class));
			}

			@Override
			public void onFailure() {
				mCallback.onRemoteInstanceCreated(null);
			}
		});
	}

	/**
	 * Lists the IR remotes configured into the UCON with this id. A failure gives null.
	 */
	public void getRemoteList(int uconId) {
		JsonObject body = new JsonObject();
		body.addProperty("remote_instance_id", uconId);
		post(URL.URL_REMOTE_LIST, body, new ResponseHandler() {
			@Override
			public void onSuccess(JsonElement entity) {
				mCallback.onRemoteObtained(sGson.<List<Remote>>fromJson(entity, new TypeToken<List<Remote>>() {}.getType()));
			}

			@Override
			public void onFailure() {
				mCallback.onRemoteObtained(null);
			}
		});
	}

	/**
	 * Lists the IR code candidates of a category for a brand, or for a city's set-top boxes. A
	 * failure gives null.
	 */
	public void getRemoteIndexList(int categoryId, int brandId, String cityCode, String version, String remotePdsn) {
		JsonObject body = new JsonObject();
		body.addProperty("category_id", categoryId);
		body.addProperty("brand_id", brandId);
		body.addProperty("city_code", cityCode);
		body.addProperty("version", version);
		body.addProperty("remote_pdsn", remotePdsn);
		post(URL.URL_REMOTE_INDEX_LIST, body, new ResponseHandler() {
			@Override
			public void onSuccess(JsonElement entity) {
				mCallback.onRemoteIndexObtained(sGson.<List<RemoteIndex>>fromJson(entity, new TypeToken<List<RemoteIndex>>() {}.getType()));
			}

			@Override
			public void onFailure() {
				mCallback.onRemoteIndexObtained(null);
			}
		});
	}

	/**
	 * Keeps a remote configured into a UCON; the backend gives it its remoteId. A failure gives
	 * null.
	 */
	public void createRemote(Remote remote) {
		post(URL.URL_REMOTE_CREATE, sGson.toJsonTree(remote).getAsJsonObject(), new ResponseHandler() {
			@Override
			public void onSuccess(JsonElement entity) {
				mCallback.onRemoteCreated(sGson.fromJson(entity, Remote.class));
			}

			@Override
			public void onFailure() {
				mCallback.onRemoteCreated(null);
			}
		});
	}

	/**
	 * Replaces the remote with this id by the one given, which has been configured again.
	 */
	public void updateRemote(Remote remote, int remoteId) {
		JsonObject body = sGson.toJsonTree(remote).getAsJsonObject();
		body.addProperty("remoteId", remoteId);
		post(URL.URL_REMOTE_UPDATE, body, new ResponseHandler() {
			@Override
			public void onSuccess(JsonElement entity) {
				mCallback.onRemoteUpdated(true);
			}

			@Override
			public void onFailure() {
				mCallback.onRemoteUpdated(false);
			}
		});
	}

	/**
	 * Gives the UCON with this id a new name.
	 */
	public void renameRemoteInstance(int uconId, String name) {
		JsonObject body = new JsonObject();
		body.addProperty("id", uconId);
		body.addProperty("name", name);
		post(URL.URL_REMOTE_INSTANCE_RENAME, body, new ResponseHandler() {
			@Override
			public void onSuccess(JsonElement entity) {
				mCallback.onRemoteInstanceRename(true);
			}

			@Override
			public void onFailure() {
				mCallback.onRemoteInstanceRename(false);
			}
		});
	}

	/**
	 * Resets the UCON with this id: the remotes configured in it are dropped.
	 */
	public void resetRemoteInstance(int uconId) {
		JsonObject body = new JsonObject();
		body.addProperty("id", uconId);
		post(URL.URL_REMOTE_INSTANCE_RESET, body, new ResponseHandler() {
			@Override
			public void onSuccess(JsonElement entity) {
				mCallback.onRemoteInstanceReset(true);
			}

			@Override
			public void onFailure() {
				mCallback.onRemoteInstanceReset(false);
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
