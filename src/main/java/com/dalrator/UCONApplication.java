/*
 * Sets up process-wide state when the app starts. It picks the server base URL and rebuilds the
 * endpoint table, starts and binds the BLE service, and starts the background shadow service. It
 * also registers with the sharing and push SDKs, starts location updates and binds this device to
 * a user. Many small accessors keep settings and login values in shared preferences; the token and
 * PDSN are also cached in fields and loaded on first read. The BLE binder arrives asynchronously
 * through BLEServiceConnection, so setBLEServiceMessageReceiver and onServiceConnected share
 * mReceiverOnBind and notifyonBLEServiceBound. This lets a receiver registered either before or
 * after the bind be told of it. Location callbacks feed updateMobile, which sends the device id,
 * app version, push registration id and coordinates to the server.
 */
package com.dalrator;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.app.Application;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.onlineconfig.UmengOnlineConfigureListener;
import com.dalrator.bean.Brand;
import com.dalrator.bean.Category;
import com.dalrator.bean.Mobile;
import com.dalrator.bean.UCON;
import com.dalrator.bean.User;
import com.dalrator.ble.BLEManager;
import com.dalrator.ble.implementable.IBLEServiceBinder;
import com.dalrator.ble.implementable.IBLEServiceMessageReceiver;
import com.dalrator.request.MobileRequest;
import com.dalrator.request.UserRequest;
import com.dalrator.service.BLEService;
import com.dalrator.service.ShadowService;
import com.dalrator.utils.Constants;
import com.dalrator.utils.CrashHandler;
import com.dalrator.utils.SharedPreferenceUtils;
import com.dalrator.utils.SystemUtils;
import com.dalrator.utils.URL;
import com.dalrator.utils.VeDate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The <tt>Application</tt> class for the UCON android client.
 */
public class UCONApplication extends Application {
    private static final String TAG = UCONApplication.class.getSimpleName();

    /**
     * Assigned partway through onCreate, after the URL and crash-handler setup; any read before
     * that point sees null.
     */
    public static UCONApplication instance;
    /**
     * Replaced with a new record on every updateMobile call that gets past the registration-id
     * check; null until the first such call.
     */
    public Mobile mMobile = null;
	/**
	 * Receiver parked while no binder exists; onServiceConnected installs it. The field is never
	 * cleared, so each later onServiceConnected installs the same receiver again.
	 */
	private IBLEServiceMessageReceiver mReceiverOnBind;
	/**
	 * Brand lists cached in memory by category id; addBrandList replaces any earlier list for the
	 * same id, and a lookup for an id never added returns null.
	 */
	private Map<Integer, List<Brand>> mBrandMap = new HashMap<Integer, List<Brand>>();
    /**
     * Cached copy of the stored token; null means it has not been loaded yet, see getmToken.
     */
    private String mToken;
    private String mPDSN;
    private List<Category> mCategoryList;
    private UCON mUCON;
	/**
	 * Assigned only in onServiceConnected and cleared in unbindBLEService; null while no service
	 * is bound.
	 */
	private IBLEServiceBinder mBLEServiceBinder = null;
    /**
     * One connection object reused across binds; it is set to null on unbind and on service
     * disconnect, so the next bindToBLEService creates a fresh one.
     */
    private BLEServiceConnection mBLEServiceConnection;
    /**
     * Set when the service bound before any receiver existed; the next
     * setBLEServiceMessageReceiver call delivers onBLEServiceBound and resets it.
     */
    private boolean notifyonBLEServiceBound;

    private LocationClient mLocationClient = null;
    /**
     * Created together with the application object, so it already exists when onCreate registers
     * it with mLocationClient.
     */
    private BDLocationListener myListener = new UCONLocationListener();

    private MobileRequest mMobileRequest = null;
    private MobileRequest.MobileRequestCallback mMobileRequestCallback = null;
    private UserRequest mUserRequest;
    private UserRequest.UserRequestCallback mUserRequestCallback;
    /**
     * Push registration id read in onCreate. In updateMobile a null value skips the update, and an
     * empty value is changed to null.
     */
    private String registrationID;

    // 微信分享
    public IWXAPI api;

