package com.dalrator.activity.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrator.R;

/**
 * A screen's title bar: a back area on the left (title_left_layout), the title, and a text
 * button on the right (title_right_btn). Screens tell the two apart by id in their onClick.
 */
public class TitleBar extends LinearLayout {

	private View mLeftLayout;
	private TextView mTitle;
	private Button mRightBtn;

	public TitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.view_title_bar, this, true);
		mLeftLayout = findViewById(R.id.title_left_layout);
		mTitle = (TextView) findViewById(R.id.title_text);
		mRightBtn = (Button) findViewById(R.id.title_right_btn);
	}

	public void setTitle(String title) {
		mTitle.setText(title);
	}

	public void setRightContent(String text) {
		mRightBtn.setText(text);
	}

	public void setLeftVisibility(int visibility) {
		mLeftLayout.setVisibility(visibility);
	}

	public void setRightVisibility(int visibility) {
		mRightBtn.setVisibility(visibility);
	}

	/**
	 * The listener gets the clicks of the back area and the right button, not of the bar itself.
	 */
	@Override
	public void setOnClickListener(OnClickListener listener) {
		mLeftLayout.setOnClickListener(listener);
		mRightBtn.setOnClickListener(listener);
	}
}
