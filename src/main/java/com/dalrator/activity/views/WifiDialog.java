/*
 * Presets an IndicationDialog with the WLAN-off hint and a turn-on button in its constructor,
 * before onCreate reads the texts. It forwards the two button events to a WifiDialogListener.
 */
package com.dalrator.activity.views;

import android.content.Context;

import com.dalrator.R;

/**
 * Asks to turn WLAN on: confirm to turn it on, cancel to leave.
 */
public class WifiDialog extends IndicationDialog {

	public WifiDialog(Context context, int theme) {
		super(context, theme);
		setIndication(context.getString(R.string.wifi_off_hint));
		setButtonText(context.getString(R.string.turn_on_wlan),
				context.getString(R.string.generic_cancel));
	}

	public void setWifiDialogListener(final WifiDialogListener listener) {
		// Setting another listener on the base dialog afterwards replaces this forwarding.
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

	public interface WifiDialogListener {
		void onConfirm();
		void onCancel();
	}
}