    /**
     * Under some debug purpose, app may need to seek common name
     * for a ucon remote.
     */
    public String getSpecificUconCenterName() {
        // Falls back to "UCON_CENTER" when nothing is stored; onCreate copies the value into
        // Constants only when FORCE_DEBUG and CUSTOM_NAME are both set.
        return SharedPreferenceUtils.getInstance(UCONApplication.this).getString("ucon_center", "UCON_CENTER");
    }

    public void setSpecificUconCenterName(String name) {
        // Only stores the name; Constants picks it up on the next onCreate.
        SharedPreferenceUtils.getInstance(UCONApplication.this).restore("ucon_center", name);
    }

    public String getSpecificUconRemoteName() {
        // Falls back to "UCON" when nothing is stored.
        return SharedPreferenceUtils.getInstance(UCONApplication.this).getString("ucon_remote", "UCON");
    }

    public void setSpecificUconRemoteName(String name) {
        SharedPreferenceUtils.getInstance(UCONApplication.this).restore("ucon_remote", name);
    }

    public String getWeixinID() {
        // Returns null when no id is stored; onCreate passes the result straight to
        // userBindMobile.
        return SharedPreferenceUtils.getInstance(UCONApplication.this).getString("weixin_id", null);
    }

    public void setWeixinID(String weixinID) {
        SharedPreferenceUtils.getInstance(UCONApplication.this).restore("weixin_id", weixinID);
    }

    public String getNickname() {
        return SharedPreferenceUtils.getInstance(UCONApplication.this).getString("nickname", null);
    }

    public void setNickname(String nickName) {
        SharedPreferenceUtils.getInstance(UCONApplication.this).restore("nickname", nickName);
    }

    public String getAvatar() {
        return SharedPreferenceUtils.getInstance(UCONApplication.this).getString("avatar", null);
    }

    public void setAvatar(String avatar) {
        SharedPreferenceUtils.getInstance(UCONApplication.this).restore("avatar", avatar);
    }

    public String getRespCode() {
        return SharedPreferenceUtils.getInstance(UCONApplication.this).getString("resp_code", null);
    }

    public void setRespCode(String respCode) {
        SharedPreferenceUtils.getInstance(UCONApplication.this).restore("resp_code", respCode);
    }

    /**
     * Defaults to SERVER_TYPE_MAINLAND when no server has been chosen.
     */
    public int getDefaultServerType() {
        return SharedPreferenceUtils.getInstance(UCONApplication.this).getInt("server_type", Constants.SERVER_TYPE_MAINLAND);
    }

    public void setDefaultServerType(int serverType) {
        // Only stores the choice; setDefaultServer also switches URL_BASE and rebuilds the
        // endpoints.
        SharedPreferenceUtils.getInstance(UCONApplication.this).restore("server_type", serverType);
    }

    public List<Category> getmCategoryList() {
        // Memory only: null until setCategoryList is called, and gone when the process ends.
        return mCategoryList;
    }

    public void setCategoryList(List<Category> mCategoryList) {
        this.mCategoryList = mCategoryList;
    }

    public UCON getmUCON() {
        return mUCON;
    }

    public void setmUCON(UCON mUCON) {
        this.mUCON = mUCON;
    }

    public String getmPDSN() {
        // On the first read the value is loaded from preferences, and later reads use the field.
        // If the stored value is null the field stays null, so each read checks preferences again.
        if (mPDSN == null){
            mPDSN =  SharedPreferenceUtils.getInstance(UCONApplication.this).getString("mPDSN");
        }
        return mPDSN;
    }

    public void setmPDSN(String mPDSN) {
        this.mPDSN = mPDSN;
        // Writes both the field and the preference, so the lazy getter and a later process see the
        // same value.
        SharedPreferenceUtils.getInstance(UCONApplication.this).restore("mPDSN",mPDSN);
    }

    public String  getmToken() {
        // Same lazy-load pattern as getmPDSN: a null field triggers a preference read.
        if (mToken==null){
            mToken = SharedPreferenceUtils.getInstance(UCONApplication.this).getString("mToken");
        }
        return mToken;
    }

    public void setmToken(String mToken) {
        this.mToken = mToken;
        SharedPreferenceUtils.getInstance(UCONApplication.this).restore("mToken",mToken);
    }

	public void addBrandList(int categoryId, List<Brand> list){
		mBrandMap.put(categoryId, list);
	}
	
	public List<Brand> getBrandListByCategoryId(int categoryId){
		return mBrandMap.get(categoryId) ;
	}
	
