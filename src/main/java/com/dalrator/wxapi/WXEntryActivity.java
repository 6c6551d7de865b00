package com.dalrator.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.dalrator.UCONApplication;

/**
 * Started by the WeChat app with its answer to a sign-in request. An accepted sign-in leaves its
 * code with the application, where the main screen picks it up when it comes back; any other
 * answer leaves an empty code, which ends the sign-in as a failed one.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = WXEntryActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((UCONApplication) getApplication()).api.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d(TAG, "WeChat answered " + resp.getType() + ", errCode " + resp.errCode);
        if (resp instanceof SendAuth.Resp) {
            ((UCONApplication) getApplication()).setRespCode(resp.errCode == BaseResp.ErrCode.ERR_OK ? ((SendAuth.Resp) resp).code : "");
        }
    }
}
