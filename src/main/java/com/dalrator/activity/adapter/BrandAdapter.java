/*
 * Feeds a PinnedHeaderListView with Brand rows grouped into sections by a PinnedSectionIndexer,
 * and also acts as that list's scroll listener. getView shows a group title only on the first row
 * of each section. onScroll hands the first visible position to the list, which then calls
 * getPinnedHeaderState and configurePinnedHeader to draw the floating header. A title is the first
 * letter of the pinyin name, or of the English name when SystemUtils.getLocale returns
 * LANGUAGE_TW. A blank pinyin name marks the popular-brands section.
 */
package com.dalrator.activity.adapter;

import android.app.Activity;
import android.content.res.Configuration;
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
import com.dalrator.bean.Brand;
import com.dalrator.utils.Constants;
import com.dalrator.utils.SystemUtils;

import java.util.List;

public class BrandAdapter extends BaseAdapter implements PinnedHeaderListView.PinnedHeaderAdapter, AbsListView.OnScrollListener {

    private final static String TAG = BrandAdapter.class.getSimpleName();

	private Activity mActivity;
    private List<Brand> mList;
    private PinnedSectionIndexer mIndexer;
    private String language;

	/**
	 * Starts at -1, which getPinnedHeaderState treats as no location set.
	 */
	private int mLocationPosition = -1;

	public BrandAdapter(Activity ctx, PinnedSectionIndexer indexer, List<Brand> list) {
		this.mActivity = ctx;
		this.mList = list;
		this.mIndexer = indexer;

		Configuration config = ctx.getResources().getConfiguration();
		// Language of the current locale, upper-cased. getView shows only the brand name when it
		// is "EN", and otherwise appends the English name after " - ".
		language = config.locale.getLanguage().toUpperCase();
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list view shows no rows.
		return mList == null ? 0 : mList.size();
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

        // A row is inflated and its two TextViews cached in a ViewHolder tag only when there is no
        // convertView to reuse.
        if (convertView == null) {
            view = LayoutInflater.from(mActivity).inflate(R.layout.item_brand, null);
            holder = new ViewHolder();
            holder.groupTitle = (TextView) view.findViewById(R.id.groupName);
            holder.brandName = (TextView) view.findViewById(R.id.brandName);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        Brand brand = mList.get(position);

        final int section = mIndexer.getSectionForPosition(position);
         // A row starts its section when the indexer's first position for its section is this row.
         // For example, if a section begins at position 12, row 12 shows the title and rows 13
         // onward hide it. Visibility is set on both branches because recycled rows keep their old
         // state.
         if (mIndexer.getPositionForSection(section) == position) {
         holder.groupTitle.setVisibility(View.VISIBLE);
             // The trim makes a pinyin name made only of spaces, such as the single space
             // configurePinnedHeader checks, also select the popular-brands title.
             if (TextUtils.isEmpty(mList.get(position).pingYinName.trim())) {
                 holder.groupTitle.setText(mActivity.getResources().getString(R.string.popular_brand));
             } else {
                 if (SystemUtils.getLocale(mActivity) == Constants.LANGUAGE_TW) {
                     // When getLocale returns LANGUAGE_TW, the first row of section 1 is titled
                     // "#". This applies only if sections 1 and 2 start at different positions.
                     if(position == mIndexer.getPositionForSection(1)
                             && mIndexer.getPositionForSection(1) != mIndexer.getPositionForSection(2)) {
                         holder.groupTitle.setText("#");
                     }else {
                         holder.groupTitle.setText(mList.get(position).nameEn.substring(0, 1).toUpperCase());
                     }
                 } else {
                     // For example, a pinyin name starting with "s" gives the title "S".
                     holder.groupTitle.setText(mList.get(position).pingYinName.substring(0, 1).toUpperCase());
                 }
             }
         } else {
         holder.groupTitle.setVisibility(View.GONE);
         }

        //for language "EN", show only the brand name
        if(language.equals("EN")) {
            holder.brandName.setText(brand.name);
        }else {
            // For example, name X and English name Y show as "X - Y".
            holder.brandName.setText(brand.name + " - " + brand.nameEn);
        }

		return view;
	}

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Only a PinnedHeaderListView can place a pinned header, so any other list is ignored.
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

        // While mLocationPosition equals the requested position the header is gone. The first
        // other position resets it to -1.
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
        // The last row of a section, one before the next section's first position, pushes the
        // header up. For example, if section 2 starts at position 8, row 7 returns 2. A result of
        // -1 from the indexer skips this case and leaves the header visible.
        if (nextSectionPosition != -1
                && realPosition == nextSectionPosition - 1) {
            return 2;
        }
        return 1;
    }

    @Override
    public void configurePinnedHeader(View header, int position, int alpha) {
        // Unlike getView, the popular title here matches only a pinyin name that is exactly one
        // space.
        if (TextUtils.equals(" ", mList.get(position).pingYinName)) {
            ((TextView) header.findViewById(R.id.groupName)).setText(mActivity.getResources().getString(R.string.popular_brand));

        } else {
            if (SystemUtils.getLocale(mActivity) == Constants.LANGUAGE_TW) {
                // Section 1 is titled "#" as in getView.
                if (mIndexer.getSectionForPosition(position) == 1
                        && mIndexer.getPositionForSection(1) != mIndexer.getPositionForSection(2)) {
                    ((TextView) header.findViewById(R.id.groupName)).setText("#");
                } else {
                    ((TextView) header.findViewById(R.id.groupName)).setText(mList.get(position).nameEn.substring(0, 1).toUpperCase());
                }
            } else {
                ((TextView) header.findViewById(R.id.groupName)).setText(mList.get(position).pingYinName.substring(0, 1).toUpperCase());
            }
        }
    }

    /**
     * Holds a row's two TextViews in the view's tag so that recycled rows skip findViewById.
     */
    public static class ViewHolder {
        public TextView groupTitle;
        public TextView brandName;
    }
}
