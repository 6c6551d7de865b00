/*
 * Adapts a list of Remote or UCON beans to rows of the platform's simple_list_item_1 layout, each
 * showing the item's name.
 */
package com.dalrator.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalrator.bean.Remote;
import com.dalrator.bean.UCON;

import java.util.List;

/**
 * Lists remotes or UCON centers by name, one line each.
 */
public class ReserveSelectAdapter extends BaseAdapter {

	private Context mContext;
	private List<?> mList;

	/**
	 * list holds Remote or UCON items; null lists nothing.
	 */
	public ReserveSelectAdapter(Context context, List<?> list) {
		mContext = context;
		mList = list;
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A new row is inflated only when no recycled view is passed in. The cast below relies
			// on that layout's root being a TextView.
			convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		Object item = mList.get(position);
		// Any item that is not a Remote is cast to UCON, so an item of another type throws
		// ClassCastException.
		String name = item instanceof Remote ? ((Remote) item).name : ((UCON) item).name;
		((TextView) convertView).setText(name);
		return convertView;
	}
}
