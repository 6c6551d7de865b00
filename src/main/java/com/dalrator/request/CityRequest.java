package com.dalrator.request;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.dalrator.bean.City;
import com.dalrator.utils.URL;

import java.util.List;

/**
 * The city lists of the set-top box step: provinces, a province's cities and the cities whose
 * set-top boxes have IR codes. Provinces come as cities too, their code being the province code.
 */
public class CityRequest extends BaseRequest {

	public interface CityRequestCallback {
		/**
		 * A failure gives null.
		 */
		void onCityListObtained(List<City> cities);
	}

	private CityRequestCallback mCallback;

	public CityRequest(Context context, CityRequestCallback callback) {
		super(context);
		mCallback = callback;
	}

	public void getProvinceList() {
		postList(URL.URL_PROVINCE_LIST, new JsonObject());
	}

	public void getCityList(String provinceCode) {
		JsonObject body = new JsonObject();
		body.addProperty("province_code", provinceCode);
		postList(URL.URL_CITY_LIST, body);
	}

	public void getCoveredCityList() {
		postList(URL.URL_HOT_CITY_LIST, new JsonObject());
	}

	private void postList(String url, JsonObject body) {
		post(url, body, new ResponseHandler() {
			@Override
			public void onSuccess(JsonElement entity) {
				mCallback.onCityListObtained(sGson.<List<City>>fromJson(entity, new TypeToken<List<City>>() {}.getType()));
			}

			@Override
			public void onFailure() {
				mCallback.onCityListObtained(null);
			}
		});
	}
}
