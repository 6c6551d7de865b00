/*
 * Runs the on-screen pairing of a UCON device or remote. A chooser dialog sets scanType, which
 * picks one of two flows: a BLE scan for a remote, or a WLAN scan together with a BLE scan for a
 * device. In the remote flow, the found remote is named and sent a hello over BLE. Once the link
 * drops, the reply is turned into a remote instance on the server. In the device flow, the chosen
 * network and key are sent over BLE, and the device answers with progress digits or a PDSN. The
 * server is then polled until the device is registered, after which the device is renamed, its
 * version is checked, and this activity relaunches itself for the remote step. BLE and server
 * callbacks only post command codes to MsgHandler, which runs the steps on the main thread and
 * shares the flag fields below with the helper methods.
 */
package com.dalrator.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.dalrator.R;
import com.dalrator.UCONApplication;
import com.dalrator.activity.extendable.BaseActivity;
import com.dalrator.activity.views.AddDeviceDialog;
import com.dalrator.activity.views.LoadingDialog;
import com.dalrator.activity.views.RestartWarningDialog;
import com.dalrator.activity.views.ServerSelectDialog;
import com.dalrator.activity.views.WarningDialog;
import com.dalrator.activity.views.WifiDialog;
import com.dalrator.bean.DeviceInstance;
import com.dalrator.bean.Remote;
import com.dalrator.bean.RemoteIndex;
import com.dalrator.bean.UCON;
import com.dalrator.bean.Version;
import com.dalrator.ble.BLEManager;
import com.dalrator.ble.UserProtocolHelper;
import com.dalrator.ble.implementable.IBLEServiceBinder;
import com.dalrator.request.DeviceRequest;
import com.dalrator.request.RemoteRequest;
import com.dalrator.request.VersionRequest;
import com.dalrator.utils.Constants;
import com.dalrator.utils.LCDCodeUtils;
import com.dalrator.utils.MD5Utils;
import com.dalrator.utils.PersistenceLog;
import com.dalrator.utils.SharedPreferenceUtils;
import com.dalrator.utils.StringUtils;
import com.dalrator.utils.SystemUtils;
import com.dalrator.utils.WarnUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The chooser dialog reports the user's pick through onAddDeviceDialogBtnClick. The onBLE and
 * onUserDataReceived overrides are the hooks through which BLE events reach this screen.
 */
public class YKUnbindActivity extends BaseActivity implements AddDeviceDialog.AddDeviceDialogBtnClickListener {

    private final static String TAG = YKUnbindActivity.class.getSimpleName();

    //	Wifi define
    private static final int PROGRESS_REGISTERED = 0x4;
    /**
     * The device reports its WLAN setup state as one digit, and these constants name the digit
     * values. Each value is also the index into errorIndication for the text shown in the loading
     * dialog.
     */
    private static final int PROGRESS_WLAN_CONNECTED = 0x2;
    private static final int PROGRESS_WLAN_CONNECT_FAILED = 0x3;
    private static final int PROGRESS_REGISTER_FAILED = 0x5;
    private static final int PROGRESS_AP_FOUND = 0x0;
    private static final int PROGRESS_AP_NOT_FOUND = 0x1;

    /**
     * Indexed by progress. onUserDataReceived only takes the digits '0' to '5', so the index stays
     * within these six entries. For example, a reply of "2" shows device_states_2.
     */
    private static final int[] errorIndication = {
            R.string.device_states_0,
            R.string.device_states_1,
            R.string.device_states_2,
            R.string.device_states_3,
            R.string.device_states_4,
            R.string.device_states_5,
    };

    /**
     * Codes are carried in the message Bundle under KEY_CMD rather than in Message.what, so they
     * only need to be distinct. Each code is posted by a callback or by the handler itself and
     * acted on in MsgHandler.handleMessage.
     */
    private static final int
        CMD_BLE_CONNECTED = 1,
        CMD_DATA_SEND_SUCCESSFULLY = 2,
        CMD_DATA_SEND_FAILED = 3,
        CMD_CREATE_REMOTE_SUCCESSFULLY = 4,
        CMD_STATUS_DISCONNECTED = 5,
        CMD_CREATE_REMOTE_FAILED = 6,
        CMD_REMOTE_FOUND = 0,
        CMD_BLE_DEVICE_NOT_FOUND = 7,
        CMD_REMOTE_INFO_RECEIVED = 8,
        CMD_REMOTE_INFO_RECEIVE_ERROR = 9,
        CMD_DEVICE_FOUND = 10,
        CMD_CREATE_DEVICE_SUCCESSFULLY = 11,
        CMD_CREATE_DEVICE_FAILED = 12,
        CMD_PDSN_RECEIVED = 13,
        CMD_CONFIG_PROGRESS = 14,
        CMD_PDSN_RECEIVED_ERROR = 15,
        CMD_SYNC_DEVICE = 16,
        CMD_RENAME_DEVICE_SUCCESSFULLY = 17,
        CMD_RENAME_DEVICE_FAILED = 18,
        CMD_DEVICE_CONFIG_CANCELED = 19,
        CMD_LATEST_VERSION_GET = 20;

    private static final String KEY_CMD = "CMD";

    /**
     * This is the number of retries of the registration query after the first failed answer. Each
     * retry is posted 2000 ms after the failure, so 25 retries take 25 × 2 s before the
     * configuration is cancelled.
     */
    private static final int MAX_DEVICE_POLL_TIME = 25;	/* 50 sec */

    private LoadingDialog mLoadingDialog;
    public RestartWarningDialog mRestartWarningDialog;
    // 跳转服务器设置
    public ServerSelectDialog mServerSelectDialog;

    private LinearLayout mScanLayout;
    private TextView mScanStatus;
    private ImageView mScanCircle;
    private Animation mRotateAnimation;
    private TextView mMatchText;
    private LinearLayout mReFindLayout;
    private EditText mRemoteName;
    private GridView mReFastSetView;
    private Button mReCompleteBtn;
    private String mRemoteInstanceName;
    private LinearLayout mDefindLayout;
    private Button btnProvision;
    private Spinner networkSpinner;
    private LinearLayout wlanConfigLayout;
    private final int MAX_RETRY_CNT=3;
    private SharedPreferences loginPreferences;
    private SharedPreferences.Editor loginPrefsEditor;
    private EditText mDeviceName;
    private EditText passkey;
    private String saveSSID;
    private String saveDeviceName;
    private String lastSSID;
    private String savePasswd;
    private ArrayAdapter<CharSequence> adapter;
    private ArrayAdapter<CharSequence> scanadapter;
    private ArrayAdapter<CharSequence> wmdemoadapter;
    private ScanAdapterUiList scanEntries;
    /**
     * Null while a WLAN scan is pending. The scan receiver sets it once, to the list with
     * duplicate SSIDs removed. The provision button returns early while it is null, and
     * selectedNetwork skips its work.
     */
    public List<ScanResult> scan_result=null;
    private BroadcastReceiver receiver;
    /**
     * The last progress digit from the device, 0 to 5. It is written on the BLE callback and read
     * when MsgHandler handles CMD_CONFIG_PROGRESS.
     */
    public int progress = 0;
    private Intent devicesPage;
    /**
     * Set on each provision click: 0x4 for WPA2, 0x3 for WPA, 0x1 for WEP, 0x0 for an open
     * network. sendConfigInfo sends it as the first field of the WLAN config command.
     */
    private int securityType;
    private WifiManager wifiMgr;
    private Dialog progDailog;
    private WifiManager mainWifi;
    private int status;
    boolean prov;
    private AddDeviceDialog mAddDeviceDialog = null;
    private TextView mServerSelect;
    /**
     * Stays -1 until the chooser or the relaunch for the remote step sets it. Every BLE callback
     * and the handler read it to tell the remote flow from the device flow.
     */
    private int scanType = -1;
    /**
     * The remote type reported with the detected remote. createUCON sends it as
     * remoteInstanceType.
     */
    private int mRemoteInstanceType = -1;
    /**
     * The last device the BLE scan reported, used by both flows when connecting. While it is null,
     * the complete and provision buttons do not connect.
     */
    private BluetoothDevice mBLEDevice = null;
    /**
     * Set only by a successful registration query. saveDevice and onVersionGet read it afterwards.
     */
    private DeviceInstance mDeviceInstance = null;
    /**
     * Filled from the remote's hello reply by its first letter. Both are reset before each connect
     * from the complete button, so a reply from an earlier attempt never reaches createUCON.
     */
    private String mVersion = null;
    private String mPDSN = null;
    /**
     * mVersionReceived means the remote answered the hello; the remote disconnect handler reads it
     * to decide whether to create the remote instance. mPDSNReceived is set by a PDSN reply or by
     * a registered progress digit.
     */
    private boolean mBLEDataSent = false, mVersionReceived = false, mPDSNReceived = false;
    private UCONApplication mApp;
    private IBLEServiceBinder mBinder;
    /**
     * Counts registration queries that came back empty since polling started. It is reset to 0
     * whenever polling starts, ends or is cancelled.
     */
    private int mDevicePollTimes = 0;
    /**
     * mContinueQuering keeps the registration poll going and is cleared once the device is found.
     * mConfigProcessed makes CMD_LATEST_VERSION_GET relaunch this screen at most once per device
     * flow.
     */
    private boolean mContinueQuering = false, mConfigProcessed = false;

