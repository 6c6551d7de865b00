/*
 * Lists Category rows, each with an icon chosen by the category id and the category name as its
 * title. getView inflates a new item_normal row on every call and fills it from the list entry at
 * that position.
 */
package com.dalrator.activity.adapter;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrator.R;
import com.dalrator.bean.Category;
import com.dalrator.utils.Constants;

import java.util.List;

public class CategoryAdapter extends BaseAdapter {

	private final static String TAG = CategoryAdapter.class.getSimpleName();

	private Activity mActivity;
	private List<Category> mList;

	public CategoryAdapter(Activity ctx, List<Category> list) {
		this.mActivity = ctx;
		this.mList = list;

		// The list is dereferenced here, so a null list throws at construction.
		Log.d(TAG, "list size in category adapter = " + mList.size());
	}

	@Override
	public int getCount() {
		// The list is kept by reference and read directly, with no null check.
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Category category = mList.get(position);

		// With a null root, inflate does not apply the layout root's own layout parameters, and
		// the ListView gives the row default ones when adding it.
		View view = LayoutInflater.from(mActivity).inflate(
				R.layout.item_normal, null);

		ImageView typeView = (ImageView) view.findViewById(R.id.typeView);
		TextView title = (TextView) view.findViewById(R.id.title);

		// Ids -1 through 14 each map to an icon, and STB and BSTB share one. Any other id sets no
		// image, so the layout's own image stays.
		switch (category.categoryId) {
		case Constants.CATEGORY.CATEGORY_ARTBOARD:
			typeView.setImageResource(R.drawable.icon_artboard);
			break;
		case Constants.CATEGORY.CATEGORY_DIY:
			typeView.setImageResource(R.drawable.icon_hongwai);
			break;
		case Constants.CATEGORY.CATEGORY_AC:
			typeView.setImageResource(R.drawable.icon_kongtiao);
			break;
		case Constants.CATEGORY.CATEGORY_TV:
			typeView.setImageResource(R.drawable.icon_dianshi);
			break;
		case Constants.CATEGORY.CATEGORY_STB:
			typeView.setImageResource(R.drawable.icon_jidinghe);
			break;
		case Constants.CATEGORY.CATEGORY_NW:
			typeView.setImageResource(R.drawable.icon_wangluohezi);
			break;
		case Constants.CATEGORY.CATEGORY_IPTV:
			typeView.setImageResource(R.drawable.icon_iptv);
			break;
		case Constants.CATEGORY.CATEGORY_DVD:
			typeView.setImageResource(R.drawable.icon_dvdset);
			break;
		case Constants.CATEGORY.CATEGORY_FAN:
			typeView.setImageResource(R.drawable.icon_fengshan);
			break;
		case Constants.CATEGORY.CATEGORY_PROJECTOR:
			typeView.setImageResource(R.drawable.icon_touyingyi);
			break;
		case Constants.CATEGORY.CATEGORY_STEREO:
			typeView.setImageResource(R.drawable.icon_yinxiang);
			break;
		case Constants.CATEGORY.CATEGORY_LIGHT:
			typeView.setImageResource(R.drawable.icon_deng);
			break;
		case Constants.CATEGORY.CATEGORY_BSTB:
            typeView.setImageResource(R.drawable.icon_jidinghe);
            break;
		case Constants.CATEGORY.CATEGORY_CLEAN_ROBOT:
			typeView.setImageResource(R.drawable.icon_clean_robot);
			break;
		case Constants.CATEGORY.CATEGORY_AIR_CLEANER:
			typeView.setImageResource(R.drawable.icon_air_cleaner);
			break;
		case Constants.CATEGORY.CATEGORY_DYSON:
			typeView.setImageResource(R.drawable.icon_dyson);
			break;
		}

		// Reads the same list element as category.
		title.setText(mList.get(position).name);

		return view;
	}
}
