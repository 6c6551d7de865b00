/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk), which no registry serves.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
	boolean registerApp(String appId);

	/**
	 * Hands the request to the WeChat app; false when it is not installed.
	 */
	boolean sendReq(BaseReq req);

	/**
	 * Hands the WeChat app's answer in the intent to the handler; false when the intent holds
	 * none.
	 */
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