    /**
     * PASSWORD_PATTERN matches one or more hex digits and is used for 10-character WEP keys.
     * ASCII_PATERN matches letters and digits and is used for 5-character WEP keys.
     */
    private String PASSWORD_PATTERN = "^[0-9A-Fa-f]+$";
    private String ASCII_PATERN = "^[0-9a-zA-Z]+$";
    private MsgHandler mHandler;
    /**
     * The whole reply string the device sent when it began with S, P, T or C. It is the key for
     * both the registration query and the rename request.
     */
    private String devicePDSN = "";
    //select network had changed flag
    private int selectedPos = 0;
    /**
     * True from the chooser's pick until goRescan. While it is true, tapping the match text does
     * not reopen the chooser.
     */
    private boolean isOnScaning = false;
    /**
     * True only when this screen was started by CMD_LATEST_VERSION_GET with the isNeedToScanRemote
     * extra.
     */
    private boolean isNeedToScanRemote = false;
    /**
     * The server picked in the server dialog. It is saved to the app only when the user confirms
     * the restart.
     */
    private int mServerType = Constants.SERVER_TYPE_MAINLAND;

    /**
     * Runs on CMD_DEVICE_FOUND. It stops the spinning scan circle and swaps the scan layout for
     * the WLAN configuration form that startScanBLEDevice hid.
     */
    public void goConfigDevice() {
        setTitle(getResources().getString(R.string.searching_device_success_tip));
        mScanCircle.clearAnimation();
        mScanLayout.setVisibility(View.GONE);
        mDefindLayout.setVisibility(View.VISIBLE);
        wlanConfigLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on CMD_BLE_CONNECTED in the device flow, with selectedPos stored by the provision
     * click. It builds the command from that scan entry's SSID and channel, the passkey field as
     * it reads now, the phone id and securityType. For example, a frequency of 2437 gives channel
     * 6. A frequency missing from channelsFrequency gives -1, which is sent as the byte 0xFF.
     */
    public void sendConfigInfo(int pos) {
        byte[] wlanConfigData;
        int channel = getChannelFromFrequency(scan_result.get(pos).frequency);
        Log.d(TAG, "channel = " + channel);

        String passKey = passkey.getText().toString();
        String devSSID = scan_result.get(pos).SSID;
        String mobileID = SystemUtils.getMobileId(YKUnbindActivity.this);
        wlanConfigData = UserProtocolHelper.buildCmdWLANConfig((byte) securityType,
                (byte) channel, mobileID.getBytes(), devSSID.getBytes(), passKey.getBytes());
        try {
            // Both flags are cleared before sending, so only replies to this command can set
            // mPDSNReceived. An InterruptedException is only logged, and nothing resends.
            mBLEDataSent = false;
            mPDSNReceived = false;
            mBinder.bleSendData(wlanConfigData, false);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    // 进入全局用户遥控器配置界面
    private void goRenameRemote() {
        setTitle(getResources().getString(R.string.searching_remote_success_tip));
        mScanCircle.clearAnimation();
        mScanLayout.setVisibility(View.GONE);
        mReFindLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on CMD_BLE_DEVICE_NOT_FOUND. Clearing isOnScaning lets a tap on the match text reopen
     * the chooser, and the warning text follows scanType.
     */
    private void goRescan() {
        isOnScaning = false;
        mScanCircle.clearAnimation();
        mScanStatus.setText(getResources().getString(R.string.match_failure));
        if(scanType == Constants.UCON_TYPE.UCON_REMOTE) {
            showWarningDialog(getResources().getString(R.string.searching_remote_failure_tip));
        } else {
            showWarningDialog(getResources().getString(R.string.searching_device_failure_tip));
        }
    }

    /**
     * Sends the name typed on the provision form, with the user's id and nickname, for the device
     * keyed by devicePDSN. The answer arrives in onUpdateDeviceInstance. Both success and failure
     * then go on to the version check.
     */
    public void renameDevice(){
        Log.d(TAG,"rename the device");
        DeviceRequest request = new DeviceRequest(this,mDeviceRequestCallback);
        UCON updateUcon = new UCON();
        updateUcon.name = saveDeviceName;
        updateUcon.userId = mApp.getWeixinID();
        updateUcon.userName = mApp.getNickname();
        String mobileID = SystemUtils.getMobileId(YKUnbindActivity.this);
        request.updateDevice(devicePDSN,mobileID,"",updateUcon);
    }
    /**
     * Asks the server for the device registered under devicePDSN. onGetDeviceByPDSN answers with
     * CMD_CREATE_DEVICE_SUCCESSFULLY or CMD_CREATE_DEVICE_FAILED, and the failure case drives the
     * retry loop in MsgHandler.
     */
    public void queryDeviceRegistration() {
        Log.d(TAG, "query device registration...");
        DeviceRequest request = new DeviceRequest(this, mDeviceRequestCallback);
        request.getDeviceInstance(devicePDSN);
    }

    /**
     * Requests the latest device firmware versions. onVersionGet compares them with
     * mDeviceInstance and decides whether the relaunch for the remote step waits for the user.
     */
    public void getLatestDeviceVersion() {
        Log.d(TAG, "get latest version of device");
        VersionRequest request = new VersionRequest(this, mVersionRequestCallback);
        request.getLatestVersion(Constants.VERSION_TYPE.TYPE_DEVICE, 0, 0, 4);
    }

    /* save device info. */
    public void saveDevice() {
        // Stores "version,comVersion" under the device's PDSN, writing V0.0.0 for any missing
        // part. For example, a version of V1.6.1 with no com version is stored as "V1.6.1,V0.0.0".
        String key = mDeviceInstance.getPdsn();
        String currentVersion = "";
        String version = mDeviceInstance.getVersion();
        String comVersion = mDeviceInstance.getComVersion();
        if (version != null) {
            currentVersion += version + ",";
        } else {
            currentVersion += "V0.0.0,";
        }
        if (comVersion != null) {
            currentVersion += comVersion;
        } else {
            currentVersion += "V0.0.0";
        }
        SharedPreferenceUtils.getInstance(this).restore(key, currentVersion);

    }

    /**
     * Runs when the remote's link drops. The remote instance is created only if a hello reply with
     * data type 0 was handled first, even one whose data was null; otherwise the loading dialog
     * shows the failure. Both flags are cleared afterwards for the next attempt.
     */
    private void processBLERomoteDisconnect() {
        if(mVersionReceived) {
            Log.d(TAG, "version received : " + mVersion);
            try {
                createUCON();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            changeLoadingDialog(getResources().getString(R.string.create_remote_instance_failed), true);
        }
        mBLEDataSent = mVersionReceived = false;
    }

    /**
     * Resets the device flags after the link drops. It does not touch mContinueQuering, so a
     * registration poll started by a PDSN reply keeps running after the BLE link is gone.
     */
    public void processBLEDeviceDisconnect() {
        if(mPDSNReceived) {

        } else {

        }
        mBLEDataSent = mPDSNReceived = false;
    }

    /**
     * Starts polling the server from a zero count. Each empty answer posts a delayed
     * CMD_SYNC_DEVICE until registration succeeds or MAX_DEVICE_POLL_TIME is reached.
     */
    public void processPDSNReceived() {
        if (mPDSNReceived) {
            try {
                mDevicePollTimes = 0;
                /* keep polling the server until the device is registered */
                mContinueQuering = true;
                queryDeviceRegistration();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the remote instance from the typed name and from the hello reply fields that arrived.
     * rsn is the MD5 of the BLE MAC address, which is also sent unhashed. style is 1 when the app
     * records a configured device, which CMD_LATEST_VERSION_GET sets before the relaunch, and 0
     * otherwise. The server answer arrives in mCallback.onRemoteInstanceCreated.
     */
    private void createUCON() {
        boolean deviceConfigured = mApp.isDeviceConfigured();
        Log.d(TAG, "get device configured in creating remote" + " = " + deviceConfigured);
        UCON ucon = new UCON();
        ucon.name = mRemoteInstanceName;
        ucon.rsn = MD5Utils.MD5(BLEManager.getInstance(this).getDevice().getAddress());
        ucon.pdsn = "";
        if(mVersion != null) {
            ucon.version = mVersion;
        }
        if(mPDSN != null) {
            ucon.remotePdsn = mPDSN;
        }
        ucon.ipAddress = "";
        ucon.userId = mApp.getWeixinID();
        ucon.userName = mApp.getNickname();
        ucon.mobileId = SystemUtils.getMobileId(YKUnbindActivity.this);
        ucon.macAddress = BLEManager.getInstance(this).getDevice().getAddress();
        ucon.remoteInstanceType = mRemoteInstanceType;
        ucon.remoteInstanceStatus = -1;
        if(true == deviceConfigured){
            ucon.style = 1;
        }else{
            ucon.style = 0;
        }
        RemoteRequest r = new RemoteRequest(this, mCallback);
        r.createRemoteInstance(ucon);
    }

    /**
     * Runs on CMD_BLE_CONNECTED in the remote flow. It turns the remote name into an LCD code and
     * wraps it in a hello command. The remote's reply comes back through onUserDataReceived with
     * data type 0.
     */
    private void sendHello() {
        LCDCodeUtils lcdCodeUtils = new LCDCodeUtils(this);
        byte[] lcdCode = lcdCodeUtils.buildLCDCode(mRemoteInstanceName);
        // A null code means the name is too long for the LCD and an empty code means it gave no
        // characters. Either way the loading dialog is closed and the link is ended, because no
        // BLE exchange will follow.
        if (lcdCode == null){
            showWarningDialog(getResources().getString(R.string.lcd_code_exceeded));
            hideLoadingDialog();
            mBinder.bleDisconnect();
        }else if (lcdCode.length != 0 && mRemoteInstanceName.length() != 0) {
            try {
                byte[] helloData = UserProtocolHelper.buildCmdHello(lcdCode);
                StringBuilder s = new StringBuilder();
                Log.d(TAG, "Create remote renaming to : ");
                // Logs each byte as two upper-case hex digits and a space. A byte holding -1
                // prints as "FF ".
                for(byte b : helloData)
                    s.append(String.format("%02X ", b));
                Log.d(TAG,s.toString());
                // Cleared just before sending, so the disconnect handler only sees a reply to this
                // hello.
                mBLEDataSent = mVersionReceived = false;
                mBinder.bleSendData(helloData, false);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            showWarningDialog(getResources().getString(R.string.lcd_code_none));
            hideLoadingDialog();
            mBinder.bleDisconnect();
        }
    }

    @Override
    public void initViews() {
        // The layout holds three sections: scan, remote naming and device configuration. Only the
        // scan section is meant to be visible until something is found.
        setContentView(R.layout.activity_ykunbind);
        setTitle(getResources().getString(R.string.activity_title_add_device));
        mServerSelect = (TextView) findViewById(R.id.text_ServerSelect);

        // 搜索设备布局
        mScanLayout = (LinearLayout) findViewById(R.id.scan_layout);
        mScanStatus = (TextView)findViewById(R.id.scan_status_tv);
        mScanCircle = (ImageView)findViewById(R.id.scan_circle);
        mMatchText = (TextView)findViewById(R.id.match_tv);

        // 匹配遥控器布局
        mReFindLayout = (LinearLayout) findViewById(R.id.reFindLayout);
        mRemoteName = (EditText) findViewById(R.id.remoteName);
        mReFastSetView = (GridView) findViewById(R.id.fast_set_view);
        mReCompleteBtn = (Button) findViewById(R.id.reCompleteBtn);

        // 匹配设备布局
        mDefindLayout = (LinearLayout) findViewById(R.id.deFindLayout);
        networkSpinner=(Spinner)findViewById(R.id.network);
        wlanConfigLayout=(LinearLayout)findViewById(R.id.wlanConfigure);
        passkey = (EditText)findViewById(R.id.passkey);
        mDeviceName=(EditText) findViewById(R.id.deviceName);
        btnProvision=(Button)findViewById(R.id.btnProvision);

        mTitleBar.setOnClickListener(this);
        mMatchText.setOnClickListener(this);
        mReCompleteBtn.setOnClickListener(this);
        btnProvision.setOnClickListener(this);
        mServerSelect.setOnClickListener(this);

        // Quick names for the remote. Tapping a grid cell copies that room name into the name
        // field, and the index from the click maps straight into this array.
        final String[] fastNames = {
                getResources().getString(R.string.living_room),
                getResources().getString(R.string.dining_room),
                getResources().getString(R.string.study_room),
                getResources().getString(R.string.bed_room)
        };
        List<Map<String, String>> fastSetNames = new ArrayList<Map<String, String>>();
        for (String fastName : fastNames) {
            Map<String, String> itemName = new HashMap<String, String>();
            itemName.put("name", fastName);
            fastSetNames.add(itemName);
        }
        mReFastSetView.setAdapter(new SimpleAdapter(this, fastSetNames, R.layout.fast_set_name_item_layout, new String[]{"name"}, new int[]{R.id.fast_name}));
        mReFastSetView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                MobclickAgent.onEvent(YKUnbindActivity.this, "ykevent_setRemoteName");
                mRemoteName.setText(fastNames[i]);
            }
        });
        mReFastSetView.setSelector(new ColorDrawable(Color.TRANSPARENT));

        // In a sub version the chooser is not opened here, so scanning starts only through the
        // relaunch extra or a tap on the match text.
        if(Constants.IS_SUB_VERSION){
            Log.d(TAG,"this is a sub version of UCON");
        }
        else{
            Log.d(TAG,"this is not a sub version of UCON");
            showAddDeviceDialog();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Without BLE support only the warning is shown. The handler, binder, adapters and
        // animation below are then never set up.
        super.onCreate(savedInstanceState);

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            showWarningDialog(getResources().getString(R.string.ble_not_supported));
        } else {
            mRotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_always);
            mRotateAnimation.setInterpolator(new LinearInterpolator());
            mApp =(UCONApplication) getApplication();
            mHandler = new MsgHandler();
            mBinder = mApp.getBLEServiceBinder();
            // Three spinner adapters are created. The WLAN scan shows progress through scanadapter
            // until handleScanResult replaces it with ScanAdapterUiList.
            adapter = new ArrayAdapter<CharSequence>(this,R.layout.item_spinner);
            scanadapter = new ArrayAdapter<CharSequence>(this,R.layout.item_spinner);
            wmdemoadapter = new ArrayAdapter<CharSequence>(this, R.layout.item_spinner);
            isNeedToScanRemote = getIntent().getBooleanExtra("isNeedToScanRemote",false);
            // On the relaunch for the remote step, any chooser that showAddDeviceDialog opened is
            // closed and the remote scan starts directly with scanType UCON_REMOTE.
            if(isNeedToScanRemote) {
                if (mAddDeviceDialog != null) {
                    mAddDeviceDialog.dismiss();
                }
                scanType = Constants.UCON_TYPE.UCON_REMOTE;
                startScanBLERemote();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A WLAN scan whose results never came still has its receiver registered.
        if (receiver != null && scan_result == null) {
            unregisterReceiver(receiver);
        }
    }

    /**
     * If WLAN is off, the dialog either turns it on or closes this screen. If WLAN is on, the
     * current SSID is kept in quoted form for handleScanResult to preselect. The method returns 0
     * in every case.
     */
    protected int startWifi() {
        wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (!wifiMgr.isWifiEnabled()) {
            final WifiDialog dialog = new WifiDialog(YKUnbindActivity.this,R.style.customDialog);
            dialog.setWifiDialogListener(new WifiDialog.WifiDialogListener() {
                @Override
                public void onConfirm() {
                    wifiMgr.setWifiEnabled(true);
                }
                @Override
                public void onCancel() {
                    finish();
                }
            });
            dialog.show();
        } else {
            saveSSID = wifiMgr.getConnectionInfo().getSSID();
            lastSSID = wifiMgr.getConnectionInfo().getSSID();
        }
        return 0;
    }

    /**
     * Reads the stored prov flag and caps the passkey length. It also puts a scanning placeholder
     * into the network spinner until scan results replace it.
     */
    private void findElements(){
        loginPreferences = getSharedPreferences("MarvellPrefs", 0);
        loginPrefsEditor = loginPreferences.edit();
        prov = loginPreferences.getBoolean("prov", false);

        // Set max of 64 characters can be entered
        InputFilter[] LengthFilter = new InputFilter[1];
        // Caps every passkey at 64 characters, the longest WPA key; the WEP and WPA checks in
        // onClick accept up to that.
        LengthFilter[0] = new InputFilter.LengthFilter(64);
        passkey.setFilters(LengthFilter);

        Log.d(TAG,"findElements setting scan");
        scanadapter.add(getResources().getString(R.string.wlan_scanning));
        networkSpinner.setAdapter(scanadapter);
    }

    /**
     * Runs whenever the spinner selection changes. The passkey field is shown for WPA2, WPA and
     * WEP networks and hidden for open ones, using the same capability tests as the provision
     * click.
     */
    protected void selectedNetwork(int pos) {
        try {
            Log.d(TAG,"Postion : " + pos);

            if(scan_result != null) {
                networkSpinner.setSelection(pos);
                String sec = scan_result.get(pos).capabilities;
                if (sec.contains("WPA2")) {
                    passkey.setVisibility(View.VISIBLE);
                } else if (sec.contains("WPA")) {
                    passkey.setVisibility(View.VISIBLE);
                } else if (sec.contains("WEP")) {
                    passkey.setVisibility(View.VISIBLE);
                } else {
                    passkey.setVisibility(View.GONE);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A new chooser is created only when none exists or the last one is closed, so repeated taps
     * do not stack dialogs.
     */
    private void showAddDeviceDialog() {
        if(mAddDeviceDialog == null || !mAddDeviceDialog.isShowing()) {
            mAddDeviceDialog = new AddDeviceDialog(YKUnbindActivity.this, R.style.customDialog);
            mAddDeviceDialog.setAddDeviceDialogBtnClickListener(this);
            mAddDeviceDialog.show();
        }
    }

    private void hideLoadingDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }


    @Override
    public void onClick(View view) {

        // Dispatches by view id: the match text reopens the chooser, the two form buttons start
        // the BLE connect, the title bar closes the screen, and the server text opens server
        // selection.
        if(view.getId() == R.id.match_tv){
            if (!isOnScaning) {
                showAddDeviceDialog();
            }
        }else if(view.getId() == R.id.reCompleteBtn){
            mRemoteInstanceName = mRemoteName.getText().toString();
            if(mRemoteInstanceName != null && !mRemoteInstanceName.isEmpty() && !mRemoteInstanceName.equals("")) {
                try {
                    // Reply fields are cleared before connecting. The connect result comes back as
                    // CMD_BLE_CONNECTED, which calls sendHello, or as CMD_DATA_SEND_FAILED.
                    mBLEDataSent = mVersionReceived = false;
                    mVersion = null;
                    mPDSN = null;
                    showLoadingDialog(getString(R.string.configuring_ucon));
                    if(mBLEDevice != null){
                        mBinder.bleConnect(mBLEDevice);
                    }else{
                        changeLoadingDialog(getResources().getString(R.string.remote_instance_name_tip), true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else{
                showWarningDialog(getResources().getString(R.string.remote_instance_name_tip));
            }
        }else if(view.getId() == R.id.btnProvision){
            //1.校验选中的apn
            //2.校验输入的密码是否合法
            //3.保存
            //4.发送信息
            MobclickAgent.onEvent(this, "ykevent_setKitsName");
            // Both early returns are silent: no network list yet, or an empty device name.
            if (scan_result == null) return;
            saveDeviceName=mDeviceName.getText().toString();
            if(saveDeviceName==null || saveDeviceName.equals("")) return;
            // 选择wlan ap
            int pos = networkSpinner.getFirstVisiblePosition();
            selectedPos = pos;
            saveSSID = scan_result.get(pos).SSID;
            String sec = scan_result.get(pos).capabilities;
            Log.d(TAG, "SSID:" + saveSSID + ",security:" + securityType);
            // WPA2 is tested before WPA because a WPA2 capability string also contains "WPA". For
            // example, "[WPA-PSK-TKIP][WPA2-PSK-CCMP][ESS]" gives 0x4.
            if (sec.contains("WPA2")) {
                securityType = 0x4;
            } else if(sec.contains("WPA")) {
                securityType = 0x3;
            } else  if (sec.contains("WEP")) {
                securityType = 0x1;
            } else {
                securityType = 0x0;
            }
            // 填写密码
            String passKeyText = passkey.getText().toString();
            // Any secured network needs a non-empty key without Chinese characters before the
            // format checks below.
            if (securityType != 0) {
                if (passKeyText.equalsIgnoreCase("") || StringUtils.containChineseChar(passKeyText)) {
                    showWarningDialog(getResources().getString(R.string.invalid_wlan_ap_passkey));
                    return ;
                }
            }
            if(securityType == 1) { //WEP
                // A WEP key is accepted in four forms: 5 letters or digits, any 13 characters, 10
                // hex digits, or any 26 characters. For example, "abc12" passes, while the
                // 8-character "12345678" is rejected.
                if ((!passkey.getText().toString().matches(ASCII_PATERN)
                        || passkey.getText().toString().length() != 5)
                        && (passkey.getText().toString().length() != 13)
                        && (!passkey.getText().toString().matches(PASSWORD_PATTERN)
                        || passkey.getText().toString().length() != 10)
                        && (passkey.getText().toString().length() != 26)) {
                    Log.d(TAG, "Invalid WEP Key");
                    showWarningDialog(getResources().getString(R.string.wlan_ap_passkey_format_error));
                    return;
                }
            }else if(securityType == 3){
                // WPA and WPA2 keys need at least 8 characters. The 64-character input filter on
                // passkey caps the upper end.
                if (passkey.getText().toString().length() < 8) {
                    Log.d(TAG, "Invalid WAP Key");
                    showWarningDialog(getResources().getString(R.string.wlan_passkey_length_above_eight));
                    return;
                }
            }else if(securityType == 4){
                if (passkey.getText().toString().length() < 8) {
                    showWarningDialog(getResources().getString(R.string.wlan_passkey_length_above_eight));
                    return;
                }
            }

            /*start to send the wlan information .*/
            savePasswd = passkey.getText().toString();
            try {
                mBLEDataSent = mPDSNReceived = false;
                showLoadingDialog(getString(R.string.configuring_ucon));
                if (mBLEDevice != null) {
                    mBinder.bleConnect(mBLEDevice);
                } else {
                // 此处要改为配置设备
                    showWarningDialog(getResources().getString(R.string.searching_remote_failure_tip));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }else if (view.getId() == R.id.title_left_layout) {
            finish();
        }else if(view.getId() == R.id.text_ServerSelect) {
            selectServer();
        }
    }

    @Override
    public void onAddDeviceDialogBtnClick(int type) {
        // UCON_REMOTE is the remote flow. Any other value is the device flow, which scans WLAN and
        // BLE devices at the same time.
        scanType = type;
        // The animation and the isOnScaning flag are set the same way for both flows, before
        // either scan begins.
        mScanCircle.startAnimation(mRotateAnimation);
        mScanStatus.setText(getResources().getString(R.string.in_matching));
        if(type == Constants.UCON_TYPE.UCON_REMOTE) {
            startScanBLERemote();
        } else {
            // startWifi must run before startScanWLAN, because it assigns wifiMgr, which
            // startScanWLAN uses to start the scan. The scan starts even while the enable-WLAN
            // dialog is still open.
            findElements();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
            mainWifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            progDailog = new Dialog(this);
            progDailog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mConfigProcessed = false;
            startWifi();
            scanadapter.add("...");
            networkSpinner.setAdapter(scanadapter);
            // 搜索附近wlan，并显示
            startScanWLAN();
            // 同时搜索ucon device
            startScanBLEDevice();
        }
        isOnScaning = true;
    }

    /**
     * Clears scan_result so the receiver treats the next scan broadcast as the first one. The
     * receiver is registered before the scan starts so that the results broadcast cannot be
     * missed.
     */
    protected void startScanWLAN() {
        scan_result = null;
        Log.d(TAG, "Start scanning near WLAN hotspot...");
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                WifiManager w = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
                // Only the first broadcast is used. The receiver unregisters itself there, and the
                // catch keeps a second unregister from crashing.
                if(scan_result == null) {
                    List<ScanResult> configs = w.getScanResults();
                    try {
                        unregisterReceiver(receiver);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Log.d(TAG, "Scan Result Size of Scan result : " + configs.size());
                    // Keeps the first entry of each SSID and removes later ones. j is stepped back
                    // because removal shifts the next entry into slot j. For example, SSIDs [A, B,
                    // A, A] become [A, B].
                    for (int i = 0; i < configs.size(); ++i) {
                        for (int j = i+1; j < configs.size(); ++j) {
                            if (configs.get(i).SSID.equals(configs.get(j).SSID)) {
                                configs.remove(j);
                                --j;
                            }
                        }
                    }
                    Log.d(TAG, "Scan Result Size of Scan result without repeat: " + configs.size());
                    scan_result = configs;
                    handleScanResult(configs);
                }
            }
        };
        registerReceiver(receiver, filter);
        wifiMgr.startScan();
    }

    /**
     * Swaps in the scan adapter and its selection listener. It then selects entry 0 and moves the
     * selection to the network the phone is connected to, if that network is in the list.
     */
    public void handleScanResult(List<ScanResult> configs) {
        scanEntries = new ScanAdapterUiList(YKUnbindActivity.this,configs);
        networkSpinner.setOnItemSelectedListener(new CustomOnItemSelectedListener());
        networkSpinner.setAdapter(scanEntries);
        if(!scanEntries.isEmpty()) {
            networkSpinner.setSelection(0);
        }
        // 获取连接的wlan ssid是否在列表中
        for (int i = 0;i< configs.size();i++) {
            // saveSSID is quoted as WifiInfo gives it, the scanned SSID is not. If nothing
            // matches, the spinner stays on entry 0, or on nothing when the list is empty.
            if(("\"" + configs.get(i).SSID + "\"").equals(saveSSID)){
                Log.d(TAG,"Selecting " + i);
                networkSpinner.setSelection(i);
                break;
            }

        }
        Log.d(TAG,"Handle Res" + scanEntries.toString());
    }

    /**
     * Routes each spinner selection to selectedNetwork, which shows or hides the passkey field for
     * that network.
     */
    public class CustomOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                   long id) {
            selectedNetwork(pos);
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {

        }

    }

    /**
     * Shows one spinner row per scan entry: the SSID, its protection text and a secure or normal
     * signal icon. The icon is chosen with the same WPA2, WPA and WEP order used elsewhere in this
     * class.
     */
    class ScanAdapterUiList extends BaseAdapter {

        public static final String TAG = "[SampleAdapter]";
        List<ScanResult> scanList;
        Context mCtx;

        public ScanAdapterUiList(Context context, List<ScanResult> list) {
            this.scanList = list;
            this.mCtx = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Reuses the row view the list passes back and inflates a new one only when there is
            // none.
            if(convertView==null){
                convertView = LayoutInflater.from(mCtx).inflate(R.layout.item_wlan_ap,null);
            }

            ImageView icon = (ImageView)convertView.findViewById(R.id.iv_signal_icon);
            TextView titleText = (TextView)convertView.findViewById(R.id.tv_titleText);
            TextView securityText = (TextView)convertView.findViewById(R.id.tv_securityText);


            titleText.setText(scanList.get(position).SSID);
            Resources res = getResources();
            String protectedVia;
            if (scanList.get(position).capabilities.contains("WPA2")) {
                protectedVia = String.format(res.getString(R.string.protected_via),"WPA2");
                icon.setImageDrawable(getResources().getDrawable(R.drawable.signal_secure));
            }else if(scanList.get(position).capabilities.contains("WPA")){
                protectedVia = String.format(res.getString(R.string.protected_via),"WPA");
                icon.setImageDrawable(getResources().getDrawable(R.drawable.signal_secure));
            }else if(scanList.get(position).capabilities.contains("WEP")){
                protectedVia = String.format(res.getString(R.string.protected_via),"WEP");
                icon.setImageDrawable(getResources().getDrawable(R.drawable.signal_secure));
            }else{
                protectedVia = res.getString(R.string.no_protection);
                icon.setImageDrawable(getResources().getDrawable(R.drawable.signal_normal));
            }
            securityText.setText(protectedVia);
            return convertView;
        }

        @Override
        public int getCount() {
            return scanList.size();
        }

        @Override
        public Object getItem(int position) {
            return scanList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row returns id 0. The spinner listener works by position, not by id.
            return 0;
        }
    }

    /**
     * Hides the configuration form until CMD_DEVICE_FOUND shows it. If Bluetooth is off, it asks
     * the system to turn it on, and onActivityResult restarts the scan.
     */
    private void startScanBLEDevice() {
        Log.d(TAG,"start scanning BLE device");
        // 隐藏扫描连接及进度条
        mDefindLayout.setVisibility(View.GONE);
        wlanConfigLayout.setVisibility(View.GONE);
        if (BLEManager.getInstance(this).isEnable()){
            mBinder.scanBLEDevice(true, Constants.UCON_TYPE.UCON_CENTER);
        }else {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, BLEManager.REQUEST_ENABLE_BT);
        }
    }

    // 开始蓝牙扫描遥控器
    private void startScanBLERemote() {
        // 隐藏保存远程遥控器
        mReFindLayout.setVisibility(View.GONE);
        if (BLEManager.getInstance(this).isEnable()){
            mBinder.scanBLEDevice(true, Constants.UCON_TYPE.UCON_REMOTE);
        }else {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, BLEManager.REQUEST_ENABLE_BT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult:" + requestCode + "," + resultCode);
        // Only a granted Bluetooth enable request restarts the scan, and the scan type comes from
        // scanType. A refusal leaves the screen without a scan.
        if (requestCode == BLEManager.REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            if (BLEManager.getInstance(this).isEnable()){
                if (scanType == Constants.UCON_TYPE.UCON_REMOTE) {
                    mBinder.scanBLEDevice(true, Constants.UCON_TYPE.UCON_REMOTE);
                } else if (Constants.UCON_TYPE.UCON_CENTER == scanType) {
                    mBinder.scanBLEDevice(true, Constants.UCON_TYPE.UCON_CENTER);
                }
            }
        }
    }

    /**
     * Records the device for the later connect, and in the remote flow also its type. Detection
     * and the callbacks below only post codes, so all view changes happen in MsgHandler on the
     * main thread that built it in onCreate.
     */
    @Override
    public void onBLEDeviceDetected(BluetoothDevice device, int remoteType){
        mBLEDevice = device;
        if(scanType == Constants.UCON_TYPE.UCON_REMOTE) {
            mRemoteInstanceType = remoteType;
            mHandler.postMessage(CMD_REMOTE_FOUND);
        } else {
            mHandler.postMessage(CMD_DEVICE_FOUND);
        }
    }

    @Override
    public void onBLEDeviceNotFound() {
        mHandler.postMessage(CMD_BLE_DEVICE_NOT_FOUND);
    }

    @Override
    public void onBLEConnected() {
        mHandler.postMessage(CMD_BLE_CONNECTED);
    }

    /**
     * A failed connection posts the same code as a failed send, so both clear the flow's flags and
     * drop the link the same way.
     */
    @Override
    public void onBLEConnectionFailed() {
        mHandler.postMessage(CMD_DATA_SEND_FAILED);
    }

    @Override
    public void onBLEDisconnected() {
        mHandler.postMessage(CMD_STATUS_DISCONNECTED);
    }

    @Override
    public void onBLESendDataSucceeded() {
        mHandler.postMessage(CMD_DATA_SEND_SUCCESSFULLY);
    }

    @Override
    public void onBLESendDataFailed() {
        Log.d(TAG, "failed to send hello");
        mHandler.postMessage(CMD_DATA_SEND_FAILED);
    }

    @Override
    public void onScanCompleted(BluetoothDevice device) {
        super.onScanCompleted(device);
    }

    @Override
    public void onScanAllCompleted() {
        super.onScanAllCompleted();
    }

    /**
     * In the remote flow, data type 0 is the hello reply: a leading V marks a version, and a
     * leading S, P, T or C marks a PDSN. Any reply with type 0 posts CMD_REMOTE_INFO_RECEIVED. In
     * the device flow, data type 64 carries either a progress digit or the PDSN. Any other type in
     * either flow posts the flow's error code.
     */
    @Override
    public void onUserDataReceived(int dataType, String data) {
        if(scanType == Constants.UCON_TYPE.UCON_REMOTE) {
            // hello feedback from the remote
            if(dataType == 0) {
                Log.d(TAG,"data in hello received : " + data);
                if(data != null) {
                    if (data.startsWith("V")) {
                        mVersion = data;
                    } else if (data.startsWith("S") || data.startsWith("P") || data.startsWith("T") || data.startsWith("C")) {
                        mPDSN = data;
                    }
                } else {
                    Log.e(TAG, "feed back fault !");
                }
                mHandler.postMessage(CMD_REMOTE_INFO_RECEIVED);
            } else {
                Log.e(TAG, "unexpected user data received : " + dataType);
                mHandler.postMessage(CMD_REMOTE_INFO_RECEIVE_ERROR);
            }
        } else if (Constants.UCON_TYPE.UCON_CENTER == scanType) {
            // configure response from the device
            if(dataType == 64) {
                Log.d(TAG,"device response received : " + data);
                // Empty data becomes a space, which matches no case, so nothing is posted. The
                // digits 6 to 9 and other letters are dropped the same way, which keeps progress
                // within errorIndication.
                char result = TextUtils.isEmpty(data) ? ' ' : data.charAt(0);
                switch(result) {
                    case '0':
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                        progress = result - '0';
                        mHandler.postMessage(CMD_CONFIG_PROGRESS);
                        break;
                    case 'S':
                    case 'P':
                    case 'T':
                    case 'C':
                        devicePDSN = data;
                        mHandler.postMessage(CMD_PDSN_RECEIVED);
                        break;
                }
            } else {
                Log.e(TAG, "unexpected user data received : " + dataType);
                mHandler.postMessage(CMD_PDSN_RECEIVED_ERROR);
            }
        }
    }

    /**
     * Holds the whole state machine for both flows. Each case reads the shared flags and fields
     * set by the helpers and callbacks above, and several cases post further codes to this same
     * handler.
     */
    @SuppressLint("HandlerLeak")
    private class MsgHandler extends Handler  {
        @Override
        public void handleMessage(android.os.Message msg ) {

            // The code comes from the Bundle that postMessage and delayPostMessage attach, not
            // from Message.what.
            int cmd = msg.getData().getInt(KEY_CMD);
            Log.d(TAG, "handle message " + Integer.toString(cmd));

            switch(cmd) {
                case CMD_REMOTE_FOUND:
                    goRenameRemote();
                    break;
                case CMD_DEVICE_FOUND:
                    goConfigDevice();
                    break;
                // The same connect event starts the hello for a remote and the WLAN command for a
                // device.
                case CMD_BLE_CONNECTED:
                    if (scanType == Constants.UCON_TYPE.UCON_REMOTE) {
                        sendHello();
                    } else {
                        sendConfigInfo(selectedPos);
                    }
                    break;
                case CMD_DATA_SEND_SUCCESSFULLY:
                    Log.d(TAG, BLEManager.getInstance(YKUnbindActivity.this).getDevice().getAddress());
                    mBLEDataSent = true;
                    break;
                // Clears the flow's reply flag before disconnecting. With mVersionReceived false,
                // a later CMD_STATUS_DISCONNECTED in the remote flow reports failure instead of
                // creating the remote.
                case CMD_DATA_SEND_FAILED:
                    mBLEDataSent = false;
                    if(scanType == Constants.UCON_TYPE.UCON_REMOTE) {
                        mVersionReceived = false;
                    } else {
                        mPDSNReceived = false;
                    }
                    if (mBinder != null){
                        mBinder.bleDisconnect();
                    }
                    break;
                case CMD_CREATE_REMOTE_FAILED:
                    changeLoadingDialog(getResources().getString(R.string.create_remote_instance_failed), true);
                    break;
                // The remote is saved on the server, so the app is marked as having a configured
                // remote and the screen closes.
                case CMD_CREATE_REMOTE_SUCCESSFULLY:
                    hideLoadingDialog();
                    mApp.setRemoteConfigured(true);
                    finish();
                    break;
                case CMD_STATUS_DISCONNECTED:
                    if (scanType == Constants.UCON_TYPE.UCON_REMOTE) {
                        processBLERomoteDisconnect();
                    }else {
                        processBLEDeviceDisconnect();
                    }
                    break;
                // The reply has already been stored in mVersion or mPDSN, so the link is dropped
                // here. The remote instance is created when the disconnect is handled.
                case CMD_REMOTE_INFO_RECEIVED:
                    mVersionReceived = true;
                    if (mBinder != null){
                        mBinder.bleDisconnect();
                    }
                    break;
                case CMD_REMOTE_INFO_RECEIVE_ERROR:
                    mVersionReceived = false;
                    if (mBinder != null){
                        mBinder.bleDisconnect();
                    }
                    break;
                case CMD_BLE_DEVICE_NOT_FOUND:
                    goRescan();
                    break;
                // Stops polling before the save and the rename. The rename answer then leads on to
                // the version check.
                case CMD_CREATE_DEVICE_SUCCESSFULLY:
                    mContinueQuering = false;
                    /* device registered, save it and give it the user's name. */
                    saveDevice();
                    renameDevice();
                    break;
                case CMD_PDSN_RECEIVED:
                    mPDSNReceived = true;
                    processPDSNReceived();
                    break;
                // Gives up when 25 retries have already been made or polling was stopped.
                // Otherwise it counts the retry and queries again 2000 ms later. For example, at
                // count 24 one more retry is scheduled, and the next failure at count 25 cancels.
                case CMD_CREATE_DEVICE_FAILED:
                    PersistenceLog.d(TAG,"UCON device not queried " + mDevicePollTimes + ", " + mContinueQuering);
                    if (mDevicePollTimes >= MAX_DEVICE_POLL_TIME || !mContinueQuering) {
			            /* device query timeout, cancel the configuration. */
                        hideLoadingDialog();
                        Log.d(TAG,"Device quest failed, continue scanning remote..." );
                        mHandler.postMessage(CMD_DEVICE_CONFIG_CANCELED);
                        mDevicePollTimes = 0;
                    } else {
			            /* query again after a while. */
                        mDevicePollTimes++;
                        mHandler.delayPostMessage(CMD_SYNC_DEVICE, 2000);
                    }
                    break;
                // Digits 0 and 2 only change the dialog text. Digits 1, 3 and 5 clear
                // mPDSNReceived, drop the link and stop the spinner. Digit 4 sets mPDSNReceived
                // and drops the link while the spinner keeps turning. The dialog text is taken
                // from errorIndication in every case.
                case CMD_CONFIG_PROGRESS:
                    boolean hideProgress = false;
                    if (progress == PROGRESS_AP_FOUND || progress == PROGRESS_WLAN_CONNECTED) {
                    } else if (progress == PROGRESS_AP_NOT_FOUND || progress == PROGRESS_WLAN_CONNECT_FAILED || progress == PROGRESS_REGISTER_FAILED) {
                        mPDSNReceived = false;
                        if (mBinder != null) {
                            mBinder.bleDisconnect();
                        }
                    } else if (progress == PROGRESS_REGISTERED) {
                        mPDSNReceived = true;
                        if (mBinder != null) {
                            mBinder.bleDisconnect();
                        }
                    }
                    if (progress == PROGRESS_AP_NOT_FOUND || progress == PROGRESS_WLAN_CONNECT_FAILED || progress == PROGRESS_REGISTER_FAILED) {
                        hideProgress = true;
                    }
                    changeLoadingDialog(getResources().getString(errorIndication[progress]), hideProgress);
                    break;
                case CMD_PDSN_RECEIVED_ERROR:
                    mPDSNReceived = false;
                    if (mBinder != null) {
                        mBinder.bleDisconnect();
                    }
                    break;
                // Each delayed retry from the failure case lands here and sends the next
                // registration query.
                case CMD_SYNC_DEVICE:
                    queryDeviceRegistration();
                    break;
                case CMD_RENAME_DEVICE_SUCCESSFULLY:
                    getLatestDeviceVersion();
                    break;
                // A failed rename is shown as a toast only; the flow still goes on to the version
                // check.
                case CMD_RENAME_DEVICE_FAILED:
                    PersistenceLog.d(TAG, "rename device failed, show indication to user");
                    WarnUtils.getInstance().showToastMSG(YKUnbindActivity.this, R.string.create_remote_instance_failed);
                    mDevicePollTimes = 0;
                    getLatestDeviceVersion();
                    break;
                // Marks no configured device in the app, so a remote created later gets style 0.
                // The screen stays open.
                case CMD_DEVICE_CONFIG_CANCELED:
                    PersistenceLog.d(TAG, "configuration canceled");
                    hideLoadingDialog();
                    Log.d(TAG,"canceled configuring device, continue processing with remote" );
                    mApp.setDeviceConfigured(false);
                    mDevicePollTimes = 0;
                    break;
                // Marks the device as configured and opens a new instance of this screen that goes
                // straight to the remote scan, then closes this one. mConfigProcessed keeps a
                // second post of this code from starting another instance.
                case CMD_LATEST_VERSION_GET:
                    mApp.setDeviceConfigured(true);
                    mDevicePollTimes = 0;
                    if (!mConfigProcessed) {
                        Intent startConfigureRemoteIntent = new Intent().setClass(YKUnbindActivity.this, YKUnbindActivity.class);
                        startConfigureRemoteIntent.putExtra("isNeedToScanRemote", true);
                        YKUnbindActivity.this.startActivity(startConfigureRemoteIntent);
                        finish();
                        mConfigProcessed = true;
                    }
                    break;
            }

        }

        /**
         * Posts at once to this handler's queue. delayPostMessage below differs only in the delay
         * in milliseconds.
         */
        public void postMessage(Integer cmd) {
            android.os.Message msg = obtainMessage();
            Bundle b = new Bundle();
            b.putInt(KEY_CMD, cmd);
            msg.setData(b);
            sendMessage(msg);
        }

        public void delayPostMessage(Integer cmd, Integer delayInterval) {
            android.os.Message msg = obtainMessage();
            Bundle b = new Bundle();
            b.putInt(KEY_CMD, cmd);
            msg.setData(b);
            sendMessageDelayed(msg, delayInterval);
        }
    }

    /**
     * Each call builds a new dialog with an OK button. The dialog cannot be dismissed with back,
     * and its confirm listener takes no action.
     */
    public void showWarningDialog(String titleText) {
        mWarningDialog = new WarningDialog(YKUnbindActivity.this, R.style.customDialog);
        mWarningDialog.setCancelable(false);
        mWarningDialog.setWarning(titleText);
        mWarningDialog.setButtonText(getResources().getString(R.string.generic_ok));
        mWarningDialog.setWarningDialogListener(new WarningDialog.WarningDialogListener() {
            @Override
            public void onConfirm() {

            }
        });
        mWarningDialog.show();
    }

    private WarningDialog mWarningDialog, mVersionIndication;
    /**
     * Like showWarningDialog, except that confirming posts CMD_LATEST_VERSION_GET. The relaunch
     * for the remote step therefore waits until the user has read the update notice.
     */
    public void showVersionIndication(String titleText) {
        mVersionIndication = new WarningDialog(YKUnbindActivity.this, R.style.customDialog);
        mVersionIndication.setCancelable(false);
        mVersionIndication.setWarning(titleText);
        mVersionIndication.setButtonText(getResources().getString(R.string.generic_ok));
        mVersionIndication.setWarningDialogListener(new WarningDialog.WarningDialogListener() {
            @Override
            public void onConfirm() {
                mHandler.postMessage(CMD_LATEST_VERSION_GET);
            }
        });
        mVersionIndication.show();
    }

    /**
     * Builds a new loading dialog each time. Cancelling it drops the BLE link, and a later
     * changeLoadingDialog call updates whichever dialog was created last.
     */
    private void showLoadingDialog(String titleText) {
        mLoadingDialog = new LoadingDialog(YKUnbindActivity.this, R.style.customDialog);
        mLoadingDialog.setCancelable(true);
        mLoadingDialog.setTitle(titleText);
        mLoadingDialog.setLoadingDialogListener(new LoadingDialog.LoadingDialogListener() {
            @Override
            public void onCancel() {
                if (mBinder != null){
                    mBinder.bleDisconnect();
                }
                // Cancelling always drops the BLE link. It closes the screen only when the dialog
                // shows the PROGRESS_REGISTERED message.
                if (mLoadingDialog.getLoadingTitle().equals(getResources().getString(errorIndication[PROGRESS_REGISTERED]))) {
                    finish();
                }
            }
        });
        mLoadingDialog.show();
    }

    /**
     * Does nothing unless the loading dialog is showing. It always replaces the title and shows an
     * OK button; the spinner stops only when hideProgress is true. For example, progress 3 shows
     * device_states_3 with the spinner hidden.
     */
    public void changeLoadingDialog(String indText, boolean hideProgress) {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()){
            if(hideProgress) {
                mLoadingDialog.showProgress(false);
            }
            mLoadingDialog.changeTitle(indText);
            mLoadingDialog.showButton(true, getString(R.string.generic_ok));
        }
    }

    public void selectServer() {
        showServerSelectDialog("");
    }

    /**
     * The dialog is built once and reused. The listener is set again on each call, and both
     * choices record the pick in mServerType and ask for a restart.
     */
    private void showServerSelectDialog(String titleText) {
        if(null == mServerSelectDialog) {
            mServerSelectDialog = new ServerSelectDialog(YKUnbindActivity.this, R.style.customDialog);
        }
        mServerSelectDialog.setCancelable(true);
        mServerSelectDialog.setServerSelectDialogListener(new ServerSelectDialog.ServerSelectDialogListener() {
            @Override
            public void onSetServerMainland() {
                Log.d(TAG, "server mainland is selected");
                mServerType = Constants.SERVER_TYPE_MAINLAND;
                showRestartWarningDialog("");
            }

            @Override
            public void onSetServerInternational() {
                Log.d(TAG, "server international is selected");
                mServerType = Constants.SERVER_TYPE_INTERNATIONAL;
                showRestartWarningDialog("");
            }
        });
        mServerSelectDialog.show();
    }

    /**
     * The dismiss listener sets mServerType back to the app's stored server whenever they differ,
     * so a pick that was not confirmed is dropped. Confirming saves the pick first and then
     * restarts.
     */
    private void showRestartWarningDialog(String titleText) {
        if(null == mRestartWarningDialog) {
            mRestartWarningDialog = new RestartWarningDialog(YKUnbindActivity.this, R.style.customDialog);
            mRestartWarningDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if(mServerType != mApp.getDefaultServer()) {
                        mServerType = mApp.getDefaultServer();
                    }
                }
            });
        }
        mRestartWarningDialog.setCancelable(true);
        mRestartWarningDialog.setRestartWarningDialogListener(new RestartWarningDialog.RestartWarningDialogListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm() {
                mApp.setDefaultServer(mServerType);
                restartApplication();
            }
        });
        mRestartWarningDialog.show();
    }

    /**
     * Cancels any toast so it does not outlive the process, then ends the process. The app
     * restarts with the newly stored server.
     */
    private void restartApplication() {
        WarnUtils.getInstance().CancelToast();
        //关闭整个应用进程
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }

    /**
     * Only the instance-created answer is used: a non-null instance posts success, and null posts
     * failure.
     */
    private RemoteRequest.RemoteRequestCallback mCallback = new RemoteRequest.RemoteRequestCallback() {
        @Override
        public void onRemoteCreated(Remote remote) {
        }

        @Override
        public void onRemoteUpdated(boolean isSucceed) {
        }

        @Override
        public void onRemoteDeleted(boolean result) {
        }

        @Override
        public void onUserRemoteObtained(List<RemoteIndex> list) {
        }

        @Override
        public void onRemoteInstanceReset(boolean result) {
        }

        @Override
        public void onRemoteInstanceRename(boolean result) {
        }

        @Override
        public void onRemoteObtained(List<Remote> remotes) {
        }

        @Override
        public void onRemoteInstanceCreated(UCON ucon) {
            if (ucon != null) {
                mHandler.postMessage(CMD_CREATE_REMOTE_SUCCESSFULLY);
            }else{
                mHandler.postMessage(CMD_CREATE_REMOTE_FAILED);
            }
        }
        @Override
        public void onRemoteInstanceObtained(List<UCON> instances) {
        }

        @Override
        public void onRemoteIndexObtained(List<RemoteIndex> indexes) {
        }

        @Override
        public void onUserRemoteCount(int result) {
        }
    };

    /**
     * The PDSN lookup drives the registration poll, and the update answer drives the rename
     * outcome. The list and count answers are not used here.
     */
    private DeviceRequest.DeviceRequestCallback mDeviceRequestCallback = new DeviceRequest.DeviceRequestCallback(){
        @Override
        public void onGetDeviceByPDSN(DeviceInstance instance) {
            if(instance != null) {
                Log.d(TAG, "device created successfully");
                mDeviceInstance = instance;
                mHandler.postMessage(CMD_CREATE_DEVICE_SUCCESSFULLY);
            } else {
                Log.d(TAG, "device not queried");
                mHandler.postMessage(CMD_CREATE_DEVICE_FAILED);
            }
        }

        @Override
        public void onListDeviceInstances(List<DeviceInstance> deviceInstances) {

        }

        @Override
        public void onCountDeviceInstance(int deviceCount) {

        }

        @Override
        public void onUpdateDeviceInstance(DeviceInstance updatedDeviceInstance) {
            if(updatedDeviceInstance != null) {
                Log.d(TAG, "device instance renamed successfully");
                mHandler.postMessage(CMD_RENAME_DEVICE_SUCCESSFULLY);
            } else {
                Log.d(TAG, "device instance renamed failed");
                mHandler.postMessage(CMD_RENAME_DEVICE_FAILED);
            }
        }
    };

    /**
     * The device's version is compared with devWlanVer and its com version with devBleVer. Only
     * when both are at least the latest is the device up to date, and the relaunch then follows at
     * once.
     */
    private VersionRequest.VersionRequestCallback mVersionRequestCallback = new VersionRequest.VersionRequestCallback() {
        @Override
        public void onVersionGet(Version version) {
            Log.d(TAG, "onLatest version get : " + version.devWlanVer + ", " + version.devBleVer);
            // mDeviceInstance is set by onGetDeviceByPDSN. The version request is only made after
            // that registration succeeds.
            // A missing version counts as V0.0.0, as saveDevice keeps it.
            String currentVersion = mDeviceInstance.getVersion() == null ? "V0.0.0" : mDeviceInstance.getVersion();
            String currentComVersion = mDeviceInstance.getComVersion() == null ? "V0.0.0" : mDeviceInstance.getComVersion();
            Log.d(TAG, "current device version = " + currentVersion + ", current com version = " + currentComVersion);
            // Versions are compared as plain strings, character by character. For example,
            // "V1.5.9" is lower than "V1.6.1" because '5' < '6'.
            if (currentVersion.compareTo(version.devWlanVer) >= 0 && currentComVersion.compareTo(version.devBleVer) >= 0) {
                Log.d(TAG, "device is up-to-date");
                hideLoadingDialog();
                mHandler.postMessage(CMD_LATEST_VERSION_GET);
            } else {
                Log.d(TAG, "device could be updated");
                // An outdated device gets a notice chosen by its version: at least V1.3.0 and
                // below V1.5.2 gives the 12-hour notice, and V1.5.2 or above gives the 5-minute
                // notice. For example, V1.4.0 against a latest of V1.6.1 shows the 12-hour notice.
                if (currentVersion.compareTo("V1.3.0") >= 0 && currentVersion.compareTo("V1.5.2") < 0) {
                    Log.d(TAG, "update would be executed in 12 hours");
                    hideLoadingDialog();
                    showVersionIndication(getResources().getString(R.string.device_update_in_12h));
                } else if(currentVersion.compareTo("V1.5.2") >= 0 && currentVersion.compareTo("V1.6.1") < 0) {
                    Log.d(TAG, "update would be executed in 5 minutes");
                    hideLoadingDialog();
                    showVersionIndication(getResources().getString(R.string.device_update_in_5min));
                } else if(currentVersion.compareTo("V1.6.1") >= 0) {
                    Log.d(TAG, "update would be executed in a short while");
                    hideLoadingDialog();
                    showVersionIndication(getResources().getString(R.string.device_update_in_5min));
                }
            }
        }
    };

    /* start config wlan. */
    private ArrayList<Integer> channelsFrequency = new ArrayList<Integer>(Arrays.asList(0, 2412, 2417, 2422, 2427, 2432, 2437, 2442, 2447, 2452, 2457, 2462, 2467, 2472, 2484));
    /**
     * Index i of channelsFrequency is the 2.4 GHz channel i, and index 0 holds 0 as a filler. For
     * example, channel 1 gives 2412 and channel 14 gives 2484. An index outside 0 to 14 throws
     * IndexOutOfBoundsException.
     */
    public Integer getFrequencyFromChannel(int channel) {
        return channelsFrequency.get(channel);
    }

    /**
     * The reverse lookup returns the list index. For example, 2412 gives 1 and 2484 gives 14,
     * while a frequency not in the list gives -1.
     */
    public int getChannelFromFrequency(int frequency) {
        return channelsFrequency.indexOf(frequency);
    }

}