    /**
     * Returns null until onServiceConnected has delivered a binder.
     */
    public synchronized  IBLEServiceBinder getBLEServiceBinder() {
        return mBLEServiceBinder;
    }

    public synchronized boolean bindToBLEService() {
        Log.d(TAG, "======== bind to BLEService ========");
        Intent intent =  new Intent(this, BLEService.class);
        // Starting the service explicitly keeps it alive independently of the binding; bindService
        // with flags 0 does not create the service.
        startService(intent);
        if (mBLEServiceConnection == null) {
            mBLEServiceConnection = new BLEServiceConnection();
        }
        // The platform result only says whether the bind request was accepted; the binder itself
        // arrives later in onServiceConnected.
        return bindService(intent, mBLEServiceConnection, 0);
    }

    public synchronized void unbindBLEService() {
        Log.d(TAG, "======== unbind to BLEService ========");
        // With no connection object the method does nothing, so a second call in a row has no
        // effect.
        if (mBLEServiceConnection != null) {
            unbindService(mBLEServiceConnection);
            // Stops the service too, because bindToBLEService started it explicitly and unbinding
            // alone would leave it running.
            stopBLEService();
            mBLEServiceConnection = null;
            // Cleared so that the next onServiceConnected stores the new binder; that method
            // assigns only when the field is null.
            mBLEServiceBinder = null;
        }
    }

    private synchronized void stopBLEService() {
        stopService(new Intent(this, BLEService.class));
    }

    public IBLEServiceMessageReceiver getBLEServiceMessageReceiver(){
    	// Precondition: the service must be bound, because mBLEServiceBinder is dereferenced
    	// without a check.
    	return mBLEServiceBinder.getMessageReceiver();
    }
    
    /**
     * Before the service connects, the receiver is parked in mReceiverOnBind and installed in
     * onServiceConnected. Once bound, it is set directly; if the bind happened with nobody to tell,
     * it is told of the bind now and the pending-bind flag is cleared. A later call before binding
     * replaces the parked receiver.
     */
    public void setBLEServiceMessageReceiver(IBLEServiceMessageReceiver r) {
        if (mBLEServiceBinder != null) {
            Log.d(TAG, "BLE MessageReceiver set");
            mBLEServiceBinder.setMessageReceiver(r);
            if (notifyonBLEServiceBound){
                notifyonBLEServiceBound = false;
                // Runs after setMessageReceiver, so the receiver is already installed when it is
                // notified.
                r.onBLEServiceBound();
            }
        } else {
            mReceiverOnBind = r;
        }

    }

