/*
 * Builds the "me" settings screen: WeChat sign-in state and avatar, sign-out, sharing to WeChat,
 * the help page, server selection, the update check and the device settings screen. onCreate
 * caches the host activity, application, mobile id, BLE binder and stored server, so it must run
 * before onCreateView, whose initViews wires every click target to onClick and builds the dialogs.
 * Sharing takes two steps: shareToWeixin asks WeixinRequest for wording, and the callback stores
 * it and shows the share dialog, whose listeners build the page URL and send it. A server choice
 * stays pending in mServerType until the restart dialog is confirmed and is reverted when that
 * dialog is dismissed. Sign-in and restart are done by posting messages to the activity's handler.
 */
package com.dalrator.activity.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pgyersdk.javabean.AppBean;
import com.pgyersdk.update.PgyUpdateManager;
import com.pgyersdk.update.UpdateManagerListener;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.dalrator.R;
import com.dalrator.UCONApplication;
import com.dalrator.activity.UCONSettingsActivity;
import com.dalrator.activity.WebActivity;
import com.dalrator.activity.YKMainActivity;
import com.dalrator.activity.views.CircleImageView;
import com.dalrator.activity.views.IndicationDialog;
import com.dalrator.activity.views.LoadingDialog;
import com.dalrator.activity.views.RestartWarningDialog;
import com.dalrator.activity.views.ServerSelectDialog;
import com.dalrator.activity.views.ShareDialog;
import com.dalrator.activity.views.TitleBar;
import com.dalrator.activity.views.WarningDialog;
import com.dalrator.activity.views.WeixinHintDialog;
import com.dalrator.bean.OAuth2;
import com.dalrator.bean.WXShareWording;
import com.dalrator.bean.WeixinUser;
import com.dalrator.ble.implementable.IBLEServiceBinder;
import com.dalrator.request.WeixinRequest;
import com.dalrator.utils.Constants;
import com.dalrator.utils.ImageLoader;
import com.dalrator.utils.SystemUtils;
import com.dalrator.utils.URL;

/**
 * One onClick serves every view registered in initViews, switching on the view id; the WeChat icon
 * alone uses a separate long-click listener.
 */
