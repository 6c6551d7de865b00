/*
 * Shows a number field and a hint naming the total from setTotalRemote, which must be called
 * before the first show. Confirm parses the trimmed text and, when it is out of range, rewrites
 * the hint and stays open. Otherwise it stores the number, closes and calls onConfirm. Cancel
 * closes and calls onCancel.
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
 * Asks for the number of an IR code, 1 to the total. Confirm keeps it in mRemoteIndex only when
 * it is in range.
 */
public class RemoteIndexDialog extends Dialog {

	private Context mContext;
	private int mTotalRemote;
	private RemoteNumberDialogListener mListener;

	/** 1-based. */
	public int mRemoteIndex;

	public RemoteIndexDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
	}

	public void setTotalRemote(int total) {
		mTotalRemote = total;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_remote_index);
		final EditText number = (EditText) findViewById(R.id.remote_index);
		final TextView hint = (TextView) findViewById(R.id.remote_index_hint);
		hint.setText(mContext.getString(R.string.remote_index_range, mTotalRemote));

		findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int index;
				try {
					index = Integer.parseInt(number.getText().toString().trim());
				} catch (NumberFormatException e) {
					// Empty text, non-numeric text or a number too big for an int becomes 0, which
					// the range check below always rejects.
					index = 0;
				}
				// With a total of 12, "0" and "13" show the error and keep the dialog open, while
				// "12" is taken. A total of 0 rejects every input.
				if (index < 1 || index > mTotalRemote) {
					hint.setText(mContext.getString(R.string.remote_index_invalid, mTotalRemote));
					return;
				}
				// mRemoteIndex keeps its previous value after a cancel or a rejected entry.
				mRemoteIndex = index;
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
		lp.width = (int) (DisplayUtils.getDisplayWidth(mContext) * 0.8);
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(lp);
	}

	public void setRemoteNumberDialogListener(RemoteNumberDialogListener listener) {
		mListener = listener;
	}

	public interface RemoteNumberDialogListener {
		void onConfirm();
		void onCancel();
	}
}