    @Override
    public void onCreate() {
    	
        super.onCreate();
        Log.d(TAG, "UCON Application onCreate");
        
        // On line parameters
        MobclickAgent.setDebugMode(true); // 调试模式
        // Asks the analytics SDK to fetch online parameters; the listener below only logs what
        // arrives.
        MobclickAgent.updateOnlineConfig(this);
        MobclickAgent.setOnlineConfigureListener(new UmengOnlineConfigureListener() { 
            public void onDataReceived(JSONObject data){
                Log.d(TAG, "onDataReceived=" + data);
            }
        });

        // Sync up UTC
        long seconds = VeDate.getLocalTime()/1000;
        Log.d(TAG, "Sync up UTC in second = " + seconds);

        if(Constants.USE_SHADOW_SERVICE) {
            // Database setup is tied to the shadow-service switch; onTerminate disposes it under
            // the same switch.
            ActiveAndroid.initialize(this);
        }

        // When Force_Debug is set, the parameters like URL, UCON remote
        // names may vary with the constance difined in Constants
        if(Constants.FORCE_DEBUG){
            Log.d(TAG, "switch to debug parameters");
            // Switches to the test server and rebuilds every endpoint. updateURL also overwrites
            // REMOTE_PROTOCOL_DOWNLOAD_URL_II, so the debug value must be assigned after that
            // call.
            Constants.URL_BASE = Constants.URL_TEST;
            updateURL();
            Constants.REMOTE_PROTOCOL_DOWNLOAD_URL_II =
                    "http://ir-code-debug.example/ykir_";
            if(Constants.CUSTOM_NAME){
                String remote_name = getSpecificUconRemoteName();
                String suite_name = getSpecificUconRemoteName();
                String center_name = getSpecificUconCenterName();
                Log.d(TAG, "NAMES ARE : " + suite_name + ", " + remote_name + ", " + center_name);
                // UCON_SUITE_NAME and UCON_NAME both take the stored remote name.
                Constants.UCON_SUITE_NAME =getSpecificUconRemoteName();
                Constants.UCON_NAME = getSpecificUconRemoteName();
                Constants.UCON_CENTER_NAME = getSpecificUconCenterName();
            }
        } else {
            // Normal path: getDefaultServer sets the base URL from the stored server type and
            // rebuilds the endpoints. The crash handler is installed only on this branch.
            getDefaultServer();
            CrashHandler.getInstance().init(this);
        }
        // When Network access needed, this is used as user agent
        Constants.updateUserAgent(this);

        instance = this;

        // we can learn device resolution via this function.
        Log.d(TAG, "Create TDApp OVER: " +
                getResources().getDisplayMetrics().widthPixels + "," +
                getResources().getDisplayMetrics().heightPixels + "," +
                getResources().getDisplayMetrics().density);

        // If a binder is already present, it is unbound first so that the bind below starts from a
        // fresh connection.
        IBLEServiceBinder binder = getBLEServiceBinder();
        if (binder != null) {
            unbindBLEService();
        }
        // A failed bind is only reported with a long toast, and the rest of startup continues.
        if (!bindToBLEService()) {
            Toast.makeText(UCONApplication.this,
                    getResources().getString(R.string.failed_to_start_ble_service), Toast.LENGTH_LONG).show();
        }
    	// Stores the current Bluetooth on/off state in a static flag on BLEManager.
    	BLEManager.mBTOn = SystemUtils.isBTOn();
    	
    	// Start ShadowService in background if not
        if(!SystemUtils.isMyServiceRunning(ShadowService.class, UCONApplication.this)){
            // The shadow service is started only when it is not already running and the switch
            // enables it.
            if(Constants.USE_SHADOW_SERVICE) {
                Log.d(TAG, "ShadowService is not started, start it!!");
                Intent serviceIntent = new Intent(this, ShadowService.class);
                serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startService(serviceIntent);
            }
        } else {
            Log.d(TAG, "ShadowService is running...");
        }

        //注册app到微信
        regToWx();

        // 设置开启JPush日志,开发时使用
        JPushInterface.setDebugMode(true);
        // 极光推送初始化
        JPushInterface.init(this);
        // updateMobile reports the id read here; if it is null, no mobile update is sent.
        registrationID = JPushInterface.getRegistrationID(this);

        // 从服务器获取手机_GPS，经纬度信息
        mLocationClient = new LocationClient(this);
        // The listener is registered before startLocating, so no callback is missed.
        mLocationClient.registerLocationListener(myListener);
        startLocating();
        // Must come before the next line, which uses mUserRequest; the callbacks it installs
        // ignore the results.
        initializeUserRequest();
        // Binds this device id to the stored chat id, passing "0" as the last argument; the chat
        // id is null when none is stored.
        mUserRequest.userBindMobile(SystemUtils.getMobileId(this), getWeixinID(), "0");
    }

    private class UCONLocationListener implements BDLocationListener {
        /**
         * Last good coordinates. Both stay null until a valid fix arrives, and a failed fix
         * resends whatever was recorded before.
         */
        private Double longitude = null;
        private Double latitude = null;
        @Override
        public void onReceiveLocation(BDLocation location) {
            // Only GPS, network and offline fix types count; a null location or any other type
            // goes to the else branch.
            if(location != null &&(location.getLocType()== BDLocation.TypeGpsLocation || location.getLocType()== BDLocation.TypeNetWorkLocation || location.getLocType()== BDLocation.TypeOffLineLocation))
            {
                longitude = location.getLongitude();
                latitude = location.getLatitude();
                //记录当前坐标
                mLocationClient.stop();
                // The client was just stopped, so with the 1000 ms scan span from initLocation
                // only the first good fix gets reported.
                updateMobile(longitude,latitude);
            }
            else
            {
                // After a failed fix the client keeps running, so each failed callback sends
                // another update with the previous or null coordinates.
                updateMobile(longitude,latitude);
            }
        }
    }

