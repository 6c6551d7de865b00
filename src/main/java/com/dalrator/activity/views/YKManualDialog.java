/*
 * Shows one image picked by category and subcategory from a table of drawables. The window is 80
 * percent of the display width and sits a tenth of the display height from the top. The setters
 * only store values. onCreate, which runs on the first show, builds the drawable table and the
 * title strings, then picks one drawable from the table. Touching outside closes the dialog.
 */
package com.dalrator.activity.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dalrator.R;
import com.dalrator.utils.DisplayUtils;

public class YKManualDialog extends Dialog {
	private Context mContext;
	private ManualDialogListener mListener;
	private ImageView mRemoteView;
	private String uconName;
	/**
	 * Counts from 1, so category 1 selects masks[0].
	 */
	private int categoryId;
	private int subCategory;
	private int bleSubcategory;
	private String[] titles;
	private int[] masks;
	private static final String TAG = "YKManualDialog";
	
	public YKManualDialog(Context context) {
		super(context);
		mContext = context;
	}
	
	public YKManualDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
	}
	
	public void setTitleText(String titleText){
		uconName = titleText;
	}
	
	public void setCategoryId(int categoryID){
		// Must be set before the first show, because onCreate reads it only once.
		categoryId = categoryID;
	}
	
	public void setSubCategory(int category){
		subCategory = category;
	}
	
	public void setBleSubcategory(int bledevicecategory){
		bleSubcategory = bledevicecategory;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_yk_manual);
		
		mRemoteView = (ImageView) this.findViewById(R.id.remoteView);
		
		Log.d(TAG, "categoryID = " +categoryId);
		
		// Only indices 0 to 13 and 108 are filled; every other entry stays 0.
		masks = new int[200];
		masks[0] = R.drawable.mask_1_no;
		masks[1] = R.drawable.mask_2_no;
		masks[2] = R.drawable.mask_3_no;
		masks[3] = R.drawable.mask_4_no;
		// Indices 2, 4 and 10 all hold the same drawable.
		masks[4] = R.drawable.mask_3_no;
		masks[5] = R.drawable.mask_6_no;
		masks[6] = R.drawable.mask_7_no;
		masks[7] = R.drawable.mask_8_no;
		masks[8] = R.drawable.mask_9_no;
		masks[9] = R.drawable.mask_10;
		masks[10] = R.drawable.mask_3_no; //蓝牙机顶盒
		masks[11] = R.drawable.mask_12_no; //蓝牙扫地机器人
		masks[12] = R.drawable.mask_13_no; 
		masks[13] = R.drawable.mask_14_no; 
		
		// Reached through the subcategory 3 branch with categoryId 9, since 100 + 9 - 1 = 108.
		masks[108] = R.drawable.mask_109_no;
		
		// Of the 32 slots, only indices 0 to 13 are filled from string resources.
		titles = new String[32];
		titles[0] = mContext.getResources().getString(R.string.kongtiao);         //kongtiao
		titles[1] = mContext.getResources().getString(R.string.dianshi);      //dianshi
		titles[2] = mContext.getResources().getString(R.string.jidinghe);       //jidinghe
		titles[3] = mContext.getResources().getString(R.string.wangluohezi);  //wangluohezi
		titles[4] = mContext.getResources().getString(R.string.iptv);  //iptv
		titles[5] = mContext.getResources().getString(R.string.dvd);      //dvd
		titles[6] = mContext.getResources().getString(R.string.dianfengshan);    //fengshan
		titles[7] = mContext.getResources().getString(R.string.touyingyi);    //touyingyi
		titles[8] = mContext.getResources().getString(R.string.yinxiang);
		titles[9] = mContext.getResources().getString(R.string.deng);    //deng
		
		titles[10] = mContext.getResources().getString(R.string.bjidinghe);    //蓝牙机顶盒
		titles[11] = mContext.getResources().getString(R.string.saodijiqiren);    //saodijiqiren
		titles[12] = mContext.getResources().getString(R.string.kongqijinghuaqi);
		titles[13] = mContext.getResources().getString(R.string.dysen);    //dysen
		
		
		Log.d(TAG, "categoryID = " +categoryId);
		Log.d(TAG, "subCategory = " +subCategory);
		// Subcategory 3 shifts the lookup into the block that starts at 100; otherwise, for
		// example, categoryId 5 gives masks[4].
		if(3 == subCategory){
			mRemoteView.setImageDrawable(mContext.getResources().getDrawable(masks[100+categoryId - 1]));
		}else{
			mRemoteView.setImageDrawable(mContext.getResources().getDrawable(masks[categoryId - 1]));
		}
		WindowManager.LayoutParams lp = getWindow().getAttributes();
	    lp.width = (int) (DisplayUtils.getDisplayWidth(mContext) * 0.8);
	    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
	    lp.y = (int) (DisplayUtils.getDisplayHeight(mContext) * 0.2) / 2;
	    getWindow().setAttributes(lp);
	    getWindow().setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
	    
	    setCanceledOnTouchOutside(true);
	}

	private View.OnClickListener cancelListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (mListener != null) mListener.onCancel();
			dismiss();
		}
	};
	
	private View.OnClickListener confirmListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			dismiss();
			if (mListener != null) {
				mListener.onConfirm();
			}
		}
	};
	
	public void setManualDialogListener(ManualDialogListener listener) {
		mListener = listener;
	}
	
	public interface ManualDialogListener {
		void onConfirm();
		void onCancel();
	}
}
