/*
 * Shows three text fields filled from the constructor's channel strings and checks them against a
 * limit that depends on the remote's version string. Confirm runs isValidChannel on every field
 * before copying any of them into the public mCustomChan fields, then closes and calls onConfirm.
 * Cancel closes and calls onCancel without touching the fields. setmRemoteVersion has to run
 * before the first show for the hint to name the right limit; the checks read the version again on
 * each confirm.
 */
package com.dalrator.activity.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dalrator.R;
import com.dalrator.utils.DisplayUtils;

/**
 * Edits the three custom channels of a set-top box remote. An empty field means no channel. A
 * remote below V1.4.0 keeps a channel in one byte, whose 0xFF means none, so it takes 0 to 254;
 * later ones keep two bytes (0xFFFF none) and take 0 to 65534. Confirm keeps the fields only when
 * all are in range.
 */
public class CustomChannelDialog extends Dialog {

	private Context mContext;
	private String mRemoteVersion;
	private CustomChannelDialogListener mListener;
	private EditText[] mChannelEdits;
	private TextView mHint;

	/**
	 * These hold the texts shown when the dialog opens and, after a valid confirm, the trimmed
	 * typed texts; the listener reads them in onConfirm.
	 */
	public String mCustomChan1;
	public String mCustomChan2;
	public String mCustomChan3;

	public CustomChannelDialog(Context context, int theme, String channel1, String channel2, String channel3) {
		super(context, theme);
		mContext = context;
		mCustomChan1 = channel1;
		mCustomChan2 = channel2;
		mCustomChan3 = channel3;
	}

	public void setmRemoteVersion(String version) {
		mRemoteVersion = version;
	}

	private int getMaxChannel() {
		// Versions are compared as plain strings, and null counts as old. For example, "V1.5.2"
		// gives 65534 and null gives 254.
		if (mRemoteVersion != null && mRemoteVersion.compareTo("V1.4.0") >= 0) {
			return 0xFFFF - 1;
		}
		return 0xFF - 1;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_custom_channel);
		mChannelEdits = new EditText[] {
				(EditText) findViewById(R.id.channel1),
				(EditText) findViewById(R.id.channel2),
				(EditText) findViewById(R.id.channel3)
		};
		mChannelEdits[0].setText(mCustomChan1);
		mChannelEdits[1].setText(mCustomChan2);
		mChannelEdits[2].setText(mCustomChan3);
		mHint = (TextView) findViewById(R.id.channel_hint);
		// The hint is built once, from the limit in force when the dialog is first created.
		mHint.setText(mContext.getString(R.string.custom_channel_range, getMaxChannel()));

		findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String[] channels = new String[3];
				for (int i = 0; i < 3; i++) {
					channels[i] = mChannelEdits[i].getText().toString().trim();
					if (!isValidChannel(channels[i])) {
						mHint.setText(mContext.getString(R.string.custom_channel_invalid, getMaxChannel()));
						return;
					}
				}
				// This is reached only when all three fields passed, so the fields change together
				// or not at all.
				mCustomChan1 = channels[0];
				mCustomChan2 = channels[1];
				mCustomChan3 = channels[2];
				// The dialog is dismissed before the listener runs, so onConfirm already sees the
				// new field values.
				dismiss();
				if (mListener != null) {
					mListener.onConfirm();
				}
			}
		});
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (mListener != null) {
					mListener.onCancel();
				}
			}
		});

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// The width is 80% of the display width that DisplayUtils reports, and the height follows
		// the content.
		lp.width = (int) (DisplayUtils.getDisplayWidth(mContext) * 0.8);
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(lp);
	}

	private boolean isValidChannel(String channel) {
		if (channel.isEmpty()) {
			return true;
		}
		try {
			// Text too long for an int, such as "99999999999", throws here and counts as invalid,
			// just as letters do.
			int value = Integer.parseInt(channel);
			return value >= 0 && value <= getMaxChannel();
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public void setCustomChannelDialogListener(CustomChannelDialogListener listener) {
		mListener = listener;
	}

	public interface CustomChannelDialogListener {
		void onConfirm();
		void onCancel();
	}
}
