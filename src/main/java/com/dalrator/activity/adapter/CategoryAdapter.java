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

import java.util.List;

/**
 * Category list adapter: one row per category, with the icon picked by categoryId.
 */
public class CategoryAdapter extends BaseAdapter {

	private final static String TAG = CategoryAdapter.class.getSimpleName();

	private Activity mActivity;
	private List<Category> mList;

	public CategoryAdapter(Activity ctx, List<Category> list) {
		this.mActivity = ctx;
		this.mList = list;

		// The list must be non-null, because the constructor already reads its size.
		Log.d(TAG, "list size in category adapter = " + mList.size());
	}

	@Override
	public int getCount() {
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

		// A fresh row is inflated on every call and convertView is not reused, so no state from a
		// recycled row carries over.
		View view = LayoutInflater.from(mActivity).inflate(
				R.layout.item_normal, null);

		ImageView typeView = (ImageView) view.findViewById(R.id.typeView);
		TextView title = (TextView) view.findViewById(R.id.title);

		// Ids -1 through 14 each map to an icon, and 3 and 11 share one. Any other id sets no
		// image, so the layout's own image stays.
		switch (category.categoryId) {
		case -1:
			typeView.setImageResource(R.drawable.icon_artboard);
			break;
		case 0:
			typeView.setImageResource(R.drawable.icon_hongwai);
			break;
		case 1:
			typeView.setImageResource(R.drawable.icon_kongtiao);
			break;
		case 2:
			typeView.setImageResource(R.drawable.icon_dianshi);
			break;
		case 3:
			typeView.setImageResource(R.drawable.icon_jidinghe);
			break;
		case 4:
			typeView.setImageResource(R.drawable.icon_wangluohezi);
			break;
		case 5:
			typeView.setImageResource(R.drawable.icon_iptv);
			break;
		case 6:
			typeView.setImageResource(R.drawable.icon_dvdset);
			break;
		case 7:
			typeView.setImageResource(R.drawable.icon_fengshan);
			break;
		case 8:
			typeView.setImageResource(R.drawable.icon_touyingyi);
			break;
		case 9:
			typeView.setImageResource(R.drawable.icon_yinxiang);
			break;
		case 10:
			typeView.setImageResource(R.drawable.icon_deng);
			break;
		case 11:
            typeView.setImageResource(R.drawable.icon_jidinghe);
            break;
		case 12:
			typeView.setImageResource(R.drawable.icon_clean_robot);
			break;
		case 13:
			typeView.setImageResource(R.drawable.icon_air_cleaner);
			break;
		case 14:
			typeView.setImageResource(R.drawable.icon_dyson);
			break;
		}

		title.setText(mList.get(position).name);

		return view;
	}
}
