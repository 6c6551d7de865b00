/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk), which no registry serves.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
	boolean registerApp(String appId);

	/**
	 * Hands the request to the WeChat app; false when it is not installed.
	 */
	boolean sendReq(BaseReq req);
}
