/*
 * Lets the user create or edit a reserve (subscription) for one remote on a base device; the
 * IS_CREATE extra chooses the mode. Loading runs as a chain of requests: onCreate asks for the
 * base device list, the device callback picks a device and asks for the remote list of mUconId,
 * the remote callback picks a remote and asks for its remote info, and the handler then installs a
 * settings fragment for that remote's category. Saving takes the fragment's JSON, adds device,
 * remote and BLE fields, and sends a create or update request. Results come back as handler
 * messages that show a toast and close the screen on success. All of these steps share one
 * LoadingDialog.
 */
package com.dalrator.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.dalrator.R;
import com.dalrator.UCONApplication;
import com.dalrator.activity.adapter.ReserveSelectAdapter;
import com.dalrator.activity.extendable.BaseFragmentActivity;
import com.dalrator.activity.fragment.ReserveACFragment;
import com.dalrator.activity.fragment.ReserveTVFragment;
import com.dalrator.activity.views.LoadingDialog;
import com.dalrator.activity.views.TitleBar;
import com.dalrator.activity.views.WarningDialog;
import com.dalrator.bean.Remote;
import com.dalrator.bean.RemoteIndex;
import com.dalrator.bean.RemoteInfo;
import com.dalrator.bean.Subscription;
import com.dalrator.bean.UCON;
import com.dalrator.request.RemoteRequest;
import com.dalrator.request.ReserveRequest;
import com.dalrator.utils.Constants;
import com.dalrator.utils.DisplayUtils;
import com.dalrator.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is also the click listener for the title bar and both selector labels, and onClick
 * tells them apart by view id.
 */
public class YKReserveActivity extends BaseFragmentActivity implements View.OnClickListener {

    private static final String TAG = YKReserveActivity.class.getSimpleName();

    /**
     * Intent extra keys read in onCreate. The value of BLE_RADIO_TYPE is also the argument key for
     * the settings fragment.
     */
    public static final String UCON_ID = "UCON_ID";
    public static final String IS_CREATE = "IS_CREATE";
    public static final String SUBSCRIPTION = "SUBSCRIPTION";
    public static final String BLE_TAG104 = "BLE_TAG104";
    public static final String BLE_TARGET_MAC = "BLE_TARGET_MAC";
    public static final String BLE_TARGET_NAME = "BLE_TARGET_NAME";
    public static final String BLE_RADIO_TYPE = "RADIO_TYPE";

    /**
     * Handler message codes. Each one maps to exactly one case in mHandler, so any new code needs
     * its own distinct value and its own case.
     */
    private static final int CMD_CREATE_RESERVE_SUCCESS = 1010;
    private static final int CMD_CREATE_RESERVE_ERROR = 1011;
    private static final int CMD_GET_REMOTE_INFO_SUCCESS = 1020;
    private static final int CMD_GET_REMOTE_INFO_ERROR = 1021;
    private static final int CMD_SHOW_WARNING_DIALOG = 1022;
    private static final int CMD_UPDATE_RESERVE_SUCCESS = 1023;
    private static final int CMD_UPDATE_RESERVE_ERROR = 1024;

    private TitleBar mTitleBar;

    /**
     * Id read from the extras, defaulting to 0. It selects which remote list is requested and is
     * sent as remote_instance_id when saving.
     */
    private int mUconId;

    /**
     * The initial 1 is replaced in onCreate, where a missing extra gives 0 instead.
     */
    private int mBleTag104 = 1;
    private String mBleTargetMac = "";
    private String mBleTargetName = "";
    private int mRadioType = 0;

    /**
     * Only read in edit mode, for the remote_no and device_pdsn used to preselect and for the id
     * used to update. In create mode it may be absent.
     */
    public Subscription mSubscription;
    /**
     * Boxed, and unboxed wherever it is tested. onCreate sets it to true when the extra is
     * missing, so it is not null after onCreate.
     */
    public Boolean isCreate;

    /**
     * The settings fragment for the current remote. It can also hold a ReserveACFragment, so that
     * class must be a subtype. Null means nothing can be saved.
     */
    private ReserveTVFragment reserveTVFragment;

