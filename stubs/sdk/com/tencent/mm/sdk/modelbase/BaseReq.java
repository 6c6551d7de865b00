/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk), which no registry serves: a request to
 * the WeChat app.
 */
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseReq {
	public String transaction;

	public void toBundle(Bundle bundle) {
		bundle.putString("_wxapi_basereq_transaction", transaction);
	}
}
