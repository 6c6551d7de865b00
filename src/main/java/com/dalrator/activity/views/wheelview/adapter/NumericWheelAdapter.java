package com.dalrator.activity.views.wheelview.adapter;

import android.content.Context;

import java.util.List;

/**
 * The items of a wheel: the numbers from a minimum to a maximum in steps, each shown through a
 * format such as "%02d", or a list of texts. A label, when set, follows each item.
 */
public class NumericWheelAdapter {

	private List<String> mItems;
	private int mMinValue;
	private int mMaxValue;
	private int mStep = 1;
	private String mFormat;
	private String mLabel;

	public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
		this(context, minValue, maxValue, format, 1);
	}

	public NumericWheelAdapter(Context context, int minValue, int maxValue, String format, int step) {
		mMinValue = minValue;
		mMaxValue = maxValue;
		mFormat = format;
		mStep = step;
	}

	/**
	 * Texts shown as given, or through format when it is not null. textItems marks the items as
	 * texts; it is kept in the callers' form and changes nothing.
	 */
	public NumericWheelAdapter(Context context, List<String> items, String format, boolean textItems) {
		mItems = items;
		mFormat = format;
	}

	public void setLabel(String label) {
		mLabel = label;
	}

	public int getItemsCount() {
		if (mItems != null) {
			return mItems.size();
		}
		return (mMaxValue - mMinValue) / mStep + 1;
	}

	/**
	 * For numbers, item i is minimum + i * step: with step 5 from 0, item 3 is 15.
	 */
	public String getItemText(int index) {
		String text;
		if (mItems != null) {
			text = mFormat == null ? mItems.get(index) : String.format(mFormat, mItems.get(index));
		} else {
			int value = mMinValue + index * mStep;
			text = mFormat == null ? Integer.toString(value) : String.format(mFormat, value);
		}
		return mLabel == null ? text : text + " " + mLabel;
	}
}
