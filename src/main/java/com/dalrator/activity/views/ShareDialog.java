/*
 * Shows up to two share targets. Their visibility is chosen by setShowToFriends and
 * setShowToMoments and applied in onCreate, so those setters must run before the dialog is first
 * shown. Both flags default to false, so without them both targets are hidden. A tap on a shown
 * target calls the matching WeixinShareListener method, if one was added, and then dismisses the
 * dialog. Touching outside also closes it.
 */
package com.dalrator.activity.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.dalrator.R;
import com.dalrator.utils.DisplayUtils;

public class ShareDialog extends Dialog{
	
	private LinearLayout mToFriendsLayout;
	private LinearLayout mToMomentsLayout;
	private WeixinShareListener mWeixinShareListener;
	
	private Context mContext;
	
	private boolean mShowToFriends = false;
	private boolean mShowToMoments = false;
	
	public ShareDialog(Context context) {
		super(context);
		mContext = context;
	}

	public ShareDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
	}
	
	public void setShowToFriends(boolean isShow) {
		// Read only in onCreate, so changes made after the first show do not reach the views.
		mShowToFriends = isShow;
	}
	
	public void setShowToMoments(boolean isShow) {
		mShowToMoments = isShow;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_weixin_share);
		mToFriendsLayout = (LinearLayout) findViewById(R.id.toFriendsLayout);
		mToMomentsLayout = (LinearLayout) findViewById(R.id.toMomentsLayout);
		
		if (!mShowToFriends) {
			mToFriendsLayout.setVisibility(View.GONE);
		} else {
			mToFriendsLayout.setVisibility(View.VISIBLE);
		}
		
		if (!mShowToMoments) {
			mToMomentsLayout.setVisibility(View.GONE);
		} else {
			mToMomentsLayout.setVisibility(View.VISIBLE);
		}

		mToFriendsLayout.setOnClickListener(shareToFriendsListener);
		mToMomentsLayout.setOnClickListener(shareToMomentsListener);
		
		WindowManager.LayoutParams lp = getWindow().getAttributes();
	    lp.width = (int) (DisplayUtils.getDisplayWidth(mContext) * 0.8);
	    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
	    // 0.5 / 2 places the dialog a quarter of the display height from the top.
	    lp.y = (int) (DisplayUtils.getDisplayHeight(mContext) * 0.5) / 2;
	    getWindow().setGravity(Gravity.TOP);
	    getWindow().setAttributes(lp);
	    setCanceledOnTouchOutside(true);
	}
	
	private View.OnClickListener shareToFriendsListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (mWeixinShareListener != null) mWeixinShareListener.onShareToFriends();
			dismiss();
		}
	};
	
	private View.OnClickListener shareToMomentsListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (mWeixinShareListener != null) mWeixinShareListener.onShareToMoments();
			dismiss();
		}
	};
	
	/**
	 * Replaces any earlier listener; only one is kept.
	 */
	public void addWeixinShareListener(WeixinShareListener weixinShareListener) {
		mWeixinShareListener = weixinShareListener;
	}
	
	public interface WeixinShareListener {
		void onShareToFriends();
		void onShareToMoments();
	}

}
