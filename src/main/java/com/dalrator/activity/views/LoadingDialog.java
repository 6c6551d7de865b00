/*
 * Shows a loading dialog with a title, an animated progress image and an optional cancel button.
 * The constructors and setCancelable only record the title and the button's visibility. onCreate,
 * which runs on the first show, reads them to build the views and starts the animation. The back
 * and home keys and outside touches are swallowed, so the dialog closes only through the cancel
 * button or a call to dismiss(), which stops the animation. Tapping cancel notifies the
 * LoadingDialogListener before dismissing.
 */
package com.dalrator.activity.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrator.R;
import com.dalrator.utils.DisplayUtils;

public class LoadingDialog extends Dialog {
	
	private static final String TAG = LoadingDialog.class.getSimpleName();
	private TextView textContent;
	/**
	 * Defaults to true; only the constructor taking a boolean or setCancelable can hide the cancel
	 * button, and only if called before onCreate.
	 */
	private boolean showCancel = true;
	private String loadingTitle;
	private ImageView progressImage;
	private AnimationDrawable anim;
	private Button mCancelButton;
	private LoadingDialogListener mListener;
	
	private Context mContext;
	
	public LoadingDialog(Context context, String title) {
		super(context);
		mContext = context;
		loadingTitle = title;
		showCancel = true;
	}

	public LoadingDialog(Context context, int theme, String title) {
		super(context, theme);
		mContext = context;
		loadingTitle = title;
		showCancel = true;
	}
	
	public LoadingDialog(Context context) {
		super(context);
		mContext = context;
	}
	
	public LoadingDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
		showCancel = true;
		Log.d(TAG, "Construct loading dialog, showCancel = " + showCancel);
	}
	
	public LoadingDialog(Context context, int theme, boolean cancelable) {
		super(context, theme);
		mContext = context;
		showCancel = cancelable;
	}
	
	public void showProgress(boolean isShow) {
		// Before onCreate, progressImage is null, so the call is ignored.
		if (progressImage == null) return;
		
		if (true == isShow) {
			progressImage.setVisibility(View.VISIBLE);
		} else {
			// Hiding stops the animation, and showing the image again does not restart it.
			if (anim != null && anim.isRunning()) {
				anim.stop();
			}
			progressImage.setVisibility(View.GONE);
		}
	}
	
	public void changeTitle(String title) {
		if (null != title) {
			loadingTitle = title;
			// textContent is assigned in onCreate, so this call expects the dialog to have been
			// created already.
			textContent.setText(loadingTitle);
		}
	}
	
	public String getLoadingTitle() {
		return loadingTitle;
	}
	
	public void showButton(boolean isShow, String action) {
		if (mCancelButton != null) {
			// The text is applied even when the button is being hidden.
			mCancelButton.setText(action);
			if (isShow) {
				mCancelButton.setVisibility(View.VISIBLE);
			}
			else {
				mCancelButton.setVisibility(View.GONE);
			}
		}
	}
	
	public void setTitle(String title) {
		// Only stores the title; onCreate displays it, and changeTitle is the call that updates a
		// dialog that is already showing.
		loadingTitle = title;
	}
	
	/**
	 * 设置取消按钮是否显示
	 * @param cancelable true：显示
	 */
	@Override
	public void setCancelable(boolean cancelable) {
		// Only records the cancel button's visibility for onCreate; it does not call Dialog's own
		// setCancelable.
		showCancel = cancelable;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_loading);
		
		getWindow().setGravity(Gravity.CENTER_HORIZONTAL);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
	    lp.width = (int) (DisplayUtils.getDisplayWidth(mContext) * 0.8);
	    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
	    // Sets a top offset of 30 percent of the display height (0.6 / 2) and a width of 80
	    // percent; for example, a 1080 px wide screen gives 864 px.
	    lp.y = (int) (DisplayUtils.getDisplayHeight(mContext) * 0.6) / 2;
	    getWindow().setAttributes(lp);
	    // TOP gravity makes lp.y an offset from the top edge of the screen.
	    getWindow().setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
	    
	    setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning true consumes the key, so the back key does not close the dialog.
				if(keyCode==KeyEvent.KEYCODE_BACK||keyCode==KeyEvent.KEYCODE_HOME){
					return true;
				}
				return false;
			}
		});
	    
	    mCancelButton = (Button)findViewById(R.id.cancel);
	    if (showCancel) mCancelButton.setVisibility(View.VISIBLE);
	    else mCancelButton.setVisibility(View.GONE);
	    mCancelButton.setOnClickListener(cancelListener);
	    
	    setCanceledOnTouchOutside(false);
	    
		textContent = (TextView) findViewById(R.id.loadingTitle);
		progressImage=(ImageView)findViewById(R.id.loading);
		// The cast requires the loading image's background in the layout to be an
		// AnimationDrawable.
		anim=(AnimationDrawable)progressImage.getBackground();
		textContent.setText(loadingTitle);
		anim.start();
	}
	
	@Override
	public void show() {
		super.show();
	}
	
	@Override
	public void dismiss() {
		// anim is still null if dismiss runs before onCreate, hence the check.
		if (anim != null) {
			anim.stop();
		}
		super.dismiss();
	}
	
	private View.OnClickListener cancelListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (mListener != null) {
				mListener.onCancel();
			}
			dismiss();
		}
	};
	
	public void setLoadingDialogListener(LoadingDialogListener listener) {
		mListener = listener;
	}
	
	public interface LoadingDialogListener {
		void onCancel();
	}
}
