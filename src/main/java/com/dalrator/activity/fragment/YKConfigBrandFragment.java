/*
 * Shows the brand list for the category passed in the arguments, from the application's
 * per-category store when it holds one, otherwise from two requests whose answers onListAnswered
 * joins. The popular brands come first, then every brand sorted by pinyin name, and each row's
 * section key feeds the pinned-header indexer. A tap passes the category arguments on to the next
 * step with the brand's id and name added.
 */
package com.dalrator.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.dalrator.R;
import com.dalrator.activity.YKConfigureActivity;
import com.dalrator.activity.adapter.BrandAdapter;
import com.dalrator.activity.views.pinnedheader.PinnedHeaderListView;
import com.dalrator.bean.Brand;
import com.dalrator.bean.Category;
import com.dalrator.request.RemoteRequest;
import com.dalrator.utils.WarnUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The brand step: the category's popular brands (their pinyin name blanked, which marks the
 * popular group), then all its brands by pinyin name under pinned letter headers. The list is kept
 * by the application per category once loaded.
 */
public class YKConfigBrandFragment extends BaseFragment implements RemoteRequest.RemoteListCallback,
		AdapterView.OnItemClickListener {
	private YKConfigureActivity mActivity;
	private PinnedHeaderListView mListView;
	private List<Brand> mList;
	private List<Brand> mBrands;
	private List<Brand> mPopular;
	/**
	 * Counts the two brand callbacks, whether they succeeded or failed, and is reset to zero just
	 * before the two requests go out.
	 */
	private int mAnswers;
	private int mCategoryId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_yk_configure_step2, container, false);
		mActivity = (YKConfigureActivity) getActivity();
		mActivity.titleBar.setTitle(getArguments().getString("CATEGORY_NAME"));
		mListView = (PinnedHeaderListView) view.findViewById(R.id.pinnedList);
		mListView.setPinnedHeaderView(inflater.inflate(R.layout.item_pinned_header, mListView, false));
		mListView.setOnItemClickListener(this);
		mCategoryId = getArguments().getInt("CATEGORY_ID");
		// A kept list already has the popular group first with its blanked pinyin names, so it is
		// shown as it is.
		List<Brand> kept = mActivity.getUCONApplication().getBrandListByCategoryId(mCategoryId);
		if (kept != null) {
			show(kept);
		} else {
			mAnswers = 0;
			RemoteRequest request = new RemoteRequest(mActivity, this);
			request.getPopularBrandList(mCategoryId);
			request.getBrandList(mCategoryId);
		}
		return view;
	}

	private void show(List<Brand> list) {
		mList = list;
		List<String> keys = new ArrayList<String>();
		for (Brand brand : list) {
			keys.add(sectionKey(brand.pingYinName));
		}
		BrandAdapter adapter = new BrandAdapter(mActivity, buildIndexer(keys), list);
		mListView.setAdapter(adapter);
		mListView.setOnScrollListener(adapter);
	}

	@Override
	public void onBrandObtained(List<Brand> brands) {
		mBrands = brands;
		onListAnswered();
	}

	@Override
	public void onPopularBrandObtained(List<Brand> brands) {
		mPopular = brands;
		onListAnswered();
	}

	private void onListAnswered() {
		// Only the second answer goes on, whichever request it belongs to; the first one just
		// records its list and returns.
		if (++mAnswers < 2) {
			return;
		}
		if (mBrands == null || mPopular == null) {
			WarnUtils.getInstance().showToastMSG(mActivity, R.string.list_load_failed);
			return;
		}
		List<Brand> list = new ArrayList<Brand>();
		for (Brand brand : mPopular) {
			brand.pingYinName = " ";
			list.add(brand);
		}
		// Case-insensitive, so the pinyin names zhao, Bai and an come out as an, Bai, zhao; only
		// the full list is sorted, and the popular ones keep the backend's order.
		Collections.sort(mBrands, new Comparator<Brand>() {
			@Override
			public int compare(Brand a, Brand b) {
				return a.pingYinName.compareToIgnoreCase(b.pingYinName);
			}
		});
		list.addAll(mBrands);
		// Storing the joined list lets the next visit to this category skip both requests.
		mActivity.getUCONApplication().addBrandList(mCategoryId, list);
		show(list);
	}

	@Override
	public void onCategoryObtained(List<Category> categories) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes mList directly, so the adapter's rows must match the list one for
		// one, popular group included.
		Brand brand = mList.get(position);
		// Copying the arguments keeps CATEGORY_ID and CATEGORY_NAME for the later steps.
		Bundle args = new Bundle(getArguments());
		args.putInt("BRAND_ID", brand.id);
		args.putString("BRAND_NAME", brand.name);
		mActivity.nextStep(args);
	}
}
