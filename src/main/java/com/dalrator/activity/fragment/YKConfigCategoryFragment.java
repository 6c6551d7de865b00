/*
 * Lists the device categories, either the list the application already keeps or one requested from
 * the backend, whose answer is stored there before it is shown. Tapping a row starts the next step
 * with a new argument bundle that holds only the category's id and name, which the later steps
 * copy forward.
 */
package com.dalrator.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalrator.R;
import com.dalrator.activity.YKConfigureActivity;
import com.dalrator.activity.adapter.CategoryAdapter;
import com.dalrator.bean.Brand;
import com.dalrator.bean.Category;
import com.dalrator.request.RemoteRequest;
import com.dalrator.utils.WarnUtils;

import java.util.List;

/**
 * The first step: the category of the device to control. The list is kept by the application
 * once loaded.
 */
public class YKConfigCategoryFragment extends BaseFragment implements RemoteRequest.RemoteListCallback,
		AdapterView.OnItemClickListener {
	private YKConfigureActivity mActivity;
	private ListView mListView;
	private List<Category> mList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_yk_configure_step1, container, false);
		mActivity = (YKConfigureActivity) getActivity();
		mActivity.titleBar.setTitle(getString(R.string.choose_category));
		mListView = (ListView) view.findViewById(R.id.categoryList);
		mListView.setOnItemClickListener(this);
		// A non-null kept list skips the network request entirely.
		List<Category> kept = mActivity.getUCONApplication().getmCategoryList();
		if (kept != null) {
			show(kept);
		} else {
			new RemoteRequest(mActivity, this).getCategoryList();
		}
		return view;
	}

	private void show(List<Category> list) {
		mList = list;
		mListView.setAdapter(new CategoryAdapter(mActivity, list));
	}

	@Override
	public void onCategoryObtained(List<Category> categories) {
		// A null list means the request failed; nothing is stored, so the next visit to this step
		// asks the backend again.
		if (categories == null) {
			WarnUtils.getInstance().showToastMSG(mActivity, R.string.list_load_failed);
			return;
		}
		mActivity.getUCONApplication().setCategoryList(categories);
		show(categories);
	}

	@Override
	public void onBrandObtained(List<Brand> brands) {
	}

	@Override
	public void onPopularBrandObtained(List<Brand> brands) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Category category = mList.get(position);
		// A new bundle rather than a copy of this fragment's arguments; the later steps read these
		// two keys from it and carry it forward.
		Bundle args = new Bundle();
		args.putInt("CATEGORY_ID", category.categoryId);
		args.putString("CATEGORY_NAME", category.name);
		mActivity.nextStep(args);
	}
}
