/*
 * Offers two choices as text views and reports the tapped one to a ServerSelectDialogListener.
 * Each choice calls its listener method, when a listener is set, and then dismisses the dialog, so
 * at most one choice is reported each time it is shown. The window is 80 percent of the display
 * width, sits a fifth of the display height from the top and ignores touches outside it.
 */
package com.dalrator.activity.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dalrator.R;
import com.dalrator.utils.DisplayUtils;

public class ServerSelectDialog extends Dialog {
	
	private ServerSelectDialogListener mListener;
	private TextView mTextServerMainland;
	private TextView mTextServerInternational;
	
	private Context mContext;
	
	public ServerSelectDialog(Context context) {
		super(context);
		mContext = context;
	}
	
	public ServerSelectDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_server_select);
		mTextServerMainland = (TextView) findViewById(R.id.TV_ServerMainLand);
		mTextServerInternational = (TextView) findViewById(R.id.TV_ServerInternational);
		mTextServerMainland.setOnClickListener(setServerMainlandListener);
		mTextServerInternational.setOnClickListener(setServerInternationalListener);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
	    lp.width = (int) (DisplayUtils.getDisplayWidth(mContext) * 0.8);
	    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
	    // 0.4 / 2 gives a top offset of a fifth of the display height, for example 384 px on a
	    // 1920 px tall screen.
	    lp.y = (int) (DisplayUtils.getDisplayHeight(mContext) * 0.4) / 2;
	    getWindow().setAttributes(lp);
	    getWindow().setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
	    
	    setCanceledOnTouchOutside(false);
	}
	
	private View.OnClickListener setServerMainlandListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// mListener is read at click time, so a listener set any time before the tap is used.
			if (mListener != null) {
				mListener.onSetServerMainland();
			}
			dismiss();
		}
	};
	
	private View.OnClickListener setServerInternationalListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (mListener != null) {
				mListener.onSetServerInternational();
			}
			dismiss();
		}
	};
	
	public void setServerSelectDialogListener(ServerSelectDialogListener listener) {
		mListener = listener;
	}
	
	/**
	 * One of these is called for each tap, before the dialog is dismissed.
	 */
	public interface ServerSelectDialogListener {
		void onSetServerMainland();
		void onSetServerInternational();
	}
}
