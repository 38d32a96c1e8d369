/*
 * Receives WeChat's callbacks: handleIntent dispatches them to onReq or onResp. A successful login
 * becomes an action_login broadcast with the auth code, and a successful share becomes an
 * action_share broadcast. The activity finishes after each callback.
 */
package com.welrarix.bangkucun.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信登录、分享的回调页：结果转成广播交给 MainActivity
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    public static final String APP_ID = "YOUR_WX_APP_ID";

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, APP_ID, false);
        // When the SDK cannot handle the intent, there is nothing to do, so the page closes at
        // once.
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent current when WeChat calls back into an instance that is already running.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Failed or cancelled responses broadcast nothing.
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            if (resp instanceof SendAuth.Resp) {
                Intent intent = new Intent("action_login");
                intent.putExtra("code", ((SendAuth.Resp) resp).code);
                sendBroadcast(intent);
            } else if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
                sendBroadcast(new Intent("action_share"));
            }
        }
        finish();
    }
}