    private void updateMobile(Double longitude,Double latitude){
        Log.d("updateMobile", "longitude:" + longitude + " latitude:" + latitude);
        // With no push registration id, nothing is sent.
        if(registrationID != null) {
            mMobileRequestCallback = new MobileRequest.MobileRequestCallback() {
                @Override
                public void onMobileUpdated(boolean result) {
                    Log.d(TAG, "mobile info has been updated : " + result);
                }
            };
            // A new callback and request are built on every call, replacing the previous ones in
            // the fields.
            mMobileRequest = new MobileRequest(UCONApplication.this, mMobileRequestCallback);
            mMobile = new Mobile();
            mMobile.mobileID = SystemUtils.getMobileId(UCONApplication.this);
            mMobile.appType = Constants.APP_TYPE.ANDROID;
            try {
                PackageManager pm = getPackageManager();
                PackageInfo pinfo = pm.getPackageInfo(getPackageName(), 0);
                mMobile.appVersion = pinfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                mMobile.appVersion = "";
            }
            mMobile.pushType = Constants.PUSH_TYPE.JPUSH;
            // An empty id becomes null in both the field and the record; because the field
            // changes, every later updateMobile call returns early.
            if(TextUtils.isEmpty(registrationID)) {
                registrationID = null;
            }
            mMobile.conversationID = registrationID;
            Log.d("updateMobile", "registrationID:" + registrationID);
            // Longitude and latitude may be null when no valid fix has been seen.
            mMobileRequest.updateMobile(mMobile, longitude, latitude);
        }
    }

    /**
     * Receives the BLE binder from the platform and hands it the parked receiver.
     */
    private class BLEServiceConnection implements ServiceConnection {
        private final String TAG = "mBLEServiceConnection";

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected: " + name);
            // Only the connection field is cleared. mBLEServiceBinder keeps its value, and
            // unbindBLEService does nothing until bindToBLEService creates a new connection.
            mBLEServiceConnection = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                if (mBLEServiceBinder == null) {
                    // The IBinder is cast directly, which needs a same-process service returning
                    // an IBLEServiceBinder; a cast failure is caught below.
                    mBLEServiceBinder = (IBLEServiceBinder)service;
                }
                if (mBLEServiceBinder != null && mReceiverOnBind != null) {
                    Log.d(TAG, "BLE MessageReceiver set");
                    mBLEServiceBinder.setMessageReceiver(mReceiverOnBind);
                }
                // The installed receiver, parked or set earlier, is told now; if there is none,
                // the flag defers the call to setBLEServiceMessageReceiver.
                if (mBLEServiceBinder != null && mBLEServiceBinder.getMessageReceiver() != null) {
                    mBLEServiceBinder.getMessageReceiver().onBLEServiceBound();
                } else {
                    notifyonBLEServiceBound = true;
                }

