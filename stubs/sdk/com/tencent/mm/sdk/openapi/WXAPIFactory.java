/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk), which no registry serves. WeChat itself
 * is not rebuilt: a request goes to the WeChat app's package (com.tencent.mm) as an activity
 * intent whose extras hold the request. The WeChat app answers a sign-in by starting the app's
 * wxapi.WXEntryActivity with the answer's bundle, which handleIntent reads.
 */
package com.tencent.mm.sdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendAuth;

public class WXAPIFactory {
	public static final String WECHAT_PACKAGE = "com.tencent.mm";

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, true);
	}

	public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
		return new IWXAPI() {
			private String mAppId = appId;

			@Override
			public boolean registerApp(String id) {
				mAppId = id;
				return true;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				Bundle bundle = new Bundle();
				req.toBundle(bundle);
				bundle.putString("_wxapi_appid", mAppId);
				Intent intent = new Intent().setPackage(WECHAT_PACKAGE).putExtras(bundle)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					context.startActivity(intent);
					return true;
				} catch (ActivityNotFoundException e) {
					return false;
				}
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				Bundle bundle = intent.getExtras();
				if (bundle == null || bundle.getInt("_wxapi_command_type") != SendAuth.TYPE) {
					return false;
				}
				SendAuth.Resp resp = new SendAuth.Resp();
				resp.fromBundle(bundle);
				handler.onResp(resp);
				return true;
			}
		};
	}
}
