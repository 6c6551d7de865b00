/*
 * Drives one step of configuring a remote: it fetches a list of candidate remote indexes,
 * downloads the binary for the selected index, sends it over BLE so the user can try it, then
 * saves it to the device and records the remote through RemoteRequest. The activity's mAction
 * field is shared state that links the steps: each path sets it to 1 (test send), 20 (test send to
 * a chosen BLE peripheral) or 2 (save) before calling bleConnectDir, and onBLEConnected,
 * onDataSendSuccessfully and onDataSendFailed branch on it. Order matters: a test send must
 * succeed, which sets mSavable, before Save opens the rename dialog, and the save command reuses
 * the checksum and binContent from that send. A successful save ack leads to createRemote, whose
 * result comes back through mCallback and is posted to the activity.
 */
package com.dalrator.activity.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;
import com.dalrator.R;
import com.dalrator.UCONApplication;
import com.dalrator.activity.YKConfigureActivity;
import com.dalrator.activity.views.BLETargetPeripheralTestDialog;
import com.dalrator.activity.views.CustomChannelDialog;
import com.dalrator.activity.views.LoadingDialog;
import com.dalrator.activity.views.OpenFileDialog;
import com.dalrator.activity.views.RemoteIndexDialog;
import com.dalrator.activity.views.RenameDialog;
import com.dalrator.activity.views.WarningDialog;
import com.dalrator.bean.BLETargetPeripheral;
import com.dalrator.bean.CallbackBundle;
import com.dalrator.bean.LCDIcon;
import com.dalrator.bean.Remote;
import com.dalrator.bean.RemoteIndex;
import com.dalrator.bean.UCON;
import com.dalrator.ble.BLEDataHelper;
import com.dalrator.ble.UserProtocolHelper;
import com.dalrator.ble.implementable.IBLEServiceBinder;
import com.dalrator.request.FetchRemoteBinRequest;
import com.dalrator.request.RemoteRequest;
import com.dalrator.utils.Constants;
import com.dalrator.utils.FileUtils;
import com.dalrator.utils.LCDCodeUtils;
import com.dalrator.utils.MD5Utils;
import com.dalrator.utils.StringUtils;
import com.dalrator.utils.WarnUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;

@SuppressLint("NewApi")
public class YKConfigRemoteFragment extends BaseFragment implements View.OnClickListener {
	private static final String TAG = YKConfigRemoteFragment.class.getSimpleName();
	private TextView mPrevious;
	private TextView mNext;
	private TextView mOK;
	private TextView mRetry;
	private View mChannelSettingButton;
	/**
	 * Taken from the application in onCreateView; every connect path fetches it again if it is
	 * null before calling bleConnectDir.
	 */
	public IBLEServiceBinder mBinder;
	/**
	 * Last command frame built by sendBin, sendBlePeripheralBin or saveBin; it is sent only when
	 * the builder returned non-null.
	 */
	private byte[] mCommandBin;
	/**
	 * Bytes of the downloaded or sideloaded binary, read by both send methods for the payload, its
	 * length and the checksum.
	 */
	private byte[] binContent;
	private YKConfigureActivity mActivity;
	private UCONApplication mApp;

	/**
	 * These hold the dialog shown last; showing a dialog again replaces the reference, so change
	 * and hide act only on the latest one.
	 */
	private LoadingDialog mLoadingDialog = null;
	private WarningDialog mWarningDialog = null;
	private CustomChannelDialog mCustomChannelDialog = null;
	private RemoteIndexDialog mRemoteNumberDialog = null;
	private BLETargetPeripheralTestDialog mTargetPeripheralTestDialog = null;
	private Dialog mPickFileDialog = null;
	/**
	 * Built in onCreateView with mCallback, so every list, create and update result arrives in
	 * that callback.
	 */
	private RemoteRequest request;
	/**
	 * Entry whose binary is being tried; set by downloadBinaryFile and read by the send, save and
	 * create steps, null until the first download starts.
	 */
	private RemoteIndex mRemoteIndex;

	/**
	 * These -1 and empty defaults hold only without arguments; onCreateView reads missing ids as
	 * 0.
	 */
	private int categoryId = -1;
	private String categoryName = "";
	private int brandId = -1;
	private String brandName = "";
	private String cityCode = "";
	private String cityName = "";
	private int uconId = -1;
	private String uconName = "";
	/**
	 * Slot number sent as the first field of the send and save commands and stored on the created
	 * Remote.
	 */
	private int mRemoteNumber;
	private String mRemoteName;
	/**
	 * Set only when the rename dialog is confirmed, then passed to the save command.
	 */
	private byte[] mRemoteNameLCDCode;
	private List<RemoteIndex> mRemoteIndexList;
	private TextView remoteBinIndex;
	private ImageView mMaskLayer;
	/**
	 * Drawable ids indexed by category minus one, or by category plus 99 for sub category 3; slots
	 * never assigned stay 0.
	 */
	private int masks[], maskFails[];
	/**
	 * Zero-based position in mRemoteIndexList; the screen shows it plus one, and Previous and Next
	 * wrap it around the list.
	 */
	private int mCurrentBinIndex = 0;
	private int mRemoteIndexSize = 0;
	private String customChannel1;
	private String customChannel2;
	private String customChannel3;
	/**
	 * A blank channel field stores 0xFFFF; before V1.4.0 the save command casts it to a byte,
	 * which gives 0xFF.
	 */
	private int iCustomCh1 = 0xFFFF;
	private int iCustomCh2 = 0xFFFF;
	private int iCustomCh3 = 0xFFFF;
	/**
	 * Peripheral address picked in the test dialog; sent with action 20 and stored as the remote's
	 * bleTargetMac.
	 */
	private String mBlePeripheralMac = "";

	/**
	 * Written by the send methods; from V1.4.1 saveBin sends this same value, so a send must have
	 * run before a save.
	 */
	private byte[] checksum = null;

	/**
	 * True only after succeededToSendBin; cleared when a download starts or a send fails, and
	 * checked by the Save button.
	 */
	private boolean mSavable = false;