                // Service initialisation runs after the receiver is wired, so a receiver is
                // already installed when it starts.
                mBLEServiceBinder.initializeBLEService();
            } catch (Exception e) {
                // Any failure, including the cast, is printed and otherwise ignored.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        if(Constants.USE_SHADOW_SERVICE) {
            ActiveAndroid.dispose();
        }
    }

    private void initializeUserRequest() {
        // Both the callback and the request are created once and reused on later calls.
        if (mUserRequestCallback == null) {
            mUserRequestCallback = new UserRequest.UserRequestCallback() {
                @Override
                public void onUserRegistered(User user) {

                }

                @Override
                public void onUserBind() {

                }
            };
        }
        if (mUserRequest == null) {
            mUserRequest = new UserRequest(this, mUserRequestCallback);
        }
    }

    public boolean isFirstEnter(){
        // Defaults to true, so an install with nothing stored counts as first use until
        // setFirstEnterFlag(false) is stored.
        return SharedPreferenceUtils.getInstance(UCONApplication.this).getBoolean("flag_first_time_use",true);
    }

    public void setFirstEnterFlag(boolean flag){
        SharedPreferenceUtils.getInstance(UCONApplication.this).restore("flag_first_time_use", flag);
    }

    public boolean isRemoteConfigured(){
        // Defaults to false when the flag has never been stored.
        return SharedPreferenceUtils.getInstance(UCONApplication.this).getBoolean("flag_remote_configured",false);
    }

    public void setRemoteConfigured(boolean flag){
        SharedPreferenceUtils.getInstance(UCONApplication.this).restore("flag_remote_configured", flag);
    }

    public boolean isDeviceConfigured(){
        // Defaults to false when the flag has never been stored.
        return SharedPreferenceUtils.getInstance(UCONApplication.this).getBoolean("flag_device_configured",false);
    }

    public void setDeviceConfigured(boolean flag){
        SharedPreferenceUtils.getInstance(UCONApplication.this).restore("flag_device_configured",flag);
    }

    private void regToWx() {
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        api = WXAPIFactory.createWXAPI(this, null);
        // 将该app注册到微信
        api.registerApp(Constants.WEIXIN_APP_ID);
    }

    // 初始化定位
    private void initLocation(){
        // Options must be applied before the client starts; startLocating calls this first.
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//可选，默认高精度，设置定位模式，高精度，低功耗，仅设备
        option.setCoorType("bd09ll");//可选，默认gcj02，设置返回的定位结果坐标系
        int span = 1000;
        // A nonzero span makes the client report repeatedly, and the listener stops it after the
        // first good fix.
        option.setScanSpan(span);//可选，默认0，即仅定位一次，设置发起定位请求的间隔需要大于等于1000ms才是有效的
        option.setIsNeedAddress(true);//可选，设置是否需要地址信息，默认不需要
        option.setOpenGps(true);//可选，默认false,设置是否使用gps
        option.setIgnoreKillProcess(false);//可选，默认true，定位SDK内部是一个service，并放到了独立进程。设置是否在stop的时候杀死这个进程，默认杀死
        option.SetIgnoreCacheException(false);//可选，默认false，设置是否收集CRASH信息，默认收集
        option.setEnableSimulateGps(false);//可选，默认false，设置是否需要过滤gps仿真结果，默认需要
        mLocationClient.setLocOption(option);
    }

    // 定位开始
    private void startLocating() {
        // initLocation runs before start so that the options apply from the first request.
        initLocation();
        mLocationClient.start();
    }

    /**
     * A stored type matching neither constant leaves URL_BASE unchanged. The URL table is rebuilt
     * in every case. Returns the stored type, which defaults to SERVER_TYPE_MAINLAND when unset.
     */
    public int getDefaultServer() {
        int serverType = getDefaultServerType();
        if(Constants.SERVER_TYPE_MAINLAND == serverType) {
            Constants.URL_BASE = Constants.URL_MAINLAND;
        } else if(Constants.SERVER_TYPE_INTERNATIONAL == serverType) {
            Constants.URL_BASE = Constants.URL_INTERNATIONAL;
        }
        updateURL();
        return serverType;
    }

    public void setDefaultServer(int serverType) {
        // Uses the same mapping as getDefaultServer but also stores the type; an unknown type is
        // still stored while URL_BASE stays as it was.
        if(Constants.SERVER_TYPE_MAINLAND == serverType) {
            Constants.URL_BASE = Constants.URL_MAINLAND;
        } else if(Constants.SERVER_TYPE_INTERNATIONAL == serverType) {
            Constants.URL_BASE = Constants.URL_INTERNATIONAL;
        }
        Log.d(TAG, "set base URL = " + Constants.URL_BASE);
        setDefaultServerType(serverType);
        // Runs last, so every endpoint is built from the base URL chosen above.
        updateURL();
    }

    /**
     * Every endpoint is URL_BASE plus a fixed path. For example, with URL_BASE = B,
     * URL_UPDATE_MOBILE becomes B + "/dalrator/mobile/update_mobile". This must be rerun after any
     * change to URL_BASE, or the URL fields keep the old host. It also overwrites
     * REMOTE_PROTOCOL_DOWNLOAD_URL_II.
     */
    public void updateURL(){
        URL.URL_HELP = Constants.URL_BASE + "/web/hybrid/help/index.html";
        URL.URL_SHARE = Constants.URL_BASE + "/web/hybrid/weixin/share.html";
        URL.URL_GET_DEVICE_INSTANCE =   Constants.URL_BASE +  "/dalrator/device/get_device_instance";
        URL.URL_LIST_DEVICE_INSTANCES =  Constants.URL_BASE + "/dalrator/device/list_device_instances";
        URL.URL_COUNT_DEVICE_INSTANCE = Constants.URL_BASE +  "/dalrator/device/count_device_instances";
        URL.URL_UPDATE_DEVICE_INSTANCE =  Constants.URL_BASE + "/dalrator/device/update_device_instance";
        URL.URL_REGISTER = Constants.URL_BASE + "/dalrator/mobile/register_mobile";
        URL.URL_CATEGORY_LIST = Constants.URL_BASE + "/dalrator/remote/list_categories";
        URL.URL_BRAND_LIST = Constants.URL_BASE + "/dalrator/remote/list_brands";
        URL.URL_HOT_BRAND_LIST = Constants.URL_BASE + "/dalrator/remote/list_popular_brands";
        URL.URL_PROVINCE_LIST = Constants.URL_BASE + "/dalrator/city/list_provinces";
        URL.URL_CITY_LIST = Constants.URL_BASE + "/dalrator/city/list_cities";
        URL.URL_HOT_CITY_LIST = Constants.URL_BASE + "/dalrator/city/list_covered_cities";
        URL.URL_REMOTE_INDEX_LIST = Constants.URL_BASE + "/dalrator/remote/list_remote_indexes";
        URL.URL_REMOTE_INSTANCE = Constants.URL_BASE + "/dalrator/remote/list_remote_instances";
        URL.URL_REMOTE_INSTANCE_CREATE = Constants.URL_BASE + "/dalrator/remote/create_remote_instance";
        URL.URL_REMOTE_INSTANCE_RENAME = Constants.URL_BASE + "/dalrator/remote/rename_remote_instance";
        URL.URL_REMOTE_LIST = Constants.URL_BASE + "/dalrator/remote/list_remotes";
        URL.URL_REMOTE_CREATE = Constants.URL_BASE + "/dalrator/remote/create_remote";
        URL.URL_REMOTE_UPDATE = Constants.URL_BASE + "/dalrator/remote/update_remote";
        URL.URL_REMOTE_DELETE = Constants.URL_BASE + "/dalrator/remote/delete_remote";
        URL.URL_REMOTE_INSTANCE_RESET = Constants.URL_BASE + "/dalrator/remote/reset_remote_instance";
        URL.URL_CREATE_STAT = Constants.URL_BASE + "/dalrator/stat/create_stat";
        URL.URL_UPDATE_MOBILE = Constants.URL_BASE + "/dalrator/mobile/update_mobile";
        URL.URL_GET_LATEST_VERSION = Constants.URL_BASE + "/dalrator/version/get_latest_version";
        URL.URL_GET_SWITCH =Constants.URL_BASE +  "/dalrator/switch/get_switch";
        URL.URL_WEIXIN_ACCESS_TOKEN = Constants.URL_BASE + "/dalrator/user/weixin_access_token";
        URL.URL_WEIXIN_REFRESH_TOKEN = Constants.URL_BASE + "/dalrator/user/weixin_refresh_token";
        URL.URL_WEIXIN_GET_USER_INFO = Constants.URL_BASE + "/dalrator/user/weixin_get_user_info";
        URL.URL_WEIXIN_SHARE_WORDING = Constants.URL_BASE + "/dalrator/user/get_weixin_share_wording";
        URL.URL_USER_REGISTER = Constants.URL_BASE + "/dalrator/user/register_user";
        URL.URL_USER_BIND_MOBILE = Constants.URL_BASE + "/dalrator/user/bind_mobile_to_user";
        URL.URL_USER_REMOTE_INDEXS_COUNT = Constants.URL_BASE + "/dalrator/remote/count_user_remote_indexes";
        URL.URL_USER_REMOTE_INDEXS = Constants.URL_BASE + "/dalrator/remote/list_user_remote_indexes";
        URL.URL_LIST_SUBSCRIPTIONS = Constants.URL_BASE+"/dalrator/subscription/list_subscriptions";
        // Built from the same path as URL_LIST_DEVICE_INSTANCES, so both fields hold the same URL.
        URL.URL_LIST_DEVICE = Constants.URL_BASE + "/dalrator/device/list_device_instances";
        URL.URL_GET_REMOTE_INFO    = Constants.URL_BASE + "/dalrator/remote/get_remote_info";
        URL.URL_CREATE_RESERVE  = Constants.URL_BASE + "/dalrator/subscription/create_subscription";
        URL.URL_DELETE_SUBSCRIPTION = Constants.URL_BASE + "/dalrator/subscription/delete_subscription";
        URL.URL_UPDATE_RESERVE = Constants.URL_BASE + "/dalrator/subscription/update_subscription";
        Constants.REMOTE_PROTOCOL_DOWNLOAD_URL_II = Constants.URL_BASE + "/rbc/ykir_";
    }
}
