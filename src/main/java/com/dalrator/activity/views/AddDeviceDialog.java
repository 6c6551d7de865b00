/*
 * Sets the dialog's content from its layout, binds each of the two buttons to a TypeClick that
 * carries its UCON type, then sizes the window once the content is set.
 */
package com.dalrator.activity.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.dalrator.R;
import com.dalrator.utils.Constants;
import com.dalrator.utils.DisplayUtils;

/**
 * Asks what to add: a UCON remote (UCON_TYPE.UCON_REMOTE) or a UCON center (UCON_CENTER). A choice
 * closes the dialog and hands the type to the listener.
 */
public class AddDeviceDialog extends Dialog {

	private Context mContext;
	private AddDeviceDialogBtnClickListener mListener;

	public AddDeviceDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_add_device);
		findViewById(R.id.add_remote).setOnClickListener(new TypeClick(Constants.UCON_TYPE.UCON_REMOTE));
		findViewById(R.id.add_center).setOnClickListener(new TypeClick(Constants.UCON_TYPE.UCON_CENTER));

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Eight tenths of the display width, truncated: a 1080-pixel-wide display gives 864.
		lp.width = (int) (DisplayUtils.getDisplayWidth(mContext) * 0.8);
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(lp);
	}

	private class TypeClick implements View.OnClickListener {
		private final int mType;

		TypeClick(int type) {
			mType = type;
		}

		@Override
		public void onClick(View v) {
			// The dialog closes first; with no listener set, a click only closes it.
			dismiss();
			if (mListener != null) {
				mListener.onAddDeviceDialogBtnClick(mType);
			}
		}
	}

	/**
	 * Can be set before or after the dialog is shown, since clicks read the field when they
	 * happen.
	 */
	public void setAddDeviceDialogBtnClickListener(AddDeviceDialogBtnClickListener listener) {
		mListener = listener;
	}

	public interface AddDeviceDialogBtnClickListener {
		void onAddDeviceDialogBtnClick(int type);
	}
}
