/*
 * Holds the app's shared settings and integer code tables, read directly by callers as static
 * fields. Most string settings are mutable statics that start with built-in defaults.
 * updateConstantParam can overwrite them with online config params fetched through MobclickAgent.
 * updateUserAgent rebuilds USER_AGENT from the installed version name and the language that
 * SystemUtils.getLocale reports. Code that reads these fields before the update methods run sees
 * the defaults.
 */
package com.dalrator.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.Log;

import com.dalrator.UCONApplication;
import com.umeng.analytics.MobclickAgent;

public class Constants {
	public static final String TAG = Constants.class.getSimpleName();

	/**
	 * Default value until updateUserAgent replaces it with one built from the installed version
	 * and the locale.
	 */
	public static String USER_AGENT = "UCON_Android_V2.4.0";
	public static String UCON_NAME = "UCON";
	public static String UCON_SUITE_NAME = "UCON_REMOTE";
	/**
	 * The *_KEY strings are names of online config params looked up in updateConstantParam, not
	 * values.
	 */
	public static String UCON_NAME_KEY = "UCON_NAME_KEY";
	public static String UCON_CENTER_NAME = "UCON_CENTER";
	public static String UCON_CENTER_NAME_KEY = "UCON_CENTER_NAME_KEY";
	public static String WEIXIN_APP_ID = "WEIXIN_APP_ID_PLACEHOLDER";
	
	public static boolean IS_TEST = false;
	public static boolean IS_SUB_VERSION = false;
	public static boolean USE_SHADOW_SERVICE = true;
	public static boolean CUSTOM_NAME = false;
	public static boolean FORCE_DEBUG = false;

	public static String URL_MAINLAND = "http://api.remotehub.example:8200";

	public static String URL_INTERNATIONAL = "http://203.0.113.10:8200";

	public static String URL_TEST = "http://203.0.113.20:8200";

	/**
	 * Starts as the mainland server; updateConstantParam replaces it when the URL_BASE_KEY param
	 * is non-empty.
	 */
	public static String URL_BASE = URL_MAINLAND;

	public static int SERVER_TYPE_MAINLAND = 0;
	public static int SERVER_TYPE_INTERNATIONAL = 1;

	/**
	 * Codes returned by SystemUtils.getLocale and compared in updateUserAgent; EN is the default
	 * for any non-Chinese locale.
	 */
	public static final int LANGUAGE_EN = 0;
	public static final int LANGUAGE_CN = 1;
	public static final int LANGUAGE_TW = 2;

	public interface PUSH_TYPE{
		int JPUSH = 0;
	}

	public static final String URL_BASE_KEY = "URL_BASE_KEY";

	public static String REMOTE_PROTOCOL_DOWNLOAD_URL = "http://code-release.storage.example/ykir_";
	public static final String REMOTE_PROTOCOL_DOWNLOAD_URL_KEY = "REMOTE_PROTOCOL_DOWNLOAD_URL_KEY";
	/**
	 * Built once at class initialization from URL_BASE's initial value. With the default it is
	 * URL_MAINLAND + "/rbc/ykir_". A later change to URL_BASE does not rebuild it; only the
	 * REMOTE_PROTOCOL_DOWNLOAD_URL_KEY_II param replaces it.
	 */
	public static String REMOTE_PROTOCOL_DOWNLOAD_URL_II = URL_BASE + "/rbc/ykir_";
	public static final String REMOTE_PROTOCOL_DOWNLOAD_URL_KEY_II = "REMOTE_PROTOCOL_DOWNLOAD_URL_KEY_II";


	public interface KEY{
		int POWER		= 0;
		int MUTE		= 1;

		int UP			= 2;
		int DOWN		= 3;
		int LEFT		= 4;
		int RIGHT 		= 5;
		int OK			= 6;
		int VOL_UP		= 7;
		int VOL_DOWN	= 8;
		int BACK		= 9;
		int HOME		= 10;
		int MENU		= 11;
		int FUNCTION1	= 12;
		int FUNCTION2	= 13;
		int FUNCTION3	= 14;
	}

	public interface RESULT{
		int CONFIG		= 0;
		int SUBSCRIBE	= 1;
		int DIY			= 2;
	}