	/**
	 * Only the index list, create and update results do anything here; the other callbacks are
	 * empty.
	 */
	public RemoteRequest.RemoteRequestCallback mCallback = new RemoteRequest.RemoteRequestCallback() {

		@Override
		public void onUserRemoteObtained(List<RemoteIndex> object) {
		}

		@Override
		public void onUserRemoteCount(int object) {
		}

		@Override
		public void onRemoteObtained(List<Remote> object) {
		}

		// A new list restarts at the first entry and downloads it straight away; an empty one shows
		// no entry. A null list leaves the previous state untouched.
		@Override
		public void onRemoteIndexObtained(List<RemoteIndex> object) {
			if(object != null) {
				Log.d(TAG, "onRemoteIndexObtained:" + object.size());
				mRemoteIndexList = object;
				mRemoteIndexSize = mRemoteIndexList.size();
				mCurrentBinIndex = 0;
				if (mRemoteIndexSize > 0)
					refreshCurrentIndex();
				// For an empty list this call only logs, because downloadBinaryFile rejects an
				// empty list before it reads an entry.
				downloadBinaryFile(mCurrentBinIndex);
			} else {
				Log.d(TAG, "onRemoteIndexObtained error");
			}
		}

		@Override
		public void onRemoteInstanceObtained(List<UCON> object) {
		}

		@Override
		public void onRemoteInstanceCreated(UCON object) {
		}

		@Override
		public void onRemoteInstanceRename(boolean success) {
		}

		@Override
		public void onRemoteInstanceReset(boolean success) {
		}

		@Override
		public void onRemoteCreated(Remote remote) {

			// A returned Remote counts as created; null is reported to the activity as a failed
			// creation.
			if (remote != null){
				((YKConfigureActivity)getActivity()).postMessage(YKConfigureActivity.CMD_REMOTE_CREATED);
			}
			else {
				((YKConfigureActivity)getActivity()).postMessage(YKConfigureActivity.CMD_REMOTE_CREATE_FAILED);
			}
		}

		@Override
		public void onRemoteUpdated(boolean success) {
			// An update reuses the created and failed messages, so the activity handles CREATE and
			// RECONFIG results alike.
			if (true == success)
				((YKConfigureActivity)getActivity()).postMessage(YKConfigureActivity.CMD_REMOTE_CREATED);
			else
				((YKConfigureActivity)getActivity()).postMessage(YKConfigureActivity.CMD_REMOTE_CREATE_FAILED);
		}

		@Override
		public void onRemoteDeleted(boolean success) {
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		View view = inflater.inflate(R.layout.fragment_yk_configure_step3, null);
		mActivity = (YKConfigureActivity) getActivity();
		mApp = (UCONApplication) mActivity.getApplication();
		request = new RemoteRequest(mActivity, mCallback);
		Bundle bundle = getArguments();
		// Missing keys read as 0 or an empty string, except UCON_NAME, which getString without a
		// default returns as null.
		if (bundle != null) {
			categoryId = bundle.getInt("CATEGORY_ID", 0);
			categoryName = bundle.getString("CATEGORY_NAME", "");
			brandId = bundle.getInt("BRAND_ID", 0);
			brandName = bundle.getString("BRAND_NAME", "");
			cityCode = bundle.getString("CITY_CODE", "");
			cityName = bundle.getString("CITY_NAME", "");
			uconId = bundle.getInt("UCON_ID");
			uconName = bundle.getString("UCON_NAME");
			mRemoteNumber = bundle.getInt("REMOTE_NUMBER", 0);
		}

		// initViews starts the index fetch and sets the title from the arguments, so it must run
		// after they are read.
		initViews(view);

		mBinder = mApp.getBLEServiceBinder();

		return view;
	}

	@Override
	public void checkAndHideLoadingDialog() {
		Log.d(TAG, "checkAndHideLoadingDialog");
		if(mBinder != null)
		{
			if(mBinder.isBLEConnected() == false)
			{
				hideLoadingDialog();
			}
			else
			{
				Log.w(TAG, "BLE is still connected, do not dismiss dialog");
			}
		}
		else
		{
			Log.w(TAG, "mBinder is empty");
		}
	}

	private void initViews(View view) {
		mMaskLayer = (ImageView) view.findViewById(R.id.mask_layer);
		mPrevious = (TextView) view.findViewById(R.id.previous);
		mNext = (TextView) view.findViewById(R.id.next);
		mOK = (TextView) view.findViewById(R.id.save);
		mRetry = (TextView) view.findViewById(R.id.retry);
		mChannelSettingButton = view.findViewById(R.id.channel_setting_button);
		remoteBinIndex = (TextView) view.findViewById(R.id.progressText);

		// Example: categoryId 3 uses masks[2]; categoryId 9 with sub category 3 uses masks[108]
		// because that slot is set.
		masks = new int[200];
		masks[0] = R.drawable.mask_1;
		masks[1] = R.drawable.mask_2;
		masks[2] = R.drawable.mask_3;
		masks[3] = R.drawable.mask_4;
		masks[4] = R.drawable.mask_3;
		masks[5] = R.drawable.mask_6;
		masks[6] = R.drawable.mask_7;
		masks[7] = R.drawable.mask_8;
		masks[8] = R.drawable.mask_9;
		masks[9] = R.drawable.mask_10;
		masks[10] = R.drawable.mask_11;
		masks[11] = R.drawable.mask_12;
		masks[12] = R.drawable.mask_13;
		masks[13] = R.drawable.mask_14;
		masks[108] = R.drawable.mask_109;

		maskFails = new int[200];
		maskFails[0] = R.drawable.mask_1_fail;
		maskFails[1] = R.drawable.mask_2_fail;
		maskFails[2] = R.drawable.mask_3_fail;
		maskFails[3] = R.drawable.mask_4_fail;
		maskFails[4] = R.drawable.mask_3_fail;
		maskFails[5] = R.drawable.mask_6_fail;
		maskFails[6] = R.drawable.mask_7_fail;
		maskFails[7] = R.drawable.mask_8_fail;
		maskFails[8] = R.drawable.mask_9_fail;
		maskFails[9] = R.drawable.mask_10_fail;
		maskFails[10] = R.drawable.mask_11_fail;
		maskFails[11] = R.drawable.mask_12_fail;
		maskFails[12] = R.drawable.mask_13_fail;
		maskFails[13] = R.drawable.mask_14_fail;
		maskFails[108] = R.drawable.mask_109_fail;

		// All these views route to onClick, which tells them apart by view id.
		mPrevious.setOnClickListener(this);
		mNext.setOnClickListener(this);
		mOK.setOnClickListener(this);
		mRetry.setOnClickListener(this);
		remoteBinIndex.setOnClickListener(this);
		mChannelSettingButton.setOnClickListener(this);

		// A long press shows the current index's remote map and priority, once indexes are loaded.
		mChannelSettingButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Returning true consumes the long press so no click follows; the size check keeps
				// get from running on an empty list.
				if (mRemoteIndexSize == 0)
					return true;
				RemoteIndex remoteIndex = mRemoteIndexList.get(mCurrentBinIndex);
				String hintString = remoteIndex.getRemoteMap() + "\n" + "priority = " + remoteIndex.getPriority();
				WarnUtils.getInstance().showToastMSG(mActivity, hintString);
				return true;
			}
		});

		// The fetch answers later in onRemoteIndexObtained, which starts the first download.
		fetchRemoteIndexList();

		// Set-top boxes are chosen by city and operator, so their title is the city; other
		// categories show the brand.
		if (categoryId != Constants.CATEGORY.CATEGORY_STB) {
			if (brandName != null) {
				mActivity.titleBar.setTitle(brandName);
			}
		} else {
			if (cityName != null) {
				mActivity.titleBar.setTitle(cityName);
			}
		}
	}

	public void showWarningDialog(String titleText) {
		// A new dialog is built on each call and cannot be cancelled; its confirm listener does
		// nothing more.
		mWarningDialog = new WarningDialog(mActivity, R.style.customDialog);
		mWarningDialog.setCancelable(false);
		mWarningDialog.setWarning(titleText);
		mWarningDialog.setButtonText(mActivity.getResources().getString(R.string.generic_ok));
		mWarningDialog.setWarningDialogListener(new WarningDialog.WarningDialogListener() {

			@Override
			public void onConfirm() {
			}
		});
		mWarningDialog.show();
	}

	public void showLoadingDialog(String titleText) {
		mLoadingDialog = new LoadingDialog(mActivity, R.style.customDialog);
		// Cancelling calls bleDisconnect, dropping the connection that the current action opened.
		mLoadingDialog.setCancelable(true);
		mLoadingDialog.setTitle(titleText);
		mLoadingDialog.setLoadingDialogListener(new LoadingDialog.LoadingDialogListener() {

			@Override
			public void onCancel() {
				if(mBinder != null)
				{
					mBinder.bleDisconnect();
				}
			}
		});
		mLoadingDialog.show();
	}

	/**
	 * Turns the showing progress dialog into a result message with an OK button; when no loading
	 * dialog is showing, the message is dropped.
	 */
	public void changeLoadingDialog(String indText, boolean hideProgress) {
		if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
			if(hideProgress)
			{
				mLoadingDialog.showProgress(false);
			}
			mLoadingDialog.changeTitle(indText);
			mLoadingDialog.showButton(true, getString(R.string.generic_ok));
		}
	}

	public void hideLoadingDialog() {
		if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}
	}

	public void showFileDialog() {
		// Keys pick icons for entries in the file picker, and ".bin;" limits the listed files to
		// binaries.
		Map<String, Integer> images = new HashMap<String, Integer>();
		images.put("/", R.drawable.switch_img);
		images.put("..", R.drawable.ucon_bind_btn);
		images.put(".", R.drawable.ucon_icon_little);
		images.put("bin", R.drawable.icon_ucon01_gray);
		images.put("", R.drawable.switch_img);
		mPickFileDialog = OpenFileDialog.createDialog(0, mActivity,
				mActivity.getResources().getString(R.string.side_load_dialog_title),
				new CallbackBundle() {
					@Override
					public void callback(Bundle bundle) {
						// Sideloading replaces binContent with the picked file and connects with
						// action 1, so onBLEConnected sends it through sendBin just like a
						// downloaded binary.
						String filepath = bundle.getString("path");
						Log.d(TAG, "File selected : " + filepath);
						showLoadingDialog(mActivity.getResources().getString(R.string.sideloading));
						binContent = FileUtils.getByteArrayFromFile(filepath);
						try {
							String macAddress = ((YKConfigureActivity)getActivity()).mBLEDeviceAddress;
							if(macAddress != null)
							{
								if(mBinder != null)
								{
									// mBLEDataSent is reset before each connect so the new send is
									// tracked on its own.
									mActivity.mBLEDataSent = false;
									mActivity.mAction = 1;
									mBinder.bleConnectDir(macAddress);
								}
								else
								{
									// The binder can be null if it was not ready in onCreateView,
									// so it is fetched again here.
									mBinder = mApp.getBLEServiceBinder();
									mActivity.mBLEDataSent = false;
									mActivity.mAction = 1;
									mBinder.bleConnectDir(macAddress);
								}
							}
							else
							{
								Log.w(TAG, "Can not connect and send since mac address is empty");
							}
						}catch (Exception e) {
							e.printStackTrace();
						}
						// The picker is dismissed whether or not the connect call threw.
						if (mPickFileDialog != null && mPickFileDialog.isShowing()) {
							mPickFileDialog.dismiss();
						}
					}
				},
				".bin;",
				images);
		mPickFileDialog.show();
	}

	private void fetchRemoteIndexList() {
		// The activity's firmware version and remote serial go with the category, brand and city
		// so the server can filter the list.
		request.getRemoteIndexList(categoryId, brandId, cityCode,
				mActivity.mVersion, mActivity.mRemotePDSN);
	}

	public void startSideLoad() {
		// Public entry point for sideloading; it only opens the picker, and the send happens after
		// a file is chosen.
		showFileDialog();
	}

	/**
	 * From V1.4.0 the category byte carries the sub category five bits up, with sub category 3
	 * sent as 1. For example, sub category 2 with category 1 gives (2 << 5) | 1 = 65, and sub
	 * category 3 with category 3 gives (1 << 5) | 3 = 35.
	 */
	public void sendBin() {
		int remoteNumber = mRemoteNumber;
		int remoteCategory;
		if (mRemoteIndex != null)
			remoteCategory = mRemoteIndex.categoryId;
		else
			remoteCategory = categoryId;

		// IPTV (5) and BSTB (11) go out as STB (3), and any other category above 5 goes out as
		// GENERIC (5). For example, 7 becomes 5, so the sent value is at most 5 and fits below the
		// sub category bits.
		if (Constants.CATEGORY.CATEGORY_IPTV == remoteCategory
				|| Constants.CATEGORY.CATEGORY_BSTB == remoteCategory)
			remoteCategory = Constants.CATEGORY.CATEGORY_STB;
		if (remoteCategory > Constants.CATEGORY.CATEGORY_GENERIC
				&& remoteCategory != Constants.CATEGORY.CATEGORY_BSTB)
			remoteCategory = Constants.CATEGORY.CATEGORY_GENERIC;

		int category;
		// Versions are compared as plain strings, so "V1.3.9" sorts before "V1.4.0" and takes the
		// older format.
		if (mActivity.mVersion.compareTo("V1.4.0") < 0) {
			category = remoteCategory;
		}
		else {
			int subCate;
			// With no list loaded, as in a sideload before any index arrived, sub category 0 is
			// used.
			if (mRemoteIndexList != null && !mRemoteIndexList.isEmpty()) {
				if (3 == mRemoteIndexList.get(mCurrentBinIndex).getSubCate()) {
					subCate = 1;
				} else {
					subCate = mRemoteIndexList.get(mCurrentBinIndex).getSubCate();
				}
			} else {
				subCate = 0;
			}

			// sub category goes into the bits above the category
			category = ((subCate << 5) | remoteCategory);
		}
		Log.d(TAG, "send bin with category : " + category);

		// Before V1.4.1 the command has no checksum; from V1.4.1 a checksum over the whole binary
		// is built and embedded.
		if (mActivity.mVersion.compareTo("V1.4.1") < 0) {
			mCommandBin = UserProtocolHelper.buildCmdRemoteBin((byte) remoteNumber,
					(byte) category, binContent.length, binContent);
		} else {
			checksum = BLEDataHelper.buildChecksum(binContent, binContent.length, 2);
			Log.d(TAG, "send bin with checksum");
			// Each checksum byte is logged as two upper-case hex digits and a space.
			StringBuilder sb = new StringBuilder();
			for (byte b : checksum) {
				sb.append(String.format("%02X ", b));
			}
			Log.d(TAG, sb.toString());
			mCommandBin = UserProtocolHelper.buildCmdRemoteBin((byte) remoteNumber,
					(byte) category, checksum, binContent.length, binContent);
		}

		// The ack flag is cleared before sending so onDataSendSuccessfully only sees an ack for
		// this command.
		mActivity.setAckReceived(false);

		if (mCommandBin != null) {
			try {
				mBinder.bleSendData(mCommandBin, false);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Unlike sendBin, the category is not remapped and a checksum is always built whatever the
	 * version, and the peripheral address and a name field are added.
	 */
	public void sendBlePeripheralBin(String macAddressString) {
		int remoteNumber = mRemoteNumber;
		int remoteCategory;
		if (mRemoteIndex != null) {
			remoteCategory = mRemoteIndex.categoryId;
		} else {
			remoteCategory = categoryId;
		}

		int category;
		if (mActivity.mVersion.compareTo("V1.4.0") < 0) {
			category = remoteCategory;
		} else {
			int subCate;
			// Reads the current entry directly, so the index list must be loaded, as it is on the
			// test dialog path.
			if (3 == mRemoteIndexList.get(mCurrentBinIndex).getSubCate()) {
				subCate = 1;
			} else {
				subCate = mRemoteIndexList.get(mCurrentBinIndex).getSubCate();
			}

			category = ((subCate << 5) | remoteCategory);
		}
		Log.d(TAG, "send bin with category : " + category);

		checksum = BLEDataHelper.buildChecksum(binContent, binContent.length, 2);

		// The 20-byte name field is sent as zeros, so no peripheral name goes with the command.
		byte[] peripheralNameZeroFill = new byte[20];
		for (int i = 0; i < 20; i++) {
			peripheralNameZeroFill[i] = 0;
		}
		Log.d(TAG, "peripheral mac string = " + macAddressString);
		// Colons are stripped so that twelve hex digits remain, which decodeHex turns into six
		// bytes; if decoding throws, the six zero bytes made above are sent.
		char[] macAddressChars = StringUtils.prepareCharArray(macAddressString.replace(":",""));
		byte[] periphealMac = new byte[6];
		try {
			periphealMac = Hex.decodeHex(macAddressChars);
		} catch (Exception e) {
			e.printStackTrace();
		}

		Log.d(TAG, "perpheral mac address debug : ");
		StringBuilder sb = new StringBuilder();
		for (byte b : periphealMac) {
			sb.append(String.format("%02X ", b));
		}
		Log.d(TAG, sb.toString());

		mCommandBin = UserProtocolHelper.buildCmdBLEPeripheralBin((byte) remoteNumber,
				(byte) category, checksum, binContent.length, binContent,
				1, periphealMac, 0, peripheralNameZeroFill);

		mActivity.setAckReceived(false);

		if (mCommandBin != null) {
			try {
				mBinder.bleSendData(mCommandBin, false);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the save command: icons come from the original category plus 100 for sub category 3
	 * (category 9 gives 109); the category byte is then remapped like sendBin, and BLE central
	 * remotes are forced to 10. Each version band uses its own overload, and only the newest adds
	 * the checksum.
	 */
	public void saveBin() {
		int remoteNumber = mRemoteNumber;
		int origin = 0x01;
		int category;
		if (mRemoteIndex != null)
			category = mRemoteIndex.categoryId;
		else
			category = categoryId;

		int originalCategory = category;
		if (mRemoteIndex.getSubCate() == 3) {
			originalCategory += 100;
		}

		if (Constants.CATEGORY.CATEGORY_IPTV == category
				|| Constants.CATEGORY.CATEGORY_BSTB == category)
			category = Constants.CATEGORY.CATEGORY_STB;
		if (category > Constants.CATEGORY.CATEGORY_GENERIC
				&& category != Constants.CATEGORY.CATEGORY_BSTB)
			category = Constants.CATEGORY.CATEGORY_GENERIC;
		if (Constants.RADIO_TYPE.RADIO_TYPE_BLE_CENTRAL == mRemoteIndex.getRadioType()) {
			category = 10;
		}

		Log.d(TAG, "save binary with category : " + category);

		byte[] icon0 = new byte[32];
		byte[] icon1 = new byte[32];
		byte[] icon2 = new byte[32];

		List<LCDIcon> iconList = new LCDCodeUtils(mActivity).buildLCDIcon(originalCategory);
		// Each of the first three icons replaces its 32-byte default only when it has content.
		if (iconList != null && iconList.size() > 0) {
			if (iconList.get(0) != null && iconList.get(0).getmIconContent() != null) {
				Log.d(TAG, "set icon0 to " + iconList.get(0).getmIconIndex());
				icon0 = iconList.get(0).getmIconContent();
			}
			if (iconList.get(1) != null && iconList.get(1).getmIconContent() != null) {
				Log.d(TAG, "set icon1 to " + iconList.get(1).getmIconIndex());
				icon1 = iconList.get(1).getmIconContent();
			}
			if (iconList.get(2) != null && iconList.get(2).getmIconContent() != null) {
				Log.d(TAG, "set icon2 to " + iconList.get(2).getmIconIndex());
				icon2 = iconList.get(2).getmIconContent();
			}
		}

		if (mActivity.mVersion.compareTo("V1.4.0") < 0) {
			mCommandBin = UserProtocolHelper.buildCmdSaveBin((byte) remoteNumber,
					(byte) origin, (byte) category, (byte) mRemoteIndex.getBleMode(),
					(byte) mRemoteIndex.getRadioType(),
					(byte) 0x01, (byte) 0x08, (byte) 0x00, (byte) 0x00,
					(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
					icon0, icon1, icon2, mRemoteNameLCDCode, (byte)iCustomCh1, (byte)iCustomCh2, (byte)iCustomCh3);
		} else if (mActivity.mVersion.compareTo("V1.4.1") < 0) {
			mCommandBin = UserProtocolHelper.buildCmdSaveBin((byte) remoteNumber,
					(byte) origin, (byte) category, (byte) mRemoteIndex.getBleMode(),
					(byte) mRemoteIndex.getRadioType(),
					(byte) 0x01, (byte) 0x08, (byte) 0x00, (byte) 0x00,
					(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
					icon0, icon1, icon2, mRemoteNameLCDCode, iCustomCh1, iCustomCh2, iCustomCh3);
		} else {
			Log.d(TAG, "save bin with checksum");
			StringBuilder sb = new StringBuilder();
			for (byte b : checksum) {
				sb.append(String.format("%02X ", b));
			}
			Log.d(TAG, sb.toString());
			mCommandBin = UserProtocolHelper.buildCmdSaveBin((byte) remoteNumber,
					(byte) origin, (byte) category, (byte) mRemoteIndex.getBleMode(),
					(byte) mRemoteIndex.getRadioType(),
					(byte) 0x01, (byte) 0x08, (byte) 0x00, (byte) 0x00,
					(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
					icon0, icon1, icon2, mRemoteNameLCDCode, iCustomCh1, iCustomCh2, iCustomCh3, checksum);
		}

		// Cleared before sending, as in sendBin, so only a fresh ack for the save counts.
		mActivity.setAckReceived(false);

		if (mCommandBin != null) {
			try {
				mBinder.bleSendData(mCommandBin, false);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * After a failed send Save is refused until a later send succeeds, and the action is cleared.
	 */
	public void failedToSendBin() {
		changeLoadingDialog(getString(R.string.failed_to_send_bin), true);
		mActivity.mAction = -1;
		mSavable = false;
	}

	/**
	 * mSavable is left as it was, so the user can press Save again without resending.
	 */
	public void failedToSaveBin() {
		changeLoadingDialog(getString(R.string.create_remote_failed), true);
		mActivity.mAction = -1;
	}

	/**
	 * The try-it message appears for IR remotes, for BLE central remotes, and when no index is
	 * set; other radio types leave the dialog unchanged, but every path marks the binary savable.
	 */
	public void succeededToSendBin() {
		if (mRemoteIndex != null
				&& mRemoteIndex.getRadioType() != Constants.RADIO_TYPE.RADIO_TYPE_IRDA) {
			if (Constants.RADIO_TYPE.RADIO_TYPE_BLE_CENTRAL == mRemoteIndex.getRadioType()) {
				changeLoadingDialog(getString(R.string.hint_try_bin), true);
			}
		} else {
			changeLoadingDialog(getString(R.string.hint_try_bin), true);
		}
		mActivity.mAction = -1;
		mSavable = true;
	}

	/**
	 * A confirmed save goes on to register the remote, whose result arrives in mCallback.
	 */
	public void succeededToSaveBin() {
		createRemote();
	}

	@Override
	public void onClick(View v) {
		// Previous at index 0 wraps to the last entry; with 5 entries, 0 becomes 4, and Next at 4
		// becomes 0. On an empty list the index becomes -1, but downloadBinaryFile returns before
		// reading it.
		if (v.getId() == R.id.previous) {
			MobclickAgent.onEvent(mActivity, "ykevent_downPrevious");
			if(mCurrentBinIndex > 0) {
				mCurrentBinIndex--;
			} else {
				mCurrentBinIndex = mRemoteIndexSize - 1;
			}
			downloadBinaryFile(mCurrentBinIndex);
		} else if (v.getId() == R.id.next) {
			MobclickAgent.onEvent(mActivity, "ykevent_downNext");
			if(mCurrentBinIndex < mRemoteIndexSize - 1) {
				mCurrentBinIndex++;
			} else {
				mCurrentBinIndex = 0;
			}
			downloadBinaryFile(mCurrentBinIndex);
		} else if (v.getId() == R.id.save) {
			MobclickAgent.onEvent(mActivity, "ykevent_saveDownload");
			// Saving needs a successful test send of the current binary first.
			if (true == mSavable && mRemoteIndex != null) {
				showRenameDialog();
			} else {
				showWarningDialog(mActivity.getResources().getString(R.string.hint_save_not_allowed));
			}
		} else if (v.getId() == R.id.retry) {
			MobclickAgent.onEvent(mActivity, "ykevent_retryDownload");
			downloadBinaryFile(mCurrentBinIndex);
		} else if (v.getId() == R.id.channel_setting_button) {
			Log.d(TAG, "to show custom channel dialog, categoryId = " + categoryId);
			// Custom channels are offered only for set-top box style categories.
			if(Constants.CATEGORY.CATEGORY_STB == categoryId
					|| Constants.CATEGORY.CATEGORY_IPTV == categoryId
					|| Constants.CATEGORY.CATEGORY_BSTB == categoryId)
			{
				showCustomDialog();
			}
		} else if (v.getId() == R.id.progressText) {
			MobclickAgent.onEvent(mActivity, "ykevent_selectDownload");
			// The jump dialog opens only after indexes have loaded.
			if(mRemoteIndexSize > 0)
			{
				showRemoteIndexDialog();
			}
		}
	}

	/**
	 * Sets mRemoteIndex to the chosen entry before the request runs, so later steps act on it. The
	 * label uses mCurrentBinIndex, so the index passed in equals mCurrentBinIndex on every call
	 * path; index 2 of 5 shows "(3/5)".
	 */
	private void downloadBinaryFile(Integer binIndex) {
		if(binIndex != null && mRemoteIndexList != null && mRemoteIndexList.size() != 0) {
			mRemoteIndex = mRemoteIndexList.get(binIndex);
			FetchRemoteBinRequest request = new FetchRemoteBinRequest(categoryId, mRemoteIndex.remote,
					mRemoteIndex.protocol, mActivity.mVersion, new FetchRemoteBinRequest.DownloadRequestCallback() {
				@Override
				public void onSuccess(File file) {
					processBinaryFile(file);
				}

				@Override
				public void onFailure(String url) {
					Log.d(TAG, "onFailure:" + url);
					changeLoadingDialog(getString(R.string.hint_download_failed), true);
					mActivity.mAction = -1;
					mSavable = false;
				}
			});
			String progressString = getString(R.string.downloading_irda_bin);
			String rIndex = "" + (mCurrentBinIndex + 1) + "/" + mRemoteIndexSize;
			progressString += " (" + rIndex + ")";
			// Set-top box entries add the operator name on a second line.
			if (Constants.CATEGORY.CATEGORY_STB == categoryId) {
				progressString += ("\n" + mRemoteIndexList.get(mCurrentBinIndex).getOperatorName());
			}
			showLoadingDialog(progressString);
			mSavable = false;
			// Savable is cleared before the download so Save cannot use the previous binary while
			// this one is fetched.
			request.execute("");
		} else {
			Log.e(TAG, "null integer of binIndex");
		}
	}

	/**
	 * IR binaries are read and sent at once with action 1. BLE central binaries are also read, but
	 * first the target description is parsed from the index and the test dialog opens; any other
	 * radio type does nothing, leaving the loading dialog up.
	 */
	private void processBinaryFile(File file) {
		if(mRemoteIndex.getRadioType() == Constants.RADIO_TYPE.RADIO_TYPE_IRDA) {
			binContent = FileUtils.getByteArrayFromFile(file.getPath());
			try {
				refreshCurrentIndex();
				String macAddress = ((YKConfigureActivity)getActivity()).mBLEDeviceAddress;
				if(macAddress != null)
				{
					if(mBinder != null)
					{
						mActivity.mBLEDataSent = false;
						mActivity.mAction = 1;
						mBinder.bleConnectDir(macAddress);
					}
					else
					{
						mBinder = mApp.getBLEServiceBinder();
						mActivity.mBLEDataSent = false;
						mActivity.mAction = 1;
						mBinder.bleConnectDir(macAddress);
					}
				}
				else
				{
					Log.w(TAG, "Can not connect and send since mac address is empty");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (Constants.RADIO_TYPE.RADIO_TYPE_BLE_CENTRAL == mRemoteIndex.getRadioType()) {
			hideLoadingDialog();
			String bleTargetString = mRemoteIndex.getBleRemoteIndex();
			binContent = FileUtils.getByteArrayFromFile(file.getPath());
			Log.d(TAG, "ble central remote index info = " + bleTargetString);
			BLETargetPeripheral bleTarget = new BLETargetPeripheral();
			Gson gson = new Gson();
			try {
				bleTarget = gson.fromJson(bleTargetString, BLETargetPeripheral.class);
				// The log reads the first sub command of the first command, so a description
				// without them throws and is caught here, and the dialog is not shown.
				Log.d(TAG, "Gson convert successfully,command of commands[0] = "
						+ bleTarget.getCommands().get(0).getS_commands().get(0).getCommand());

				showTestTargetPeripheralDialog(bleTarget, mBinder);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Action 2 is set before connecting so onBLEConnected calls saveBin; without a device address
	 * nothing is sent and the dialog stays up.
	 */
	private void saveBinary() {
		showLoadingDialog(getString(R.string.finish_configuring));
		try {
			mActivity.mAction = 2;
			String macAddress = ((YKConfigureActivity)getActivity()).mBLEDeviceAddress;
			if(macAddress != null)
			{
				if(mBinder != null)
				{
					mActivity.mBLEDataSent = false;
					mBinder.bleConnectDir(macAddress);
				}
				else
				{
					mBinder = mApp.getBLEServiceBinder();
					mActivity.mBLEDataSent = false;
					mBinder.bleConnectDir(macAddress);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showRenameDialog() {
		// The category name is the default remote name.
		if (mRemoteName == null || mRemoteName.equals("")) {
			mRemoteName = categoryName;
		}
		final RenameDialog dialog = new RenameDialog(mActivity, R.style.customDialog, mRemoteName);
		dialog.setCancelable(false);
		dialog.setRenameDialogListener(new RenameDialog.RenameDialogListener() {

			@Override
			public void onConfirm() {
				// The LCD code comes from the dialog together with the name and is sent in the
				// save command.
				mRemoteNameLCDCode = dialog.mRemoteNameLCDCode;
				mRemoteName = dialog.mRemoteName;
				saveBinary();
			}

			@Override
			public void onCancel() {
				// A cancelled rename keeps the typed name as the default for next time.
				mRemoteName = dialog.mRemoteName;
			}
		});
		dialog.show();
	}

	private void showCustomDialog()
	{
		// A new dialog is built only when none is showing, prefilled with the last confirmed
		// channels.
		if(mCustomChannelDialog == null || !mCustomChannelDialog.isShowing())
		{
			mCustomChannelDialog = new CustomChannelDialog(mActivity, R.style.customDialog, customChannel1, customChannel2, customChannel3);
			mCustomChannelDialog.setmRemoteVersion(mActivity.mVersion);
			mCustomChannelDialog.setCancelable(false);
			mCustomChannelDialog.setCustomChannelDialogListener(new CustomChannelDialog.CustomChannelDialogListener()
			{

				@Override
				public void onConfirm()
				{
					customChannel1 = mCustomChannelDialog.mCustomChan1;
					customChannel2 = mCustomChannelDialog.mCustomChan2;
					customChannel3 = mCustomChannelDialog.mCustomChan3;
					// Integer.parseInt throws NumberFormatException on text that is not a decimal
					// integer; blank or null fields store 0xFFFF.
					if(customChannel1 != null && !customChannel1.equals(""))
						iCustomCh1 = Integer.parseInt(customChannel1);
					else
						iCustomCh1 = 0xFFFF;
					if(customChannel2 != null && !customChannel2.equals(""))
						iCustomCh2 = Integer.parseInt(customChannel2);
					else
						iCustomCh2 = 0xFFFF;
					if(customChannel3 != null && !customChannel3.equals(""))
						iCustomCh3 = Integer.parseInt(customChannel3);
					else
						iCustomCh3 = 0xFFFF;

					Log.d(TAG, "custom channels are : " + customChannel1 + ", " + customChannel2 + ", " + customChannel3);
				}

				@Override
				public void onCancel()
				{
				}
			});
			mCustomChannelDialog.show();
		}
	}

	private void showRemoteIndexDialog()
	{
		mRemoteNumberDialog = new RemoteIndexDialog(mActivity, R.style.customDialog);
		mRemoteNumberDialog.setCancelable(false);
		mRemoteNumberDialog.setTotalRemote(mRemoteIndexSize);
		mRemoteNumberDialog.setRemoteNumberDialogListener(new RemoteIndexDialog.RemoteNumberDialogListener()
		{

			@Override
			public void onConfirm()
			{
				// The dialog returns a one-based number, so 1 selects entry 0.
				mCurrentBinIndex = mRemoteNumberDialog.mRemoteIndex - 1;
				downloadBinaryFile(mCurrentBinIndex);
			}

			@Override
			public void onCancel()
			{
			}
		});
		mRemoteNumberDialog.show();
	}

	private void showTestTargetPeripheralDialog(BLETargetPeripheral target, IBLEServiceBinder binder)
	{
		// The dialog gets the BLE binder so it can exercise the peripheral itself.
		mTargetPeripheralTestDialog = new BLETargetPeripheralTestDialog(mActivity, R.style.customDialog, target, binder);
		mTargetPeripheralTestDialog.setTargetPeripheralTestListener(new BLETargetPeripheralTestDialog.TestTargetPeripheralDialogListener() {
			@Override
			public void onConfirm(String targetMacAddr) {
				Log.d(TAG, "peripheral device is decided : " + targetMacAddr);
				// The application's BLE message receiver is pointed back at the activity on both
				// confirm and cancel.
				mActivity.getUCONApplication().setBLEServiceMessageReceiver(mActivity);
				mBlePeripheralMac = targetMacAddr;
				String progressString = getString(R.string.downloading_irda_bin);
				String rIndex = "" + (mCurrentBinIndex + 1) + "/" + mRemoteIndexSize;
				progressString += " (" + rIndex + ")";
				if (Constants.CATEGORY.CATEGORY_STB == categoryId) {
					progressString += ("\n" + mRemoteIndexList.get(mCurrentBinIndex).getOperatorName());
				}
				showLoadingDialog(progressString);
				mSavable = false;
				try {
					refreshCurrentIndex();
					String macAddress = ((YKConfigureActivity) getActivity()).mBLEDeviceAddress;
					Log.d(TAG, "ready to connect to UCON to send binary : " + macAddress);
					if (macAddress != null)
					{
						if (mBinder != null)
						{
							mActivity.mBLEDataSent = false;
							// Action 20 makes onBLEConnected call sendBlePeripheralBin with the
							// address stored just above.
							mActivity.mAction = 20;
							mBinder.bleConnectDir(macAddress);
						} else
						{
							mBinder = mApp.getBLEServiceBinder();
							mActivity.mBLEDataSent = false;
							mActivity.mAction = 20;
							mBinder.bleConnectDir(macAddress);
						}
					} else
					{
						Log.w(TAG, "Can not connect and send since mac address is empty");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onCancel() {
				mActivity.getUCONApplication().setBLEServiceMessageReceiver(mActivity);
			}
		});
		mTargetPeripheralTestDialog.show();
	}

	/**
	 * Mask index is categoryId - 1, or categoryId + 99 for sub category 3 where that mask is set. For
	 * example, category 9 with sub category 3 uses masks[108]. mRemoteIndexList must be loaded.
	 */
	private void refreshCurrentIndex() {
		// The label is one-based, matching the progress text in downloadBinaryFile.
		String rIndex = "" + (mCurrentBinIndex + 1) + "/" + mRemoteIndexSize;
		remoteBinIndex.setText(rIndex);

		if (3 == mRemoteIndexList.get(mCurrentBinIndex).getSubCate() && masks[categoryId + 100 - 1] != 0) {
			mMaskLayer.setImageDrawable(getResources().getDrawable(masks[categoryId + 100 - 1]));
		} else {
			mMaskLayer.setImageDrawable(getResources().getDrawable(masks[categoryId - 1]));
		}
	}

	/**
	 * Builds the Remote record from the arguments and the current index; rsn is the MD5 of the
	 * device address, and binaryVersion is "1" before V1.4.0 and "2" after. CREATE posts a new
	 * remote and RECONFIG updates remoteId, or warns when it is 0; other config types send
	 * nothing.
	 */
	public void createRemote() {
		Log.d(TAG, "createRemote:" + uconId);
		Remote remote = new Remote();
		remote.name = mRemoteName;
		remote.pdsn = null;
		remote.remotePdsn = mActivity.mRemotePDSN;
		remote.rsn = MD5Utils.MD5((((YKConfigureActivity)getActivity()).mBLEDeviceAddress));
		remote.macAddress = ((YKConfigureActivity)getActivity()).mBLEDeviceAddress;
		remote.categoryId = categoryId;
		remote.categoryName = categoryName;
		remote.brandId = brandId;
		remote.brandName = brandName;
		remote.cityCode = cityCode;
		remote.remoteCode = null;
		remote.remoteInstanceId = uconId;
		remote.remoteIndexId = mRemoteIndex.id;
		remote.remoteIndexName = "";
		remote.remoteNumber = mRemoteNumber;
		remote.createType = 1;
		remote.bleTag104 = Constants.PERIPHERAL_CONTROL.TAG_104_MAC;
		remote.bleTargetMac = mBlePeripheralMac;
		remote.bleTargetName = "";
		remote.radioType = mRemoteIndex.radioType;
		if (mActivity.mVersion.compareTo("V1.4.0") < 0)
		{
			remote.binaryVersion = "1";
		}
		else
		{
			remote.binaryVersion = "2";
		}
		if(mActivity.mConfigType == Constants.REMOTE_OPERATION.CREATE)
		{
			request.createRemote(remote);
		}
		else if(Constants.REMOTE_OPERATION.RECONFIG == mActivity.mConfigType)
		{
			if(mActivity.remoteId != 0)
				request.updateRemote(remote, mActivity.remoteId);
			else
				showWarningDialog(mActivity.getResources().getString(R.string.no_remote_selected));
		}
	}

	public void onBLEConnected() {
		Log.d(TAG, "current action = " + mActivity.mAction);
		// The action set before connecting decides which command is sent once the link is up; any
		// other value sends nothing.
		switch (mActivity.mAction) {
		case 1:
			sendBin();
			break;
		case 20:
			sendBlePeripheralBin(mBlePeripheralMac);
			break;
		case 2:
			saveBin();
			break;
		default:
			break;
		}
	}
	
	public void onDataSendFailed() {
		// Both test send actions share one failure handler; a save failure keeps mSavable.
		switch (mActivity.mAction) {
		case 1:
			failedToSendBin();
			break;
		case 2:
			failedToSaveBin();
			break;
		case 20:
			failedToSendBin();
			break;
		default:
			break;
		}
	}
	
	public void onDataSendSuccessfully() {
		// Before V1.4.1 a completed write counts as success; from V1.4.1 an ack must have arrived
		// and its status must be 0, otherwise the step is reported as failed.
		switch (mActivity.mAction) {
		case 1:
			if (mActivity.mVersion.compareTo("V1.4.1") < 0) {
				succeededToSendBin();
			} else {
				if (!mActivity.isAckReceived()) {
					Log.d(TAG, "failed to send bin per no ACK received");
					failedToSendBin();
				} else {
					if (mActivity.mBinSendStatus == 0) {
						Log.d(TAG, "succeeded to send bin per ACK succeeded received");
						succeededToSendBin();
					} else {
						Log.d(TAG, "failed to send bin per ACK failure received");
						failedToSendBin();
					}
				}
			}
			break;
		case 2:
			if (mActivity.mVersion.compareTo("V1.4.1") < 0) {
				succeededToSaveBin();
			} else {
				if (!mActivity.isAckReceived()) {
					Log.d(TAG, "failed to send bin per no ACK received");
					failedToSaveBin();
				} else {
					if (mActivity.mBinSaveStatus == 0) {
						Log.d(TAG, "succeeded to send bin per ACK succeeded received");
						succeededToSaveBin();
					} else {
						Log.d(TAG, "failed to send bin per ACK failure received");
						failedToSaveBin();
					}
				}
			}
			break;
		case 20:
			if (mActivity.mVersion.compareTo("V1.4.1") < 0) {
				succeededToSendBin();
			} else {
				if (!mActivity.isAckReceived()) {
					Log.d(TAG, "failed to send bin per no ACK received");
					failedToSendBin();
				} else {
					if (mActivity.mBinSendStatus == 0) {
						Log.d(TAG, "succeeded to send bin per ACK succeeded received");
						succeededToSendBin();
					} else {
						Log.d(TAG, "failed to send bin per ACK failure received");
						failedToSendBin();
					}
				}
			}
			break;
		default:
			break;
		}
	}

    public void onConfigureSucceeded() {
        // Clearing the action stops later BLE events from resending anything before the activity
        // moves on.
        hideLoadingDialog();
        mActivity.mAction = -1;
        mActivity.mHandler.postMessage(YKConfigureActivity.CMD_CONFIGURE_FINISHED);
    }

	public void onConfigureFailed() {
		// The failure text goes into the progress dialog, and the action is cleared so no further
		// command is sent.
		changeLoadingDialog(getString(R.string.create_remote_failed), true);
		mActivity.mAction = -1;
	}
}
