package com.dalrator.activity.views.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.dalrator.activity.views.wheelview.adapter.NumericWheelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of items: the current item sits in the middle between two lines, the
 * neighbours above and below. Dragging turns it item by item; on release it settles on the item
 * nearest the middle and tells the scrolling listeners. A cyclic wheel goes round past its ends.
 */
public class WheelView extends View {

	private NumericWheelAdapter mAdapter;
	private int mCurrentItem = 0;
	private int mVisibleItems = 5;
	private boolean mCyclic = false;
	private final List<OnWheelScrollListener> mScrollingListeners = new ArrayList<OnWheelScrollListener>();

	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mLinePaint = new Paint();
	private final int mItemHeight;
	/** How far the items are dragged from their places, in pixels, less than an item. */
	private float mOffset = 0;
	private float mLastY;
	private boolean mScrolling = false;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics());
		mTextPaint.setTextSize(textSize);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mLinePaint.setColor(Color.rgb(0x1E, 0x6E, 0xC8));
		mLinePaint.setStrokeWidth(2);
		mItemHeight = (int) (textSize * 2);
	}

	public void setViewAdapter(NumericWheelAdapter adapter) {
		mAdapter = adapter;
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		mCyclic = cyclic;
		invalidate();
	}

	public void setVisibleItems(int count) {
		mVisibleItems = count;
		requestLayout();
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		mScrollingListeners.add(listener);
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	/**
	 * Out-of-range items wrap on a cyclic wheel and are ignored on another.
	 */
	public void setCurrentItem(int index) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		if (index < 0 || index >= count) {
			if (!mCyclic) {
				return;
			}
			index = ((index % count) + count) % count;
		}
		mCurrentItem = index;
		invalidate();
	}

	private int getItemsCount() {
		return mAdapter == null ? 0 : mAdapter.getItemsCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = resolveSize(mItemHeight * mVisibleItems + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
		int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = getItemsCount();
		float center = getHeight() / 2f;
		canvas.drawLine(0, center - mItemHeight / 2f, getWidth(), center - mItemHeight / 2f, mLinePaint);
		canvas.drawLine(0, center + mItemHeight / 2f, getWidth(), center + mItemHeight / 2f, mLinePaint);
		if (count == 0) {
			return;
		}
		int half = mVisibleItems / 2 + 1;
		float baseline = center - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
		for (int i = -half; i <= half; i++) {
			int index = mCurrentItem + i;
			if (index < 0 || index >= count) {
				if (!mCyclic) {
					continue;
				}
				index = ((index % count) + count) % count;
			}
			mTextPaint.setColor(i == 0 && mOffset == 0 ? Color.BLACK : Color.GRAY);
			canvas.drawText(mAdapter.getItemText(index), getWidth() / 2f, baseline + i * mItemHeight + mOffset, mTextPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getItemsCount() == 0) {
			return false;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mLastY = event.getY();
				getParent().requestDisallowInterceptTouchEvent(true);
				return true;
			case MotionEvent.ACTION_MOVE:
				if (!mScrolling) {
					mScrolling = true;
					for (OnWheelScrollListener l : mScrollingListeners) {
						l.onScrollingStarted(this);
					}
				}
				mOffset += event.getY() - mLastY;
				mLastY = event.getY();
				// Dragging down by an item brings the item above into the middle.
				while (mOffset > mItemHeight / 2f && turn(-1)) {
					mOffset -= mItemHeight;
				}
				while (mOffset < -mItemHeight / 2f && turn(1)) {
					mOffset += mItemHeight;
				}
				if (!mCyclic) {
					// No dragging past the ends.
					if ((mCurrentItem == 0 && mOffset > 0) || (mCurrentItem == getItemsCount() - 1 && mOffset < 0)) {
						mOffset = 0;
					}
				}
				invalidate();
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mOffset = 0;
				invalidate();
				if (mScrolling) {
					mScrolling = false;
					for (OnWheelScrollListener l : mScrollingListeners) {
						l.onScrollingFinished(this);
					}
				}
				return true;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Moves the current item by one; false at an end of a wheel that is not cyclic.
	 */
	private boolean turn(int delta) {
		int count = getItemsCount();
		int next = mCurrentItem + delta;
		if (next < 0 || next >= count) {
			if (!mCyclic) {
				return false;
			}
			next = (next + count) % count;
		}
		mCurrentItem = next;
		return true;
	}
}