	public interface REMOTE_OPERATION{
		int CREATE		= 0;
		int RECONFIG	= 1;
		int DELETE		= 2;
	}

	public interface REMOTE_INSTANCE_TYPE{
		int UCON		= 1;
		int REMOTE		= 2;
		int PERIPHERAL		= 3;
	}

	public interface REMOTE_INSTANCE_STATUS{
		int STATUS_IMAGE_B	= 1;
		int STATUS_IMAGE_A	= 2;
	}

	public interface RADIO_TYPE{
		int RADIO_TYPE_IRDA			= 0;
		int RADIO_TYPE_BLE_CENTRAL	= 1;
	}

	public interface STATE{
		int UNBIND 		= 0;
		int BIND 		= 1;
	}

	public interface STATUS{
		int STATUS_INVALID			= 0;
		int STATUS_VALID			= 1;
		int STATUS_VERIFY			= 2;
	}

	public interface APP_TYPE{
		int ANDROID		= 1;
	}

	public interface UCON_TYPE{
		int UCON_REMOTE		= 0;
		int UCON_CENTER		= 1;
	}

	// UCON 遥控器子类型
	public interface VERSION_SUB_TYPE{
		int SUB_TYPE_UCON		= 0; // 有插座
		int SUB_TYPE_REMOTE		= 1; // 无插座
	}

	public interface VERSION_TYPE{
		int TYPE_DEVICE		= 0;
		int TYPE_REMOTE		= 1; 	// 遥控器固件
		int TYPE_IOS		= 2;
		int TYPE_ANDROID	= 3;
	}
	public interface CATEGORY{
		int CATEGORY_DIY		= 0;
		int CATEGORY_AC			= 1;
		int CATEGORY_TV			= 2;
		int CATEGORY_STB		= 3;
		int CATEGORY_NW			= 4;
		int CATEGORY_GENERIC	= 5;
		int CATEGORY_DVD		= 6;
		int CATEGORY_FAN		= 7;
		int CATEGORY_PROJECTOR	= 8;
		int CATEGORY_STEREO		= 9;
		int CATEGORY_LIGHT		= 10;
		int CATEGORY_BSTB		= 11;
		int CATEGORY_CLEAN_ROBOT= 12; // 扫地机器人
		int CATEGORY_AIR_CLEANER= 13; // 空气净化
		int CATEGORY_DYSON		= 14; // Dyson fan
		/**
		 * The only negative code here, outside the 0..14 range of the other categories.
		 */
		int CATEGORY_ARTBOARD	= -1; // 绘图板
		/**
		 * Shares 5 with CATEGORY_GENERIC, so a switch over these codes cannot use both as case
		 * labels, and a value of 5 cannot tell the two apart.
		 */
		int CATEGORY_IPTV		= 5; // 与CATEGORY_GENERIC相同
	}

	public interface STAT_TYPE{
		int STAT_TYPE_UDA		= 0; // User Defined Action
		int STAT_TYPE_UOP		= 1; // User Oper Panel
	}

	// tag number defined for old remote
	public interface PERIPHERAL_CONTROL{
		int TAG_104_NAME		= 0; // Name of peripheral
		int TAG_104_MAC			= 1; // MAC address of peripheral
	}

	/**
	 * These codes lie in 33..45 and do not overlap CATEGORY. Several names repeat CATEGORY's under
	 * different numbers, so callers must know which table a value came from.
	 */
	public interface CATEGORY_II{
		int CATEGORY_NW			= 36; // 网络机顶盒
		int CATEGORY_IPTV		= 37; // IPTV
		int CATEGORY_DVD		= 38;
		int CATEGORY_FAN		= 39;
		int CATEGORY_PROJECTOR	= 40;
		int CATEGORY_STEREO		= 41;
		int CATEGORY_LIGHT		= 42;
		int CATEGORY_BSTB		= 43; // Blu Ray
		int CATEGORY_CLEAN_ROBOT= 44; // 扫地机器人
		int CATEGORY_AIR_CLEANER= 45; // 空气净化
		int CATEGORY_AC			= 33;
		int CATEGORY_TV			= 34;
		int CATEGORY_STB		= 35;
	}

