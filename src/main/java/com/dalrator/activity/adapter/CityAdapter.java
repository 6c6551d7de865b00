/*
 * Feeds a PinnedHeaderListView with City rows grouped into sections by a PinnedSectionIndexer, and
 * also listens to its scrolling. getView marks the first row of each section with a title, which
 * is either the upper-cased first letter of the pinyin name or the popular-cities string. onScroll
 * passes the first visible position to the list, which then calls getPinnedHeaderState and
 * configurePinnedHeader to draw the floating header.
 */
package com.dalrator.activity.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalrator.R;
import com.dalrator.activity.views.pinnedheader.PinnedHeaderListView;
import com.dalrator.activity.views.pinnedheader.PinnedSectionIndexer;
import com.dalrator.bean.City;

import java.util.List;

public class CityAdapter extends BaseAdapter implements PinnedHeaderListView.PinnedHeaderAdapter,
        AbsListView.OnScrollListener {

    private final static String TAG = CityAdapter.class.getSimpleName();

	private Activity mActivity;
    private PinnedSectionIndexer mIndexer;
	private List<City> mList;

	/**
	 * Starts at -1, which getPinnedHeaderState treats as no location set.
	 */
	private int mLocationPosition = -1;

	public CityAdapter(Activity ctx, PinnedSectionIndexer indexer,
			List<City> list) {
		this.mActivity = ctx;
        this.mIndexer = indexer;
		this.mList = list;
	}

	@Override
	public int getCount() {
		// The list must be non-null before the list view asks for the count.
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

		View view;
        ViewHolder holder;

        // Rows are recycled. A new row and its ViewHolder are created only when there is no
        // convertView.
        if (convertView == null) {
            view = LayoutInflater.from(mActivity).inflate(R.layout.item_city,
                    null);
            holder = new ViewHolder();
            holder.groupTitle = (TextView) view.findViewById(R.id.groupName);
            holder.cityName = (TextView) view.findViewById(R.id.cityName);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

		City city = mList.get(position);

        final int section = mIndexer.getSectionForPosition(position);
        // A row is a section's first row when the indexer maps its section back to this position.
        // For example, if the section for rows 5 to 9 starts at 5, only row 5 shows a title. Both
        // branches set visibility because recycled rows keep their old state.
        if (mIndexer.getPositionForSection(section) == position) {
            holder.groupTitle.setVisibility(View.VISIBLE);
            // TextUtils.isEmpty covers both null and "". There is no trim here, so a name starting
            // with a space gets a space as its title.
            if (TextUtils.isEmpty(mList.get(position).pingYinName)) {
                holder.groupTitle.setText(mActivity.getResources().getString(R.string.popular_city));
            } else {
                holder.groupTitle.setText(mList.get(position).pingYinName.substring(0, 1).toUpperCase());
            }
        } else {
            holder.groupTitle.setVisibility(View.GONE);
        }
		// A null list entry gets the more-cities label instead of a city name.
		if (city == null) {
			holder.cityName.setText(mActivity.getString(R.string.more_city));
		} else {
            holder.cityName.setText(city.cityName);
		}
		return view;
	}

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        if (view instanceof PinnedHeaderListView) {
            ((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
        }
    }

    @Override
    public int getPinnedHeaderState(int position) {
        // 0: gone, 1: visible, 2: pushed up by the next section
        if (position < 0) {
            return 0;
        }

        // While mLocationPosition equals the requested position the header is gone. Any other
        // position clears it back to -1.
        if (mLocationPosition != -1) {
            if (mLocationPosition == position) {
                return 0;
            }
            mLocationPosition = -1;
        }

        final int realPosition = position;
        int section = mIndexer.getSectionForPosition(realPosition);
        int nextSectionPosition = mIndexer
                .getPositionForSection(section + 1);
        // The row just before the next section's first position returns 2, so the header is pushed
        // up. For example, if the next section starts at 20, row 19 returns 2. A -1 from the
        // indexer keeps the header visible.
        if (nextSectionPosition != -1
                && realPosition == nextSectionPosition - 1) {
            return 2;
        }
        return 1;
    }

    @Override
    public void configurePinnedHeader(View header, int position, int alpha) {
        // As in getView, a null or empty pinyin name selects the popular-cities title.
        if (TextUtils.isEmpty(mList.get(position).pingYinName)) {
            ((TextView) header.findViewById(R.id.groupName)).setText(mActivity.getResources().getString(R.string.popular_city));
        } else {
            ((TextView) header.findViewById(R.id.groupName)).setText(mList
                    .get(position).pingYinName.substring(0, 1).toUpperCase());
        }
    }

    /**
     * Holds a row's two TextViews in the view's tag so that recycled rows skip findViewById.
     */
    public static class ViewHolder {
        public TextView groupTitle;
        public TextView cityName;
    }
}
