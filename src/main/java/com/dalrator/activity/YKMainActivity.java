/*
 * Hosts the three tab fragments, all added once to one container and switched by hiding every tab
 * but one. It also drives the WeChat sign-in. The handler sends the auth request, and onResume
 * picks up the code the application keeps. mWeixinCallback then turns that code into an access
 * token and the token into a profile, which onSignedIn stores in the application. The Me tab
 * reloads its user info whenever it is shown and when a sign-in ends, successful or not.
 */
package com.dalrator.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.dalrator.R;
import com.dalrator.UCONApplication;
import com.dalrator.activity.extendable.BaseFragmentActivity;
import com.dalrator.activity.fragment.YKDeviceFragment;
import com.dalrator.activity.fragment.YKMeFragment;
import com.dalrator.activity.fragment.YKReserveFragment;
import com.dalrator.bean.OAuth2;
import com.dalrator.bean.WXShareWording;
import com.dalrator.bean.WeixinUser;
import com.dalrator.request.WeixinRequest;
import com.dalrator.utils.Constants;

/**
 * The launcher: the device, subscription and Me tabs. Its handler takes MSG_WEIXIN_SIGNIN, which
 * asks the WeChat app to sign the user in (WXEntryActivity leaves the answer's code with the
 * application, and the sign-in ends here when the screen comes back), and MSG_RESTART, which
 * restarts the app after a server change.
 */
public class YKMainActivity extends BaseFragmentActivity implements View.OnClickListener {
    private static final String TAG = YKMainActivity.class.getSimpleName();

    public static final int MSG_WEIXIN_SIGNIN = 30;
    public static final int MSG_RESTART = 31;

    public class MainHandler extends Handler {
        public void postMessage(int what) {
            sendEmptyMessage(what);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_WEIXIN_SIGNIN) {
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                // sendReq returning false means the request was not handed on, so no answer will
                // come back and the loading dialog is closed here.
                if (!mApp.api.sendReq(req)) {
                    mMeFragment.hideLoadingDialog();
                }
            } else if (msg.what == MSG_RESTART) {
                restart();
            }
        }
    }

    /**
     * The handler is public so that other code can post MSG_WEIXIN_SIGNIN or MSG_RESTART. It is
     * built with the activity on the main thread, so messages are handled there.
     */
    public MainHandler mHandler = new MainHandler();
    public YKDeviceFragment mDeviceFragment = new YKDeviceFragment();
    public YKReserveFragment mReserveFragment = new YKReserveFragment();
    public YKMeFragment mMeFragment = new YKMeFragment();

    private UCONApplication mApp;
    private WeixinRequest mWeixinRequest;
    private TextView[] mTabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yk_main);
        mApp = (UCONApplication) getApplication();
        Constants.updateConstantParam(this);
        mWeixinRequest = new WeixinRequest(this, mWeixinCallback);

        mTabs = new TextView[] {(TextView) findViewById(R.id.tab_device),
                (TextView) findViewById(R.id.tab_reserve), (TextView) findViewById(R.id.tab_me)};
        for (TextView tab : mTabs) {
            tab.setOnClickListener(this);
        }
        // All three fragments are added in one transaction and stay attached. showTab only hides
        // and shows them, so each keeps its views and state across tab switches.
        getSupportFragmentManager().beginTransaction().add(R.id.main_content, mDeviceFragment)
                .add(R.id.main_content, mReserveFragment).add(R.id.main_content, mMeFragment).commit();
        // The screen starts on the device tab.
        showTab(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        String code = mApp.getRespCode();
        // A null code means no sign-in answer is pending. The code is cleared before it is used,
        // so a later resume does not handle it twice.
        if (code != null) {
            mApp.setRespCode(null);
            // An empty code is treated as a failed sign-in and sends no request.
            if (code.isEmpty()) {
                onSignedIn(null);
            } else {
                // The token result arrives in mWeixinCallback.onWeixinAccessToken.
                mWeixinRequest.weixinAccessToken(code);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The clicked view is matched by identity, and the indexes 0, 1 and 2 follow the same
        // device, reserve, Me order as the fragment array in showTab.
        for (int i = 0; i < mTabs.length; i++) {
            if (mTabs[i] == view) {
                showTab(i);
            }
        }
    }

    /**
     * The index must be 0 to 2. For example, showTab(2) shows mMeFragment, hides the other two,
     * marks only the third tab selected and reloads the user info.
     */
    private void showTab(int index) {
        Fragment[] fragments = {mDeviceFragment, mReserveFragment, mMeFragment};
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.length; i++) {
            if (i == index) {
                transaction.show(fragments[i]);
            } else {
                transaction.hide(fragments[i]);
            }
            mTabs[i].setSelected(i == index);
        }
        transaction.commit();
        if (fragments[index] == mMeFragment) {
            mMeFragment.loadUserInfo();
        }
    }

    /**
     * Ends the process and has the alarm service start the launcher anew, on the server now kept.
     */
    private void restart() {
        // NEW_TASK with CLEAR_TASK starts the launcher in a fresh task with nothing left of the
        // old one.
        Intent intent = new Intent(this, YKMainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any restart intent still pending from
        // an earlier call.
        PendingIntent pending = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC,
                System.currentTimeMillis() + 500, pending);
        // The process dies here, so the alarm set 500 ms ahead is what brings the launcher back.
        // No code after this line runs.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /** Keeps the signed-in user's WeChat profile; null when the sign-in failed. */
    private void onSignedIn(WeixinUser user) {
        Log.d(TAG, "WeChat sign-in: " + (user == null ? "failed" : user.nickname));
        if (user != null) {
            mApp.setWeixinID(user.openId);
            mApp.setNickname(user.nickname);
            mApp.setAvatar(user.headImgUrl);
        }
        // Runs on both success and failure, so the Me tab always refreshes and its loading dialog
        // always closes.
        mMeFragment.loadUserInfo();
        mMeFragment.hideLoadingDialog();
    }

    private WeixinRequest.WeixinRequestCallback mWeixinCallback = new WeixinRequest.WeixinRequestCallback() {
        @Override
        public void onWeixinAccessToken(OAuth2 oauth2Obj) {
            // A null token result ends the sign-in as failed. Otherwise the token and openId fetch
            // the profile, which arrives in onWeixinGetUserInfo.
            if (oauth2Obj == null) {
                onSignedIn(null);
            } else {
                mWeixinRequest.weixinGetUserInfo(oauth2Obj.accessToken, oauth2Obj.openId);
            }
        }

        @Override
        public void onWeixinRefreshToken(OAuth2 oauth2Obj) {
        }

        @Override
        public void onWeixinGetUserInfo(WeixinUser weixinUser) {
            onSignedIn(weixinUser);
        }

        @Override
        public void onWeixinShareWording(WXShareWording wxShareWording) {
        }
    };
}
