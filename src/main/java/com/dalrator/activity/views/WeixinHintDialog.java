/*
 * Fills an IndicationDialog with the saved-icon hint and OK and cancel labels in its constructor,
 * so they are in place before onCreate reads them. It then adapts the base listener to its own
 * interface.
 */
package com.dalrator.activity.views;

import android.content.Context;

import com.dalrator.R;

/**
 * Tells that the WeChat icon was saved to the photos and how to use it.
 */
public class WeixinHintDialog extends IndicationDialog {

	public WeixinHintDialog(Context context, int theme) {
		super(context, theme);
		setIndication(context.getString(R.string.weixin_icon_saved_hint));
		setButtonText(context.getString(R.string.generic_ok), context.getString(R.string.generic_cancel));
	}

	public void setWeixinHintDialogListener(final WeixinHintDialogListener listener) {
		// The given listener is wrapped here. A later setIndicationDialogListener call would
		// replace this wrapper.
		setIndicationDialogListener(new IndicationDialogListener() {
			@Override
			public void onConfirm() {
				listener.onConfirm();
			}

			@Override
			public void onCancel() {
				listener.onCancel();
			}
		});
	}

	public interface WeixinHintDialogListener {
		void onConfirm();
		void onCancel();
	}
}
