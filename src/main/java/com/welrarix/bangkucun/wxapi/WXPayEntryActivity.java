/*
 * Replaces the parent's response handling with payment results. The result code is mapped to
 * SUCCESS, CANCEL or FAIL and sent in an action_pay broadcast.
 */
package com.welrarix.bangkucun.wxapi;

import android.content.Intent;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;

/**
 * 微信支付的回调页：结果以 action_pay 广播交给 MainActivity
 */
public class WXPayEntryActivity extends WXEntryActivity {

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // Any code other than OK or user cancel, such as ERR_COMM, reports FAIL.
            String status = "FAIL";
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                status = "SUCCESS";
            } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                status = "CANCEL";
            }
            Intent intent = new Intent("action_pay");
            intent.putExtra("status", status);
            sendBroadcast(intent);
        }
        finish();
    }
}
