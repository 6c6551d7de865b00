/*
 * Shows a restart warning with one confirm button, sized to 80 percent of the display width and
 * placed a tenth of the display height from the top. Tapping confirm closes the dialog and then
 * calls onConfirm on the registered listener, if any. Touching outside does not close it.
 */
package com.dalrator.activity.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.dalrator.R;
import com.dalrator.utils.DisplayUtils;

public class RestartWarningDialog extends Dialog {

	private Button confirmBtn;
	private RestartWarningDialogListener mListener;
	
	private Context mContext;
	
	public RestartWarningDialog(Context context) {
		super(context);
		mContext = context;
	}
	
	public RestartWarningDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_warning_restart);
		confirmBtn = (Button)findViewById(R.id.confirm);
		confirmBtn.setOnClickListener(confirmListener);
		
		WindowManager.LayoutParams lp = getWindow().getAttributes();
	    lp.width = (int) (DisplayUtils.getDisplayWidth(mContext) * 0.8);
	    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
	    // 0.2 / 2 puts the top edge at a tenth of the display height, for example 192 px on a 1920
	    // px tall screen.
	    lp.y = (int) (DisplayUtils.getDisplayHeight(mContext) * 0.2) / 2;
	    getWindow().setAttributes(lp);
	    getWindow().setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
	    
	    setCanceledOnTouchOutside(false);
	}
	
	private View.OnClickListener cancelListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (mListener != null) mListener.onCancel();
			dismiss();
		}
	};
	
	private View.OnClickListener confirmListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The dialog is dismissed before the listener runs, so onConfirm is called while it is
			// already closing.
			dismiss();
			if (mListener != null) {
				mListener.onConfirm();
			}
		}
	};

	public void setRestartWarningDialogListener(RestartWarningDialogListener listener) {
		mListener = listener;
	}
	
	public interface RestartWarningDialogListener {
		void onConfirm();
		void onCancel();
	}
}
