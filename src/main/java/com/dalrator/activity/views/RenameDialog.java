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
import com.dalrator.utils.LCDCodeUtils;

/**
 * Asks for a remote's name. Confirm closes only for a name that the UCON's LCD can show, keeping
 * the name in mRemoteName and its LCD code in mRemoteNameLCDCode. Cancel keeps the typed name in
 * mRemoteName.
 */
public class RenameDialog extends Dialog {

	private Context mContext;
	private RenameDialogListener mListener;
	private EditText mNameEdit;

	public String mRemoteName;
	public byte[] mRemoteNameLCDCode;

	public RenameDialog(Context context, int theme, String name) {
		super(context, theme);
		mContext = context;
		mRemoteName = name;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_rename);
		mNameEdit = (EditText) findViewById(R.id.rename_edit);
		mNameEdit.setText(mRemoteName);
		final TextView hint = (TextView) findViewById(R.id.rename_hint);

		findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = mNameEdit.getText().toString().trim();
				if (name.isEmpty()) {
					hint.setText(R.string.remote_instance_name_tip);
					return;
				}
				// null: too long for the LCD; empty: nothing of it can be shown.
				byte[] code = new LCDCodeUtils(mContext).buildLCDCode(name);
				if (code == null) {
					hint.setText(R.string.lcd_code_exceeded);
					return;
				}
				if (code.length == 0) {
					hint.setText(R.string.lcd_code_none);
					return;
				}
				mRemoteName = name;
				mRemoteNameLCDCode = code;
				dismiss();
				if (mListener != null) {
					mListener.onConfirm();
				}
			}
		});
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mRemoteName = mNameEdit.getText().toString().trim();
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

	public void setRenameDialogListener(RenameDialogListener listener) {
		mListener = listener;
	}

	public interface RenameDialogListener {
		void onConfirm();
		void onCancel();
	}
}
