/*
 * Builds a one-button message from the texts set beforehand; they are read only when the dialog is
 * first created. The button dismisses the dialog and then calls the listener's single method.
 */
package com.dalrator.activity.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.dalrator.R;
import com.dalrator.utils.DisplayUtils;

/**
 * A message with one button. The texts are set before the first show; the button closes the
 * dialog and then tells the listener.
 */
public class WarningDialog extends Dialog {

	private Context mContext;
	private String mWarning;
	private String mButtonText;
	/**
	 * Optional: without a listener, the button only closes the dialog.
	 */
	private WarningDialogListener mListener;

	public WarningDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
	}

	public void setWarning(String warning) {
		mWarning = warning;
	}

	public void setButtonText(String text) {
		mButtonText = text;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_warning);
		((TextView) findViewById(R.id.warning_text)).setText(mWarning);
		Button confirm = (Button) findViewById(R.id.confirm);
		// A null text keeps the button label from the layout.
		if (mButtonText != null) {
			confirm.setText(mButtonText);
		}
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (mListener != null) {
					mListener.onConfirm();
				}
			}
		});

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = (int) (DisplayUtils.getDisplayWidth(mContext) * 0.8);
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(lp);
		// Outside touches are ignored. The back key can still close the dialog, and then the
		// listener is not called.
		setCanceledOnTouchOutside(false);
	}

	public void setWarningDialogListener(WarningDialogListener listener) {
		mListener = listener;
	}

	public interface WarningDialogListener {
		void onConfirm();
	}
}
