/*
 * Wraps Android system queries: a hashed phone ID, network state, the storage base path, and
 * locale detection mapped to Constants.LANGUAGE_* codes. It also checks running services and
 * Bluetooth and builds a version string. getLocale feeds Constants.updateUserAgent, and
 * getBaseRoutFile points at the same "remotehub" folder as FileUtils.
 */
package com.dalrator.utils;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.LocaleList;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.util.Locale;

public class SystemUtils {

	private static final String TAG = SystemUtils.class.getSimpleName();
	private static String BASE_DIR = "remotehub";
	/**
	 * Script markers and region codes that findStr looks for as substrings of Locale.toString().
	 */
	final static String[] YUYAN_S = {"Hans","CHS"};
	final static String[] YUYAN_T = {"Hant","CHT"};
	final static String[] REGION_T = {"HK","MO", "TW"};

	public static String getMobileId(Context ctx){
        TelephonyManager phone = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);

        String mobileID = phone.getDeviceId();
        // Devices without an ID all hash the same fixed fallback string, so they share one mobile
        // ID.
        if(mobileID == null){
        	mobileID = "0000000000000000";
        }
        Log.d(TAG, "MobileID:" + mobileID);
        //注册ID为IMEI 的MD5格式
        mobileID = MD5Utils.MD5(mobileID);
        Log.d(TAG, "MobileID with MD5:" + mobileID);
        return mobileID;
	}

	/**
	 * 描述：判断网络是否有效
	 *
	 * @param context
	 *            the context
	 * @return true, 有效 false, 无效
	 */
	public static boolean isNetConnect(Context context) {
		// True only when an active network exists, reports isConnected, and its state is
		// CONNECTED. A missing manager or any exception gives false.
		try {
			ConnectivityManager connectivity = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
				NetworkInfo info = connectivity.getActiveNetworkInfo();
				if (info != null && info.isConnected()) {
					if (info.getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			Log.e("get net status", "error" + e.toString());
			return false;
		}
		return false;
	}

	public static File getBaseRoutFile() {
		return new File(Environment.getExternalStorageDirectory(),
				appendBase(""));
	}

	/**
	 * Example: appendBase("bin") gives "remotehub/bin", and appendBase("") gives "remotehub/".
	 */
	public static String appendBase(String child) {
		return new StringBuffer(BASE_DIR).append("/").append(child).toString();
	}
	/**
	 * 获取语言环境
	 * @param context
	 * @return 0 英文, 1 简体, 2 繁体
	 */
	public static int getLocale(Context context){
		// default return value for EN
		int locale = Constants.LANGUAGE_EN;

		// Only languages containing "zh" leave the EN default. Script markers are checked before
		// regions: "zh_CN_#Hans" finds Hans and gives CN, "zh_HK_#Hans" also gives CN, and "zh_TW"
		// has no script, so the TW region gives TW. Any other zh locale falls back to CN.
		Locale l = Locale.getDefault();
		String region = l.getCountry();
		String lang = l.getLanguage();
		String localeStr = l.toString();
		Log.d(TAG, "locale" + l.toString() + " region:" + region + "lang:" + lang);

		if(lang.indexOf("zh")>-1){
			// 繁体判断
			if(findStr(YUYAN_T, localeStr)){
				locale = Constants.LANGUAGE_TW;
			}else{
				// 简体判断
				if(findStr(YUYAN_S, localeStr)){
					locale = Constants.LANGUAGE_CN;
				}else{
					// 按地区判断简体、繁体
					if(findStr(REGION_T, localeStr)){
						locale = Constants.LANGUAGE_TW;
					}else{
						locale = Constants.LANGUAGE_CN;
					}
				}
			}
		}

		return locale;
	}

	/**
	 * Returns on the first marker found anywhere in the string, so array order does not change the
	 * result.
	 */
	private static boolean findStr(String[] matches, String localeStr) {
		for(int i=0;i<matches.length;i++){
			String match = matches[i];
			if(localeStr.indexOf(match)>-1){
				return true;
			}
		}
		return false;
	}

	/**
	 * On API 24 and later, each LocaleList entry adds "language,country,tag,", then the default
	 * locale always follows. Example: a single en_US gives "en,US,en_US,default=en,US,en_US".
	 */
	public static String getLocaleSrc(){
		StringBuilder sb = new StringBuilder();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
			LocaleList ll = LocaleList.getDefault();
			for(int i=0;i<ll.size();i++){
				sb.append(ll.get(i).getLanguage()).append(',');
				sb.append(ll.get(i).getCountry()).append(',');
				sb.append(ll.get(i).toString()).append(',');
			}
		}
		sb.append("default=");
		Locale l = Locale.getDefault();
		sb.append(l.getLanguage()).append(',');
		sb.append(l.getCountry()).append(',');
		sb.append(l.toString());
		return sb.toString();
	}

	public static boolean isMyServiceRunning(Class<?> serviceClass,Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			// Matches on the fully qualified class name of each running service.
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	public static boolean isBTOn(){
		// Call BluetoothAdapter.getDefaultAdapter() to obtain a representation of the local Bluetooth adapter.
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// A null adapter means the device has no Bluetooth, reported the same as Bluetooth being
		// off.
		if (mBluetoothAdapter != null){
			if(mBluetoothAdapter.isEnabled()){
				return true;
			}else{
				return false;
			}
		}else{
			// Device does not support Bluetooth
			return false;
		}
	}

	/**
	 * Gives "Android_V" plus the version name. If the lookup fails it returns the fixed
	 * "Android_V2.4.0" instead.
	 */
	public static String getVersion(Context mContext) {
		String version;
		try{
			final PackageManager packageManager = mContext.getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(mContext.getPackageName(),0);
			version = "Android_V" + packInfo.versionName;
		}
		catch (Exception e){
			e.printStackTrace();
			version = "Android_V2.4.0";
		}
		return version;
	}

	/**
	 * Unlike getMobileId, returns the raw, unhashed ID, and an empty string when none is
	 * available.
	 */
	public static String getDeviceNumber(Context context){
		String ID;
		TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		ID = phone.getDeviceId();
		if(ID == null)
		{
			ID = "";
		}
		return ID;
	}
}
