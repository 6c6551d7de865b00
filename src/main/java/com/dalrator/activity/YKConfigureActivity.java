package com.dalrator.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;

import com.dalrator.R;
import com.dalrator.UCONApplication;
import com.dalrator.activity.extendable.BaseActivity;
import com.dalrator.activity.fragment.BaseFragment;
import com.dalrator.activity.fragment.YKConfigBrandFragment;
import com.dalrator.activity.fragment.YKConfigCategoryFragment;
import com.dalrator.activity.fragment.YKConfigCityFragment;
import com.dalrator.activity.fragment.YKConfigRemoteFragment;
import com.dalrator.activity.views.TitleBar;
import com.dalrator.activity.views.YKManualDialog;
import com.dalrator.bean.UCON;
import com.dalrator.ble.implementable.IBLEServiceBinder;
import com.dalrator.utils.Constants;

/**
 * Configures an IR remote into a UCON: the category step, then the brand step (or for set-top
 * boxes, category 3, the city step), then YKConfigRemoteFragment, which tries the IR codes on the
 * UCON and saves the chosen one. While in front it is the app's BLE message receiver and hands the
 * BLE events to the remote step on the main thread.
 */
public class YKConfigureActivity extends BaseActivity {
    private static final String TAG = YKConfigureActivity.class.getSimpleName();

    /** The UCON to configure (a UCON bean: id, name, macAddress, version, remotePdsn). */
    public static final String EXTRA_UCON = "UCON";
    /** REMOTE_OPERATION.CREATE makes a remote, RECONFIG updates the one with EXTRA_REMOTE_ID. */
    public static final String EXTRA_CONFIG_TYPE = "CONFIG_TYPE";
    public static final String EXTRA_REMOTE_ID = "REMOTE_ID";
    /** The remote's slot in the UCON. */
    public static final String EXTRA_REMOTE_NUMBER = "REMOTE_NUMBER";

    private static final int CMD_BLE_CONNECTED = 1;
    private static final int CMD_DATA_SEND_SUCCESSFULLY = 2;
    private static final int CMD_DATA_SEND_FAILED = 3;
    private static final int CMD_STATUS_DISCONNECTED = 4;
    public static final int CMD_REMOTE_CREATED = 5;
    public static final int CMD_REMOTE_CREATE_FAILED = 6;
    public static final int CMD_CONFIGURE_FINISHED = 8;

    public TitleBar titleBar;
    public MsgHandler mHandler;
    public String mBLEDeviceAddress;
    public String mVersion;
    public String mRemotePDSN;
    public boolean mBLEDataSent = false;
    /** What the next BLE connection is for: 1 send a bin, 20 a peripheral bin, 2 save, -1 none. */
    public int mAction = -1;
    public int mConfigType;
    public int remoteId;
    /** The statuses the UCON reported for the last bin and save, 0 when taken. */
    public volatile int mBinSendStatus = -1;
    public volatile int mBinSaveStatus = -1;

    private volatile boolean mAckReceived = false;
    private UCON mUCON;
    private int mRemoteNumber;