public class YKMeFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = YKMeFragment.class.getSimpleName();

    private YKMainActivity mActivity;
    private UCONApplication mApp;
    /**
     * May be null; the loading dialog's cancel handler checks it before disconnecting BLE.
     */
    private IBLEServiceBinder mBinder;
    private String mMobileID;

    public TitleBar mTitleBar;
    private RelativeLayout weixinLoginLayout;
    private CircleImageView mAvatarImage;
    private TextView wxLoginTv;
    private LinearLayout settingSplashLayout;
    private LinearLayout mSettingHelpPanel;
    private LinearLayout mSettingServerPanel;
    private TextView mCheckAppVer;
    private TextView mAboutText;
    private TextView mServerSelectText;
    private TextView mServerInfoText;
    private TextView mShareText;
    private TextView mSignoutText;
    private ImageView mWeixinIcon;
    private LinearLayout mSignoutLayout;
    /**
     * Null until the first share-wording callback; the share dialog is only shown from that
     * callback, after this is set, so the share listeners can read it.
     */
    private WXShareWording mWXShareWording;

    private IndicationDialog mSignoutConfirmDialog;
    public WeixinHintDialog mWeixinHintDialog;
    public LoadingDialog mLoadingDialog;
    private ShareDialog mShareDialog;
    public ServerSelectDialog mServerSelectDialog;
    public RestartWarningDialog mRestartWarningDialog;
    private WeixinRequest mWeixinRequest;
    private WeixinRequest.WeixinRequestCallback mWeixinRequestCallback;

    /**
     * Server shown in the UI. It can differ from the application's stored default while a
     * selection awaits restart confirmation.
     */
    private int mServerType = Constants.SERVER_TYPE_MAINLAND;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host to be a YKMainActivity; any other host throws
        // ClassCastException here.
        mActivity = (YKMainActivity) getActivity();
        mApp = (UCONApplication) mActivity.getApplication();
        mMobileID = SystemUtils.getMobileId(mActivity);
        mBinder = mApp.getBLEServiceBinder();
        mServerType = mApp.getDefaultServer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_yk_me, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        mTitleBar = (TitleBar) view.findViewById(R.id.title_bar);
        mTitleBar.setLeftVisibility(View.GONE);
        mTitleBar.setRightVisibility(View.GONE);
        mTitleBar.setTitle(getResources().getString(R.string.me));

        weixinLoginLayout = (RelativeLayout)view.findViewById(R.id.weixinLoginLayout);
        mAvatarImage = (CircleImageView)view.findViewById(R.id.weixinCircleView);
        wxLoginTv = (TextView)view.findViewById(R.id.wxLoginTv);

        mSettingHelpPanel = (LinearLayout)view.findViewById(R.id.settingHelpPanel);
        mSettingServerPanel = (LinearLayout)view.findViewById(R.id.settingServerPanel);
        mCheckAppVer = (TextView)view.findViewById(R.id.textCheckAppVer);
        mAboutText = (TextView)view.findViewById(R.id.aboutVersion);
        mServerSelectText = (TextView)view.findViewById(R.id.text_ServerSelect);
        mServerInfoText = (TextView)view.findViewById(R.id.text_CurrentServer);

        mShareText = (TextView)view.findViewById(R.id.shareToWeixinText);
        mSignoutText = (TextView)view.findViewById(R.id.signoutText);
        mWeixinIcon = (ImageView)view.findViewById(R.id.weixinIcon);
        mSignoutLayout = (LinearLayout)view.findViewById(R.id.signout);

        settingSplashLayout = (LinearLayout)view.findViewById(R.id.settingSplashPanel);

        weixinLoginLayout.setOnClickListener(this);
        mSettingHelpPanel.setOnClickListener(this);
        mSettingServerPanel.setOnClickListener(this);
        mCheckAppVer.setOnClickListener(this);
        mShareText.setOnClickListener(this);
        mSignoutText.setOnClickListener(this);
        settingSplashLayout.setOnClickListener(this);

        mWeixinIcon.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                saveWeixinIcon();
                return true;
            }
        });

        // Stays empty if the package lookup fails, so the label then reads just "V".
        String version = "";
        try {
            PackageInfo pInfo = mActivity.getPackageManager().getPackageInfo(
                    mActivity.getPackageName(), 0); // 当前应用的版本名称和版本号
            version = pInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        mAboutText.setText("V" + version);

        // Built once per view but only shown from onWeixinShareWording, after the wording has been
        // fetched.
        mShareDialog = new ShareDialog(mActivity, R.style.customDialog);
        mShareDialog.setShowToFriends(true);
        mShareDialog.setShowToMoments(true);
        mShareDialog.addWeixinShareListener(new ShareDialog.WeixinShareListener() {
            @Override
            public void onShareToFriends() {
                // The page URL has the form
                // URL_SHARE?mobile_id=<id>[&lang=en|tw]&user_open_id=<open id or 0>. The third
                // argument of createWXAPI turns off the SDK's signature check.
                IWXAPI api = WXAPIFactory.createWXAPI(mActivity, Constants.WEIXIN_APP_ID, false);
                WXWebpageObject webpage = new WXWebpageObject();
                String url = URL.URL_SHARE;
                url += ("?mobile_id=" + SystemUtils.getMobileId(mActivity));
                // LANGUAGE_EN adds lang=en and LANGUAGE_TW adds lang=tw. Any other locale sends no
                // lang parameter, e.g. "?mobile_id=<id>&user_open_id=0" when signed out.
                if (SystemUtils.getLocale(mActivity) == Constants.LANGUAGE_EN) {
                    url += "&lang=en";
                } else if (Constants.LANGUAGE_TW == SystemUtils.getLocale(mActivity)) {
                    url += "&lang=tw";
                }

                String userOpenID = mApp.getWeixinID();
                if (userOpenID == null || userOpenID.equals("")) {
                    userOpenID = "0";
                }
                url += ("&user_open_id=" + userOpenID);
                webpage.webpageUrl = url;

                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = mWXShareWording.title;
                msg.description = mWXShareWording.description;
                // The drawable is decoded on every share and converted to bytes, because
                // WXMediaMessage takes its thumbnail as thumbData.
                Bitmap thumb = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.about);
                msg.thumbData = ImageLoader.bmpToBytearray(thumb);

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                // A fresh timestamped transaction string per request, so each request gets its own
                // id.
                req.transaction = buildTransaction("webpage");
                req.message = msg;
                // WXSceneSession sends the page to a chat; the Moments listener below differs only
                // in using WXSceneTimeline.
                req.scene = SendMessageToWX.Req.WXSceneSession;
                api.sendReq(req);
            }
            @Override
            public void onShareToMoments() {
                IWXAPI api = WXAPIFactory.createWXAPI(mActivity, Constants.WEIXIN_APP_ID, false);

                WXWebpageObject webpage = new WXWebpageObject();
                String url = URL.URL_SHARE;
                url += ("?mobile_id=" + SystemUtils.getMobileId(mActivity));
                if (SystemUtils.getLocale(mActivity) == Constants.LANGUAGE_EN) {
                    url += "&lang=en";
                } else if (Constants.LANGUAGE_TW == SystemUtils.getLocale(mActivity)) {
                    url += "&lang=tw";
                }

                String userOpenID = mApp.getWeixinID();
                if (userOpenID == null || userOpenID.equals("")) {
                    userOpenID = "0";
                }
                url += ("&user_open_id=" + userOpenID);
                webpage.webpageUrl = url;
                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = mWXShareWording.title;
                msg.description = mWXShareWording.description;
                Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.about);
                msg.thumbData = ImageLoader.bmpToBytearray(thumb);

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransaction("webpage");
                req.message = msg;
                // Timeline scene posts to Moments rather than a single chat.
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
                api.sendReq(req);
            }
        });

        // Confirming sign-out clears the stored WeChat id, nickname and avatar to "", which
        // loadUserInfo then treats as signed out.
        mSignoutConfirmDialog = new IndicationDialog(mActivity, R.style.customDialog);
        mSignoutConfirmDialog.setIndication(getResources().getString(R.string.signout_hint));
        mSignoutConfirmDialog.setButtonText(getResources().getString(R.string.generic_ok),
                getResources().getString(R.string.generic_cancel));
        mSignoutConfirmDialog.setIndicationDialogListener(new IndicationDialog.IndicationDialogListener() {
            @Override
            public void onConfirm() {
                mApp.setWeixinID("");
                mApp.setNickname(""); 
                mApp.setAvatar("");
                loadUserInfo();
            }
            @Override
            public void onCancel() {

            }
        });

        // Only the share-wording result is handled here; the token and user-info callbacks do
        // nothing in this fragment.
        mWeixinRequestCallback = new WeixinRequest.WeixinRequestCallback() {
            @Override
            public void onWeixinAccessToken(OAuth2 oauth2Obj) {}

            @Override
            public void onWeixinRefreshToken(OAuth2 oauth2Obj) {}

            @Override
            public void onWeixinGetUserInfo(WeixinUser weixinUser) {}

            @Override
            public void onWeixinShareWording(WXShareWording wxShareWording) {
                mWXShareWording = wxShareWording;
                // A null result falls back to the bundled title and description strings, so the
                // share listeners never read a null wording.
                if (mWXShareWording == null) {
                    mWXShareWording = new WXShareWording();
                    mWXShareWording.title = getResources().getString(R.string.wx_share_title);
                    mWXShareWording.description = getResources().getString(R.string.wx_share_description);
                }

                mShareDialog.show();
            }
        };

        mWeixinRequest = new WeixinRequest(mActivity, mWeixinRequestCallback);

        // Runs after the views are bound so the label shows the server stored in onCreate.
        setServerInfo();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the sign-in area each time the fragment resumes while visible, picking up a
        // sign-in or sign-out done elsewhere.
        if (!isHidden()) loadUserInfo();
    }

    // --------------------------------------------
    // UI operation interface
    @Override
    public void onClick(View view) {

        // Four of the actions log an analytics event before acting; the version text, server and
        // help panels act directly.
        switch (view.getId()) {
            case R.id.settingSplashPanel:
                MobclickAgent.onEvent(mActivity, "ykevent_remoteSetting");
                setUCON();

                break;
            case R.id.weixinLoginLayout:
                MobclickAgent.onEvent(mActivity, "ykevent_wechatLogin");
                remoteSigninWX();

                break;
            case R.id.textCheckAppVer:
                checkAppVer();

                break;
            case R.id.settingServerPanel:
                selectServer();

                break;
            case R.id.settingHelpPanel:

                gotoHelp();

                break;
            case R.id.shareToWeixinText:
                MobclickAgent.onEvent(mActivity, "ykevent_wechatShare");

                shareToWeixin();
                break;
            case R.id.signoutText:
                MobclickAgent.onEvent(mActivity, "ykevent_wechatLoginout");

                signoutConfirm();
                break;
            default:
                break;
        }
    }

    // --------------------------------------------
    // weixin sign-in implement
    private void remoteSigninWX() {
        // Does nothing once a WeChat id is stored. MSG_WEIXIN_SIGNIN is handed to the activity's
        // handler, which carries out the sign-in.
        if (mActivity != null && (mApp.getWeixinID() == null || mApp.getWeixinID().equals(""))) {
            // The loading dialog stays up until hideLoadingDialog is called or the user cancels
            // it.
            showLoadingDialog(mActivity.getResources().getString(R.string.pulling_up_weixin));
            mActivity.mHandler.postMessage(YKMainActivity.MSG_WEIXIN_SIGNIN);
        }
    }

    // --------------------------------------------
    // loading dialog implement
    private void showLoadingDialog(String titleText) {
        // A new dialog is built on every call and replaces the stored reference. Cancelling it
        // disconnects BLE through the binder when one is available.
        mLoadingDialog = new LoadingDialog(mActivity, R.style.customDialog, false);
        mLoadingDialog.setCancelable(true);
        mLoadingDialog.setTitle(titleText);
        mLoadingDialog.setLoadingDialogListener(new LoadingDialog.LoadingDialogListener() {
            @Override
            public void onCancel() {
                if (mBinder != null) {
                    mBinder.bleDisconnect();
                }
            }
        });
        mLoadingDialog.show();
    }

    public void hideLoadingDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    private void showServerSelectDialog(String titleText) {
        // Created lazily and reused; the listener is set again on each show, so it always writes
        // to this fragment's state.
        if (mServerSelectDialog == null) {
            mServerSelectDialog = new ServerSelectDialog(mActivity, R.style.customDialog);
        }
        mServerSelectDialog.setCancelable(true);
        mServerSelectDialog.setServerSelectDialogListener(new ServerSelectDialog.ServerSelectDialogListener() {
            @Override
            public void onSetServerMainland() {
                Log.d(TAG, "server mainland is selected");
                // Only the field and label change here. Nothing is persisted until the restart
                // dialog is confirmed.
                mServerType = Constants.SERVER_TYPE_MAINLAND;
                setServerInfo();
                showRestartWarningDialog("");
            }

            @Override
            public void onSetServerInternational() {
                Log.d(TAG, "server international is selected");
                mServerType = Constants.SERVER_TYPE_INTERNATIONAL;
                setServerInfo();
                showRestartWarningDialog("");
            }
        });

        mServerSelectDialog.show();
    }

    private void hideServerSelectDialog() {
        if (mServerSelectDialog != null) {
            mServerSelectDialog.dismiss();
        }
    }

    private void showRestartWarningDialog(String titleText) {
        // The dismiss listener is attached once, when the dialog is created, and runs on every
        // dismissal. After a confirm, the stored default already equals mServerType, so nothing
        // changes. After a cancel, the pending choice is undone; for example, with mainland stored
        // and international picked, the label returns to mainland.
        if (mRestartWarningDialog == null) {
            mRestartWarningDialog = new RestartWarningDialog(mActivity, R.style.customDialog);
            mRestartWarningDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (mServerType != mApp.getDefaultServer()) {
                        mServerType = mApp.getDefaultServer();
                        setServerInfo();
                    }
                }
            });
        }
        // The listener is replaced on each show, so confirm always persists the current
        // mServerType.
        mRestartWarningDialog.setCancelable(true);
        mRestartWarningDialog.setRestartWarningDialogListener(new RestartWarningDialog.RestartWarningDialogListener() {
            @Override
            public void onConfirm() {
                // Persists the selection before MSG_RESTART is posted to the activity handler, so
                // the handler sees the new server.
                mApp.setDefaultServer(mServerType);
                mActivity.mHandler.postMessage(YKMainActivity.MSG_RESTART);
            }

            @Override
            public void onCancel() {}
        });
        mRestartWarningDialog.show();
    }

    private void hideRestartWarningDialog() {
        // Dismisses only if the dialog was ever created.
        if (mRestartWarningDialog != null) {
            mRestartWarningDialog.dismiss();
        }
    }

    private void setServerInfo() {
        // Only the two known server types set the label; any other value leaves the previous text
        // in place.
        if (Constants.SERVER_TYPE_MAINLAND == mServerType) {
            mServerInfoText.setText(getResources().getString(R.string.server_mainland));
        } else if (Constants.SERVER_TYPE_INTERNATIONAL == mServerType) {
            mServerInfoText.setText(getResources().getString(R.string.server_international));
        }
    }

    private void saveWeixinIcon() {
        // Requires the icon's drawable to be a BitmapDrawable; any other drawable type throws
        // ClassCastException. insertImage stores the bitmap in the media gallery with the given
        // title and description.
        Bitmap bitmap = ((BitmapDrawable) mWeixinIcon.getDrawable()).getBitmap();
        MediaStore.Images.Media.insertImage(mActivity.getContentResolver(), bitmap, "ucon_weixin.jpg", "ucon_weixin");
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mActivity.sendBroadcast(mediaScanIntent);

        // After saving, a hint dialog is shown to the user.
        showWeixinHintDialog();
    }

    private void gotoHelp() {
        Intent intent = new Intent();
        Bundle b = new Bundle();
        String url = URL.URL_HELP;
        // Same parameters as the share URL plus the app version. Locales other than LANGUAGE_EN and
        // LANGUAGE_TW get no lang parameter.
        url += ("?mobile_id=" + SystemUtils.getMobileId(mActivity));
        // Unlike the share URL, this adds the app version and has no user_open_id.
        url += ("&version=" + SystemUtils.getVersion(mActivity));
        if (SystemUtils.getLocale(mActivity) == Constants.LANGUAGE_EN) {
            url += "&lang=en";
        } else if (Constants.LANGUAGE_TW == SystemUtils.getLocale(mActivity)) {
            url += "&lang=tw";
        }

        // WebActivity reads the URL and the page title from these extras.
        b.putString(WebActivity.INTENT_KEY_URL, url);
        b.putString(WebActivity.INTENT_KEY_TITLE, getResources().getString(R.string.help_title));
        intent.putExtras(b);
        intent.setClass(mActivity, WebActivity.class);
        startActivity(intent);
    }

    private void checkAppVer() {
        // With IS_TEST set, tapping the version text does nothing. Otherwise the update manager
        // reports back through exactly one of the two callbacks below.
        if (!Constants.IS_TEST) {
            PgyUpdateManager.register(mActivity, new UpdateManagerListener() {

                @Override
                public void onUpdateAvailable(String result) {
                    final AppBean appBean = getAppBeanFromString(result);
                    final IndicationDialog dialog = new IndicationDialog(mActivity, R.style.customDialog);
                    // Not cancelable, so the user must answer with OK or Cancel. OK starts
                    // downloading the URL taken from the parsed AppBean.
                    dialog.setCancelable(false);
                    Resources res = mActivity.getResources();
                    dialog.setIndication(res.getString(R.string.generic_update_notify));
                    dialog.setButtonText(res.getString(R.string.generic_ok),
                            res.getString(R.string.generic_cancel));
                    dialog.setIndicationDialogListener(new IndicationDialog.IndicationDialogListener() {
                        @Override
                        public void onConfirm() {
                            startDownloadTask(mActivity, appBean.getDownloadURL());
                        }
                        @Override
                        public void onCancel() {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }

                @Override
                public void onNoUpdateAvailable() {
                    WarningDialog dialog = new WarningDialog(mActivity, R.style.customDialog);
                    // The no-update notice is also not cancelable; its OK handler is empty and
                    // only closes the notice.
                    dialog.setCancelable(false);
                    Resources res = mActivity.getResources();
                    dialog.setWarning(res.getString(R.string.generic_no_update));
                    dialog.setButtonText(res.getString(R.string.generic_ok));
                    dialog.setWarningDialogListener(new WarningDialog.WarningDialogListener() {
                        @Override
                        public void onConfirm() {

                        }
                    });
                    dialog.show();
                }
            });
        }
    }

    private void shareToWeixin() {
        String nickName = mApp.getNickname();
        Log.d(TAG, "get nickname = " + nickName);
        // Sends the mobile id, WeChat id and nickname. The reply arrives in onWeixinShareWording,
        // which opens the share dialog, so nothing appears until the request answers.
        mWeixinRequest.weixinShareWording(SystemUtils.getMobileId(mActivity), mApp.getWeixinID(), mApp.getNickname());
    }

    private void signoutConfirm() {
        mSignoutConfirmDialog.show();
    }

    private void showWeixinHintDialog() {
        // A new hint dialog is built only when none is showing, so repeated long presses do not
        // stack dialogs.
        if (mWeixinHintDialog == null || !mWeixinHintDialog.isShowing()) {
            mWeixinHintDialog = new WeixinHintDialog(mActivity, R.style.customDialog);
            mWeixinHintDialog.setCancelable(true);
            mWeixinHintDialog.setWeixinHintDialogListener(new WeixinHintDialog.WeixinHintDialogListener() {
                @Override
                public void onConfirm() {

                }

                @Override
                public void onCancel() {

                }
            });
            mWeixinHintDialog.show();
        }
    }

    private String buildTransaction(final String type) {
        // Appends the current millisecond count to the type; for example, "webpage" at 12345 ms
        // gives "webpage12345". A null type yields just the number.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    public void loadUserInfo() {
        Log.d(TAG, "loadUserInfo");
        // Counts as signed in only when the WeChat id, nickname and avatar are all non-null and
        // non-empty. Any one missing shows the placeholder avatar and the sign-in text, and hides
        // sign-out.
        if(mApp == null || mApp.getWeixinID() == null
                || mApp.getNickname() == null
                || mApp.getAvatar() == null
                || mApp.getWeixinID().equals("")
                || mApp.getNickname().equals("")
                || mApp.getAvatar().equals("")
                ) {
            Resources resources = mActivity.getResources();

            // From API 21, getDrawable is called with the activity theme; older releases only have
            // the single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                mAvatarImage.setImageDrawable(resources.getDrawable(R.drawable.bg_list_title,mActivity.getTheme()));
            } else {
                mAvatarImage.setImageDrawable(resources.getDrawable(R.drawable.bg_list_title));
            }

            wxLoginTv.setVisibility(View.VISIBLE);
            mSignoutLayout.setVisibility(View.GONE);
            Log.d(TAG, "unlogin");


        } else {
            // In the signed-in branch the avatar is treated as an image address and loaded into
            // the circular view. The sign-in text is hidden and sign-out is shown.
            ImageLoader imageLoader = new ImageLoader(mApp, true);

            imageLoader.DisplayImage(mApp.getAvatar(), mAvatarImage);
            wxLoginTv.setVisibility(View.GONE);
            mSignoutLayout.setVisibility(View.VISIBLE);
            Log.d(TAG, "login");

        }
    }

    public void setUCON() {
        Intent intent = new Intent();
        Bundle b = new Bundle();
        // Passes the device fragment's mUCON as a Serializable extra, so the activity's
        // mDeviceFragment must already be set when this runs.
        b.putSerializable(UCONSettingsActivity.INTENT_KEY_UCON, mActivity.mDeviceFragment.mUCON);
        intent.putExtras(b);
        intent.setClass(mActivity, UCONSettingsActivity.class);
        startActivity(intent);
    }

    public void selectServer() {
        // Same action as tapping the server panel: opens the selection dialog.
        showServerSelectDialog("");
    }
}
