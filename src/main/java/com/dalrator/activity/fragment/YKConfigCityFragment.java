/*
 * Shows one of three city lists, chosen by the arguments: the covered cities, the provinces, or
 * one province's cities, each fetched from the backend unless this fragment object already holds
 * its list. Each tap builds the next step's arguments from a copy of the current ones, so
 * PROVINCES and PROVINCE_CODE carry forward and decide which list that step asks for, until a city
 * row adds CITY_CODE and CITY_NAME.
 */
package com.dalrator.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.dalrator.R;
import com.dalrator.activity.YKConfigureActivity;
import com.dalrator.activity.adapter.CityAdapter;
import com.dalrator.activity.views.pinnedheader.PinnedHeaderListView;
import com.dalrator.bean.City;
import com.dalrator.request.CityRequest;
import com.dalrator.utils.WarnUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The city step of set-top boxes, whose IR codes go by city. It first lists the covered cities as
 * the popular group, ending in a "more cities" row (a null entry); that row lists the provinces
 * (PROVINCES set), and a province its cities (PROVINCE_CODE set), each as a step of its own.
 */
public class YKConfigCityFragment extends BaseFragment implements CityRequest.CityRequestCallback,
		AdapterView.OnItemClickListener {
	public static final String PROVINCES = "PROVINCES";
	public static final String PROVINCE_CODE = "PROVINCE_CODE";

	private YKConfigureActivity mActivity;
	private PinnedHeaderListView mListView;
	private List<City> mList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_yk_configure_step2, container, false);
		mActivity = (YKConfigureActivity) getActivity();
		mActivity.titleBar.setTitle(getArguments().getString("CATEGORY_NAME"));
		mListView = (PinnedHeaderListView) view.findViewById(R.id.pinnedList);
		mListView.setPinnedHeaderView(inflater.inflate(R.layout.item_pinned_header, mListView, false));
		mListView.setOnItemClickListener(this);
		// mList is set only by show, so a list is reused only when this same fragment object
		// creates its view again; no application store is used here.
		if (mList != null) {
			show(mList);
		} else {
			CityRequest request = new CityRequest(mActivity, this);
			// PROVINCE_CODE is checked before PROVINCES because a province's city step carries
			// both keys.
			if (getArguments().containsKey(PROVINCE_CODE)) {
				request.getCityList(getArguments().getString(PROVINCE_CODE));
			} else if (getArguments().getBoolean(PROVINCES)) {
				request.getProvinceList();
			} else {
				request.getCoveredCityList();
			}
		}
		return view;
	}

	private void show(List<City> list) {
		mList = list;
		List<String> keys = new ArrayList<String>();
		for (City city : list) {
			// The null row has no pinyin name, so its section key is null.
			keys.add(city == null ? null : sectionKey(city.pingYinName));
		}
		CityAdapter adapter = new CityAdapter(mActivity, buildIndexer(keys), list);
		mListView.setAdapter(adapter);
		mListView.setOnScrollListener(adapter);
	}

	@Override
	public void onCityListObtained(List<City> cities) {
		if (cities == null) {
			WarnUtils.getInstance().showToastMSG(mActivity, R.string.list_load_failed);
			return;
		}
		// Provinces and a province's cities are sorted case-insensitively by pinyin name; the
		// covered cities keep the backend's order, get an empty pinyin name that groups them
		// together, and gain the trailing null row.
		if (getArguments().getBoolean(PROVINCES) || getArguments().containsKey(PROVINCE_CODE)) {
			Collections.sort(cities, new Comparator<City>() {
				@Override
				public int compare(City a, City b) {
					return a.pingYinName.compareToIgnoreCase(b.pingYinName);
				}
			});
		} else {
			for (City city : cities) {
				city.pingYinName = "";
			}
			cities.add(null);
		}
		show(cities);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		City city = mList.get(position);
		Bundle args = new Bundle(getArguments());
		if (city == null) {
			args.putBoolean(PROVINCES, true);
		} else if (args.getBoolean(PROVINCES) && !args.containsKey(PROVINCE_CODE)) {
			args.putString(PROVINCE_CODE, city.code);
		} else {
			args.putString("CITY_CODE", city.code);
			args.putString("CITY_NAME", city.cityName);
		}
		mActivity.nextStep(args);
	}
}