    private Remote mCurrentRemote;
    /**
     * Remotes of the current list with DIY remotes left out. The remote chooser's list positions
     * index into it.
     */
    private List<Remote> remoteList = new ArrayList<>();
    private UCON mCurrentDevice;
    private RemoteInfo mCurrentRemoteInfo;

    /**
     * The base devices from the last device-list callback, possibly null or empty. The device
     * chooser's positions index into it.
     */
    private List<UCON> centerList;
    private TextView mTvRemote;
    private TextView mTvCenter;
    private LinearLayout mFunctionPanel;
    private LinearLayout mFailureNotePanel;
    private LoadingDialog mLoadingDialog;

    /**
     * Dialog button listener that just closes the screen.
     */
    private DialogInterface.OnClickListener mOnGetNoBaseDevice = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    };

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * request callbacks post here to reach the UI.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Main thread
            switch (msg.what) {
                // A created reserve ends the screen. The loading dialog is dismissed before finish
                // so it is not left attached to a closing window.
                case CMD_CREATE_RESERVE_SUCCESS:
                    Toast.makeText(YKReserveActivity.this, R.string.create_reserve_ok,
                            Toast.LENGTH_LONG).show();

                    hideLoadingDialog();

                    finish();
                    break;

                // On failure the screen stays open with the user's settings, so saving can be
                // tried again.
                case CMD_CREATE_RESERVE_ERROR:
                    Toast.makeText(YKReserveActivity.this, R.string.create_reserve_error,
                            Toast.LENGTH_LONG).show();
                    hideLoadingDialog();
                    break;

                // The remote info has arrived in mCurrentRemoteInfo. Air conditioners get the AC
                // fragment; every other listed category gets the TV-style fragment. For a category
                // not listed, reserveTVFragment keeps its previous value.
                case CMD_GET_REMOTE_INFO_SUCCESS:
                    hideLoadingDialog();
                    switch (mCurrentRemote.categoryId) {
                        case Constants.CATEGORY.CATEGORY_AC:
                            YKReserveActivity.this.onReserveAir();
                            break;
                        case Constants.CATEGORY.CATEGORY_TV:
                        case Constants.CATEGORY.CATEGORY_STB:
                        case Constants.CATEGORY.CATEGORY_NW:
                        case Constants.CATEGORY.CATEGORY_IPTV:
                        case Constants.CATEGORY.CATEGORY_DVD:
                        case Constants.CATEGORY.CATEGORY_FAN:
                        case Constants.CATEGORY.CATEGORY_PROJECTOR:
                        case Constants.CATEGORY.CATEGORY_STEREO:
                        case Constants.CATEGORY.CATEGORY_LIGHT:
                        case Constants.CATEGORY.CATEGORY_BSTB:
                        case Constants.CATEGORY.CATEGORY_CLEAN_ROBOT:
                        case Constants.CATEGORY.CATEGORY_AIR_CLEANER:
                        case Constants.CATEGORY.CATEGORY_DYSON:
                            YKReserveActivity.this.onReserveTV();
                            break;
                        default:
                            break;
                    }

                    // Replacing the fragment throws away any unsaved settings for the previously
                    // selected remote.
                    FragmentManager fragmentManager = YKReserveActivity.this.getSupportFragmentManager();
                    fragmentManager.beginTransaction()
                            .replace(R.id.reserve_activity_fragment, reserveTVFragment)
                            .commit();

                    break;

                case CMD_GET_REMOTE_INFO_ERROR:
                    // The settings shown belong to another remote, so they cannot be saved.
                    reserveTVFragment = null;
                    changeLoadingDialog(getResources().getString(R.string.get_device_error), true);
                    break;

                case CMD_SHOW_WARNING_DIALOG:
                    YKReserveActivity.this.showWarningDialog();
                    break;

                // Mirrors the create outcome: success closes the screen, and failure keeps it
                // open.
                case CMD_UPDATE_RESERVE_SUCCESS:
                    Toast.makeText(YKReserveActivity.this, R.string.update_reserve_ok,
                            Toast.LENGTH_LONG).show();
                    hideLoadingDialog();
                    finish();
                    break;

                case CMD_UPDATE_RESERVE_ERROR:
                    Toast.makeText(YKReserveActivity.this, R.string.update_reserve_error,
                            Toast.LENGTH_LONG).show();
                    hideLoadingDialog();
                    break;

            }
        }


    };

    /**
     * Receives the remote list for mUconId. Only onRemoteObtained does anything; the other
     * callbacks are empty.
     */
    private RemoteRequest.RemoteRequestCallback mRemoteRequestCallback = new RemoteRequest.RemoteRequestCallback() {
        @Override
        public void onRemoteObtained(List<Remote> remoteList) {
            Log.d(TAG, "onRemoteObtained");
            // Clearing the list and the selection first keeps an earlier result from surviving a
            // reload. For example, if all returned remotes are DIY, the kept list ends up empty
            // and the failure note is shown.
            YKReserveActivity.this.remoteList.clear();
            mCurrentRemote = null;

            if (remoteList != null && remoteList.size() > 0) {
                Log.d(TAG, "onRemoteObtained:" + remoteList.size());
                for (Remote remote : remoteList) {
                    if (remote.categoryId != Constants.CATEGORY.CATEGORY_DIY) {
                        YKReserveActivity.this.remoteList.add(remote);
                    }
                }
                if (YKReserveActivity.this.remoteList == null || YKReserveActivity.this.remoteList.size() == 0) {
                    hideReserveViews();
                    changeLoadingDialog(getResources().getString(R.string.no_remote_tip), true);
                } else {

                    // set default selected remote
                    mCurrentRemote = YKReserveActivity.this.remoteList.get(0);
                    if (!isCreate) {
                        // In edit mode the remote whose id, as a string, equals the subscription's
                        // remote_no is selected, and the last match wins. If none matches, the
                        // first remote stays selected, as in create mode.
                        for (Remote remote : YKReserveActivity.this.remoteList) {
                            if (TextUtils.equals(mSubscription.getRemote_no(), remote.remoteId + "")) {
                                mCurrentRemote = remote;
                            }
                        }
                    }

                    mTvRemote.setText(mCurrentRemote.name);
                    // Continues the load chain; the fragment appears only after this request
                    // answers.
                    getRemoteInfo();
                }
            } else {
                // A null or empty reply hides the save button and turns the loading dialog into a
                // message.
                mTitleBar.setRightVisibility(View.GONE);
                mTitleBar.setOnClickListener(YKReserveActivity.this);
                changeLoadingDialog(getResources().getString(R.string.get_remote_failure_tip), true);
            }
        }

        @Override
        public void onRemoteInstanceObtained(List<UCON> uconList) {

        }

        @Override
        public void onRemoteInstanceCreated(UCON ucon) {

        }

        @Override
        public void onRemoteIndexObtained(List<RemoteIndex> remoteList) {
        }

        @Override
        public void onRemoteCreated(Remote remote) {
        }


        @Override
        public void onRemoteInstanceReset(boolean success) {
        }

        @Override
        public void onRemoteInstanceRename(boolean success) {
        }


        @Override
        public void onRemoteUpdated(boolean success) {
        }


        @Override
        public void onRemoteDeleted(boolean success) {
        }


        @Override
        public void onUserRemoteObtained(List<RemoteIndex> remoteList) {

        }

        @Override
        public void onUserRemoteCount(int count) {

        }

    };

    /**
     * Receives the ReserveRequest results. Most results are passed on to mHandler as message codes
     * rather than touching views directly.
     */
    ReserveRequest.ReserveRequestCallback mReserveReqCallback = new ReserveRequest.ReserveRequestCallback() {

        @Override
        public void onGetReserveHistory(List<Subscription> subscriptions) {
            mHandler.sendEmptyMessage(CMD_CREATE_RESERVE_SUCCESS);
        }

        @Override
        public void onGetReserveHistoryError() {
            mHandler.sendEmptyMessage(CMD_CREATE_RESERVE_ERROR);
        }

        @Override
        public void onGetBaseDeviceError() {
        }

        @Override
        public void onGetDeviceList(List<UCON> list) {
            // Stored before the check, so centerList can be null or empty here.
            centerList = list;
            if (list != null && !list.isEmpty()) {
                YKReserveActivity.this.onDeviceListed(true);
            } else {
                YKReserveActivity.this.onDeviceListed(false);
            }
        }

        @Override
        public void onGetRemoteInfo(RemoteInfo remoteInfo) {
            // Stored before posting, so the handler case can read it when it runs.
            mCurrentRemoteInfo = remoteInfo;
            mHandler.sendEmptyMessage(CMD_GET_REMOTE_INFO_SUCCESS);
        }

        @Override
        public void onGetRemoteInfoError() {
            mHandler.sendEmptyMessage(CMD_GET_REMOTE_INFO_ERROR);
        }


        @Override
        public void onCreateReserve() {
            Log.d(TAG, "onCreateReserve..");
            // Uses obtainMessage, which ties the message to mHandler, so sendToTarget delivers it
            // there just as sendEmptyMessage does.
            Message msg = mHandler.obtainMessage();
            msg.what = CMD_CREATE_RESERVE_SUCCESS;
            msg.sendToTarget();
        }

        @Override
        public void onUpdateReserve() {
            Message msg = mHandler.obtainMessage();
            msg.what = CMD_UPDATE_RESERVE_SUCCESS;
            msg.sendToTarget();
        }

        @Override
        public void onUpdateReserveError() {
            Message msg = mHandler.obtainMessage();
            msg.what = CMD_UPDATE_RESERVE_ERROR;
            msg.sendToTarget();
        }

        @Override
        public void onDeleteSubscription() {

        }

        @Override
        public void onDeleteSubscriptionError() {

        }

        @Override
        public void onCreateReserveError() {
            mHandler.sendEmptyMessage(CMD_CREATE_RESERVE_ERROR);
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras bundle must be present, since it is read without a null check.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yk_reserve);

        Bundle b = getIntent().getExtras();
        mUconId = b.getInt(UCON_ID, 0);

        isCreate = b.getBoolean(IS_CREATE, true);
        mSubscription = (Subscription) b.getSerializable(SUBSCRIPTION);

        mBleTag104 = b.getInt(BLE_TAG104, 0);
        mBleTargetMac = b.getString(BLE_TARGET_MAC, "");
        mBleTargetName = b.getString(BLE_TARGET_NAME, "");
        mRadioType = b.getInt(BLE_RADIO_TYPE, 0);
        mTitleBar = (TitleBar) findViewById(R.id.title_bar);
        // The save button in the title bar stays hidden whenever no remote can be loaded.
        mTitleBar.setTitle(getString(R.string.reserve));
        mTitleBar.setRightContent(getString(R.string.download_save));
        mTitleBar.setRightVisibility(View.VISIBLE);

        mTvCenter = (TextView) findViewById(R.id.tbtn_reserve_center);
        mTvRemote = (TextView) findViewById(R.id.tbtn_reserve_remote);
        mTvCenter.setOnClickListener(this);
        mTvRemote.setOnClickListener(this);
        mFunctionPanel = (LinearLayout) findViewById(R.id.function_panel);
        mFailureNotePanel = (LinearLayout) findViewById(R.id.failure_note);

        mTitleBar.setOnClickListener(this);
        // Starts the load chain. The loading dialog shown by getDeviceList stays up until remote
        // info arrives or a step fails.
        showReserveViews();
        getDeviceList();
    }

    /**
     * Builds the AC settings fragment with the radio type as its argument. The handler commits it
     * after this returns.
     */
    private void onReserveAir() {
        mTitleBar.setOnClickListener(this);

        reserveTVFragment = new ReserveACFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(BLE_RADIO_TYPE, mRadioType);
        reserveTVFragment.setArguments(bundle);
    }

    /**
     * Same as onReserveAir, but for the TV-style fragment used by every non-AC category.
     */
    private void onReserveTV() {
        mTitleBar.setOnClickListener(this);
        reserveTVFragment = new ReserveTVFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(BLE_RADIO_TYPE, mRadioType);
        reserveTVFragment.setArguments(bundle);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.title_left_layout) {
            Log.d(TAG, "Back button on YKReserveActivity is pressed");
            finish();
        } else if (view.getId() == R.id.title_right_btn) {
            MobclickAgent.onEvent(this, "ykevent_saveSubscript");
            // Saving needs a fragment for the current remote and non-null data from it. The data is
            // read again for the request itself.
            if (reserveTVFragment == null || reserveTVFragment.getReserveData() == null) {
                Toast.makeText(YKReserveActivity.this, R.string.reserve_param_less,
                        Toast.LENGTH_SHORT).show();
            } else {
                if (isCreate)
                    createReserve(reserveTVFragment.getReserveData(), "tokentmp");
                else {
                    updateReserve(reserveTVFragment.getReserveData());
                }
            }
        } else if (view.getId() == R.id.tbtn_reserve_center) {
            MobclickAgent.onEvent(this, "ykevent_selectDevice");
            onCenterChooseClick();
        } else if (view.getId() == R.id.tbtn_reserve_remote) {
            MobclickAgent.onEvent(this, "ykevent_selectHouse");
            onRemoteChooseClick();
        }
    }

    private void onRemoteChooseClick() {
        // Shows a list of remotes in a dialog sized from the display width. Picking one
        // immediately reloads remote info, which rebuilds the settings fragment.
        final View view = View.inflate(YKReserveActivity.this, R.layout.reserve_select_layout, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        ListView lv = (ListView)view.findViewById(R.id.dataLV);
        lv.setAdapter(new ReserveSelectAdapter(this, remoteList));
        final AlertDialog dialog = builder.create();
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                mCurrentRemote = remoteList.get(i);
                YKReserveActivity.this.getRemoteInfo();
                mTvRemote.setText(mCurrentRemote.name);
                dialog.dismiss();
            }
        });
        // The content view and size are set after show(), because AlertDialog installs its own
        // layout when first shown and would replace an earlier one.
        dialog.show();

        Window window = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Both sides come from the display width. For example, a 1080 px wide display gives a 864
        // x 540 px dialog.
        layoutParams.width = (int)(DisplayUtils.getDisplayWidth(YKReserveActivity.this) * 0.8);
        layoutParams.height = (int)(DisplayUtils.getDisplayWidth(YKReserveActivity.this) * 0.5);
        window.setContentView(view);
        window.setAttributes(layoutParams);
        window.setGravity(Gravity.CENTER);
    }

    /**
     * Same dialog as the remote chooser, over centerList. Picking a device only changes the
     * selection and the label; nothing is reloaded.
     */
    private void onCenterChooseClick() {
        final View view = View.inflate(YKReserveActivity.this, R.layout.reserve_select_layout, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        ListView lv = (ListView)view.findViewById(R.id.dataLV);
        lv.setAdapter(new ReserveSelectAdapter(this, centerList));
        final AlertDialog dialog = builder.create();
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                mCurrentDevice = centerList.get(i);
                mTvCenter.setText(mCurrentDevice.name);
                dialog.dismiss();
            }
        });
        dialog.show();

        Window window = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = (int)(DisplayUtils.getDisplayWidth(YKReserveActivity.this) * 0.8);
        layoutParams.height = (int)(DisplayUtils.getDisplayWidth(YKReserveActivity.this) * 0.5);
        window.setContentView(view);
        window.setAttributes(layoutParams);
        window.setGravity(Gravity.CENTER);

    }

    /**
     * Reuses a single LoadingDialog instance. Each call resets its title and listener. It cannot
     * be cancelled by the user, so it only goes away through hideLoadingDialog or its own button.
     */
    public void showLoadingDialog(String titleText) {
        if (mLoadingDialog == null) {
            mLoadingDialog = new LoadingDialog(this, R.style.customDialog);
        }

        mLoadingDialog.setCancelable(false);
        mLoadingDialog.setTitle(titleText);
        mLoadingDialog.setLoadingDialogListener(new LoadingDialog.LoadingDialogListener() {

            @Override
            public void onCancel() {
            }
        });

        mLoadingDialog.show();
    }

    /**
     * Acts only while the dialog is showing. It turns the dialog into a message with an OK button,
     * optionally hiding the spinner, which is how load failures are reported.
     */
    public void changeLoadingDialog(String indText, boolean hideProgress) {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            if (hideProgress) {
                mLoadingDialog.showProgress(false);
            }
            mLoadingDialog.changeTitle(indText);
            mLoadingDialog.showButton(true, getString(R.string.generic_ok));
        }
    }

    /**
     * Safe to call whether the dialog was never created or is already dismissed.
     */
    public void hideLoadingDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }


    /**
     * A non-cancelable warning whose confirm button closes the screen.
     */
    private void showWarningDialog() {
        WarningDialog dialog = new WarningDialog(this, R.style.customDialog);
        dialog.setCancelable(false);
        Resources res = getResources();
        dialog.setWarning(res.getString(R.string.warning_could_not_reserve_ac));
        dialog.setButtonText(res.getString(R.string.generic_ok));
        dialog.setWarningDialogListener(new WarningDialog.WarningDialogListener() {

            @Override
            public void onConfirm() {
                finish();
            }
        });

        dialog.show();
    }

    /**
     * Asks for the info of mCurrentRemote, which must be set. The reply goes to onGetRemoteInfo or
     * onGetRemoteInfoError.
     */
    private void getRemoteInfo() {
        showLoadingDialog(getString(R.string.get_devieces_remote));
        ReserveRequest request = new ReserveRequest(this, mReserveReqCallback);
        request.getGetRemoteInfo(mCurrentRemote.remoteId, mCurrentRemote.binaryVersion);
    }

    private void getDeviceList() {
        showLoadingDialog(getString(R.string.get_devieces_remote));
        ReserveRequest request = new ReserveRequest(this, mReserveReqCallback);
        // Requests the base devices for this phone's mobile id. The 0 and 10 are passed through as
        // given.
        request.getBaseDeviceList(SystemUtils.getMobileId(YKReserveActivity.this), 0,10);
    }

    /**
     * Adds the device, remote, user and BLE fields to the fragment's JSON and sends it as a new
     * reserve. It needs mCurrentDevice, mCurrentRemote and mCurrentRemoteInfo to be set by the
     * load chain.
     */
    private void createReserve(JSONObject jsonObject, String token){
        showLoadingDialog(getString(R.string.create_reserve));
        ReserveRequest request = new ReserveRequest(this, mReserveReqCallback);

        try {
            //hack, modify category_id if it is IPTV
            if(Constants.CATEGORY.CATEGORY_IPTV == mCurrentRemote.categoryId.intValue()) {
                Log.d(TAG, "modify category from IPTV to STB for compatibility");
                // This rewrites the category on the shared Remote object, so the remote stays STB
                // for later saves and reloads. Both categories get the TV-style fragment, so the
                // settings screen does not change.
                mCurrentRemote.categoryId = Constants.CATEGORY.CATEGORY_STB;
            }

            jsonObject.put("device_pdsn", mCurrentDevice.pdsn);
            // For example, protocol 3 and remote 42 give "ykir_3_42".
            jsonObject.put("remote_id", "ykir_" + mCurrentRemoteInfo.getProtocol() + "_" + mCurrentRemoteInfo.getRemote());
            jsonObject.put("remote_index_type", "0");
            jsonObject.put("category_id", ""+mCurrentRemote.categoryId);
            jsonObject.put("remote_name", mCurrentRemote.name);
            jsonObject.put("remote_no", "" + mCurrentRemote.remoteId);
            jsonObject.put("mobile_id", SystemUtils.getMobileId(this));
            jsonObject.put("user_id", "");
            jsonObject.put("remote_instance_id", "" + mUconId);
            jsonObject.put("binary_version", mCurrentRemote.binaryVersion);
            jsonObject.put("sub_cate", mCurrentRemote.subCate);
            jsonObject.put("ble_tag104", mBleTag104);
            jsonObject.put("ble_target_name", mBleTargetName);
            String mac = "";
            // For example, "12:34:56:78:9A:BC" becomes "123456789ABC". An empty MAC splits into
            // one empty part and gives "".
            String[] splittedMac = mBleTargetMac.split(":");
            for(int i = 0; i < splittedMac.length; i++) {
                mac += splittedMac[i];
            }
            // MAC address without the colon separators
            jsonObject.put("ble_target_mac", mac);
            jsonObject.put("radio_type", mRadioType);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        request.createReserve(mCurrentDevice.pdsn, token, jsonObject);
    }

    /**
     * Builds the same field set as createReserve, but sends it as an update to the subscription
     * being edited.
     */
    private void updateReserve(JSONObject jsonObject){
        showLoadingDialog(getString(R.string.update_reserve));
        ReserveRequest request = new ReserveRequest(this, mReserveReqCallback);

        try {
            //hack, modify category_id if it is IPTV
            if(Constants.CATEGORY.CATEGORY_IPTV == mCurrentRemote.categoryId.intValue()) {
                Log.d(TAG, "modify category from IPTV to STB for compatibility");
                mCurrentRemote.categoryId = Constants.CATEGORY.CATEGORY_STB;
            }

            jsonObject.put("device_pdsn", mCurrentDevice.pdsn);
            jsonObject.put("remote_id", "ykir_" + mCurrentRemoteInfo.getProtocol() + "_" + mCurrentRemoteInfo.getRemote());
            jsonObject.put("remote_index_type", "0");
            jsonObject.put("category_id", ""+mCurrentRemote.categoryId);
            jsonObject.put("remote_name", mCurrentRemote.name);
            jsonObject.put("remote_no", "" + mCurrentRemote.remoteId);
            jsonObject.put("mobile_id", SystemUtils.getMobileId(this));
            jsonObject.put("user_id", "");
            jsonObject.put("remote_instance_id", "" + mUconId);
            jsonObject.put("binary_version", mCurrentRemote.binaryVersion);
            jsonObject.put("sub_cate", mCurrentRemote.subCate);
            jsonObject.put("ble_tag104", mBleTag104);
            jsonObject.put("ble_target_name", mBleTargetName);
            String mac = "";
            String[] splittedMac = mBleTargetMac.split(":");
            for(int i = 0; i < splittedMac.length; i++) {
                mac += splittedMac[i];
            }
            // MAC address without the colon separators
            jsonObject.put("ble_target_mac", mac);
            jsonObject.put("radio_type", mRadioType);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Success or failure comes back through onUpdateReserve or onUpdateReserveError.
        request.updateSubscription(mSubscription.getId(), jsonObject);
    }

    /**
     * Records on the application whether any base device was found, then picks the current device
     * and moves on to loading remotes.
     */
    public void onDeviceListed(boolean success) {
        ((UCONApplication) getApplication()).setDeviceConfigured(success);
        if (success) {
            // Create mode takes the first device. Edit mode matches the subscription's
            // device_pdsn, and the last match wins; with no match it takes the first device too.
            mCurrentDevice = centerList.get(0);
            if (!isCreate) {
                for (UCON ucon : centerList) {
                    if (TextUtils.equals(mSubscription.getDevice_pdsn(), ucon.pdsn)) {
                        mCurrentDevice = ucon;
                    }
                }
            }
            mTvCenter.setText(mCurrentDevice.name);
            getRemoteList();
        } else {
            // The activity is finished first, so by the time changeLoadingDialog runs the dialog
            // is already hidden.
            Log.e(TAG, "failed to list devices");
            hideLoadingDialog();
            finish();
            changeLoadingDialog(getResources().getString(R.string.get_device_error), true);
        }
    }

    /**
     * Lists the remotes for mUconId. The reply goes to mRemoteRequestCallback.onRemoteObtained.
     */
    private void getRemoteList() {
        Log.d(TAG, "getRemoteList UconID:" + mUconId);
        RemoteRequest request = new RemoteRequest(this, mRemoteRequestCallback);
        request.getRemoteList(mUconId);
    }

    /**
     * Swaps the settings panel for the failure note and hides the save button. showReserveViews
     * does the reverse.
     */
    private void hideReserveViews() {
        mFunctionPanel.setVisibility(View.GONE);
        mFailureNotePanel.setVisibility(View.VISIBLE);
        mTitleBar.setRightVisibility(View.GONE);
    }

    private void showReserveViews() {
        mFailureNotePanel.setVisibility(View.GONE);
        mFunctionPanel.setVisibility(View.VISIBLE);
        mTitleBar.setRightVisibility(View.VISIBLE);
    }
}