    @Override
    public void initViews() {
        setContentView(R.layout.activity_yk_configure);
        mHandler = new MsgHandler();
        Bundle b = getIntent().getExtras();
        mUCON = (UCON) b.getSerializable(EXTRA_UCON);
        mBLEDeviceAddress = mUCON.macAddress;
        mVersion = mUCON.version;
        mRemotePDSN = mUCON.remotePdsn;
        mConfigType = b.getInt(EXTRA_CONFIG_TYPE, Constants.REMOTE_OPERATION.CREATE);
        remoteId = b.getInt(EXTRA_REMOTE_ID, 0);
        mRemoteNumber = b.getInt(EXTRA_REMOTE_NUMBER, 0);

        titleBar = mTitleBar;
        titleBar.setRightContent(getString(R.string.side_load));
        titleBar.setOnClickListener(this);
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                titleBar.setRightVisibility(remoteStep() != null ? View.VISIBLE : View.GONE);
            }
        });
        getSupportFragmentManager().beginTransaction()
                .add(R.id.configure_container, new YKConfigCategoryFragment()).commit();
    }

    public UCONApplication getUCONApplication() {
        return (UCONApplication) getApplication();
    }

    /**
     * Goes on from a step with what has been chosen so far: a brand or a city leads to the remote
     * step, category 3 to the city step, any other category to the brand step.
     */
    public void nextStep(Bundle args) {
        BaseFragment step;
        if (args.containsKey("BRAND_ID") || args.containsKey("CITY_CODE")) {
            args.putInt("UCON_ID", mUCON.id);
            args.putString("UCON_NAME", mUCON.name);
            args.putInt("REMOTE_NUMBER", mRemoteNumber);
            step = new YKConfigRemoteFragment();
        } else if (args.getInt("CATEGORY_ID") == Constants.CATEGORY.CATEGORY_STB) {
            step = new YKConfigCityFragment();
        } else {
            step = new YKConfigBrandFragment();
        }
        step.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.configure_container, step).addToBackStack(null).commit();
    }

    private YKConfigRemoteFragment remoteStep() {
        Object step = getSupportFragmentManager().findFragmentById(R.id.configure_container);
        return step instanceof YKConfigRemoteFragment ? (YKConfigRemoteFragment) step : null;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.title_left_layout) {
            onBackPressed();
        } else if (v.getId() == R.id.title_right_btn && remoteStep() != null) {
            remoteStep().startSideLoad();
        }
    }

    public void setAckReceived(boolean received) {
        mAckReceived = received;
    }

    public boolean isAckReceived() {
        return mAckReceived;
    }

    public void postMessage(int cmd) {
        mHandler.postMessage(cmd);
    }

    @SuppressLint("HandlerLeak")
    public class MsgHandler extends Handler {
        @Override
        public void handleMessage(android.os.Message msg) {
            Log.d(TAG, "handle message " + msg.what);
            if (msg.what == CMD_STATUS_DISCONNECTED) {
                Object step = getSupportFragmentManager().findFragmentById(R.id.configure_container);
                if (step instanceof BaseFragment) {
                    ((BaseFragment) step).checkAndHideLoadingDialog();
                }
                return;
            }
            if (msg.what == CMD_CONFIGURE_FINISHED) {
                showManual();
                return;
            }
            YKConfigRemoteFragment step = remoteStep();
            if (step == null) {
                return;
            }
            switch (msg.what) {
                case CMD_BLE_CONNECTED:
                    step.onBLEConnected();
                    break;
                case CMD_DATA_SEND_SUCCESSFULLY:
                    mBLEDataSent = true;
                    step.onDataSendSuccessfully();
                    break;
                case CMD_DATA_SEND_FAILED:
                    step.onDataSendFailed();
                    break;
                case CMD_REMOTE_CREATED:
                    step.onConfigureSucceeded();
                    break;
                case CMD_REMOTE_CREATE_FAILED:
                    step.onConfigureFailed();
                    break;
            }
        }

        public void postMessage(int cmd) {
            sendEmptyMessage(cmd);
        }
    }

    /**
     * The remote is saved: the link is dropped, the chosen category's manual shows, and closing it
     * closes the screen.
     */
    private void showManual() {
        IBLEServiceBinder binder = getUCONApplication().getBLEServiceBinder();
        if (binder != null) {
            binder.bleDisconnect();
        }
        YKManualDialog manual = new YKManualDialog(this, R.style.customDialog);
        manual.setTitleText(mUCON.name);
        manual.setCategoryId(remoteStep().getArguments().getInt("CATEGORY_ID"));
        manual.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                setResult(RESULT_OK);
                finish();
            }
        });
        manual.show();
    }

    @Override
    public void onBLEConnected() {
        mHandler.postMessage(CMD_BLE_CONNECTED);
    }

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
        mHandler.postMessage(CMD_DATA_SEND_FAILED);
    }

    /**
     * Type 1 is the UCON's status for a bin, type 2 for a save; the status arrives before the ACK
     * of the command's last fragment, so it is in place when the send is reported.
     */
    @Override
    public void onUserDataReceived(int dataType, String data) {
        Log.d(TAG, "user data " + dataType + ": " + data);
        if (dataType == 1 || dataType == 2) {
            int status;
            try {
                status = Integer.parseInt(data.trim());
            } catch (RuntimeException e) {
                status = -1;
            }
            if (dataType == 1) {
                mBinSendStatus = status;
            } else {
                mBinSaveStatus = status;
            }
            setAckReceived(true);
        }
    }
}