	/**
	 * Reads each config key on its own. A null or empty value, which TextUtils.isEmpty treats
	 * alike, leaves the current field unchanged, so a missing param keeps the default or an
	 * earlier override.
	 */
	public static void updateConstantParam(Context context){
		// Get updated UCON_NAME and UCON_CENTER_NAME
		String uconName = MobclickAgent.getConfigParams(context, UCON_NAME_KEY);
		if(!TextUtils.isEmpty(uconName)){
			Log.d(TAG, UCON_NAME_KEY + "=" + uconName);
			UCON_NAME = uconName;
		}

		String uconCenterName = MobclickAgent.getConfigParams(context, UCON_CENTER_NAME_KEY);
		if(!TextUtils.isEmpty(uconCenterName)){	
			Log.d(TAG, UCON_CENTER_NAME_KEY + "=" + uconCenterName);
			UCON_CENTER_NAME = uconCenterName;
		}

		// update url
		String urlBase = MobclickAgent.getConfigParams(context, URL_BASE_KEY);
		if(!TextUtils.isEmpty(urlBase)){	
			Log.d(TAG, URL_BASE_KEY + "=" + urlBase);
			// URL_BASE is assigned before updateURL runs so that the application sees the new
			// base. The cast requires the application context to be a UCONApplication, otherwise a
			// ClassCastException is thrown.
			URL_BASE = urlBase;
			((UCONApplication) context.getApplicationContext()).updateURL();
		}

		// update remote protocol download url
		String url = MobclickAgent.getConfigParams(context, REMOTE_PROTOCOL_DOWNLOAD_URL_KEY);
		if(!TextUtils.isEmpty(url)){	
			Log.d(TAG, REMOTE_PROTOCOL_DOWNLOAD_URL_KEY + "=" + url);
			REMOTE_PROTOCOL_DOWNLOAD_URL = url;
		}
		String url_ii = MobclickAgent.getConfigParams(context, REMOTE_PROTOCOL_DOWNLOAD_URL_KEY_II);
		if(!TextUtils.isEmpty(url_ii)){
			Log.d(TAG, REMOTE_PROTOCOL_DOWNLOAD_URL_KEY_II + "=" + url_ii);
			REMOTE_PROTOCOL_DOWNLOAD_URL_II = url_ii;
		}
	}

	/**
	 * Each DEVICE_ code except APP_UPDATE's is its APP_ counterpart plus 800, for example
	 * APP_REBOOT "002" and DEVICE_REBOOT "802"; APP_UPDATE "004" has no device code.
	 */
	public interface SOCKET{
		static final int PORT						= 7000;

		static final String APP_TICK				= "000";
		static final String APP_GET_PDSN			= "001";
		static final String APP_REBOOT				= "002";
		static final String APP_STUDY_IRDA			= "003";
		static final String APP_UPDATE				= "004";

		static final String DEVICE_TICK				= "800";
		static final String DEVICE_PDSN				= "801";
		static final String DEVICE_REBOOT			= "802";
		static final String DEVICE_STUDY_IRDA		= "803";
	}


	/**
	 * If the package lookup throws, versionName stays empty and the result is just
	 * "UCON_Android_V" plus any suffix. Example: version 2.4.0 under a Traditional Chinese locale
	 * gives "UCON_Android_V2.4.0_TW", under Simplified Chinese "UCON_Android_V2.4.0", and
	 * otherwise "UCON_Android_V2.4.0_IN".
	 */
	public static void updateUserAgent(final Context context){
		String versionName = "";
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// getLocale may be called twice here; each call reads the default locale again.
		if(LANGUAGE_CN == SystemUtils.getLocale(context)){
			Log.d(TAG, "This APP is running in Simplified Chinese environment");
			USER_AGENT = "UCON_Android_V" +versionName;
		}else if(LANGUAGE_TW == SystemUtils.getLocale(context)){
			Log.d(TAG, "This APP is running in Traditional Chinese environment");
			USER_AGENT = "UCON_Android_V" +versionName+"_TW";
		}else{
			Log.d(TAG, "This APP is running in environment other than Chinese");
			USER_AGENT = "UCON_Android_V" +versionName+"_IN";
		}
		Log.d(TAG, "UA = " + USER_AGENT);
	}

}
