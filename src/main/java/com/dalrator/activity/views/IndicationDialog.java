/*
 * Builds its views on first creation from the texts set beforehand. Each button dismisses the
 * dialog and then calls the matching listener method. WifiDialog and WeixinHintDialog preset these
 * texts in their constructors.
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
 * A question with a confirm and a cancel button. The texts are set before the first show; either
 * button closes the dialog and tells the listener.
 */
public class IndicationDialog extends Dialog {

	private Context mContext;
	private String mIndication;
	private String mConfirmText;
	private String mCancelText;
	/**
	 * Only the last listener set is kept. It is optional: without one, the buttons only close the
	 * dialog.
	 */
	private IndicationDialogListener mListener;

	public IndicationDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
	}

	public void setIndication(String indication) {
		mIndication = indication;
	}

	public void setButtonText(String confirmText, String cancelText) {
		mConfirmText = confirmText;
		mCancelText = cancelText;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_indication);
		((TextView) findViewById(R.id.indication_text)).setText(mIndication);
		Button confirm = (Button) findViewById(R.id.confirm);
		Button cancel = (Button) findViewById(R.id.cancel);
		// A null text keeps the button label from the layout, as does the cancel check below.
		if (mConfirmText != null) {
			confirm.setText(mConfirmText);
		}
		if (mCancelText != null) {
			cancel.setText(mCancelText);
		}
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener runs after dismiss, so it may safely show another dialog.
				dismiss();
				if (mListener != null) {
					mListener.onConfirm();
				}
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (mListener != null) {
					mListener.onCancel();
				}
			}
		});

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = (int) (DisplayUtils.getDisplayWidth(mContext) * 0.8);
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(lp);
		// Touches outside do not close it. The back key still can, and then neither listener
		// method runs.
		setCanceledOnTouchOutside(false);
	}

	public void setIndicationDialogListener(IndicationDialogListener listener) {
		mListener = listener;
	}

	public interface IndicationDialogListener {
		void onConfirm();
		void onCancel();
	}
}
