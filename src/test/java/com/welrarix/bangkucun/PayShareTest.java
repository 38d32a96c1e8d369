/*
 * Checks that push alias, WeChat share, login and pay, and Alipay results travel from the page's
 * bridge calls to the SDKs and back into JavaScript run in the page. Each WeChat answer is
 * replayed by starting the matching entry activity with a WeChat-style intent. The test then reads
 * the JavaScript the app last ran. WeChat is not installed here, so each WeChat call first shows
 * the missing-app toast.
 */
package com.welrarix.bangkucun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.welrarix.bangkucun.wxapi.WXEntryActivity;
import com.welrarix.bangkucun.wxapi.WXPayEntryActivity;

import java.util.ArrayList;
import java.util.List;

import cn.jpush.android.service.JPushMessageReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 11, 12 and 20–23: push alias, WeChat, Alipay. */
public class PayShareTest extends AppTest {

    /**
     * Drains the main looper first so that posted work has logged, then returns the messages
     * logged under the JPushInterface tag, in order.
     */
    private static List<String> pushCalls() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JPushInterface")) {
            calls.add(item.msg);
        }
        return calls;
    }

    @Test
    public void aliasIsSetOnceLoginAndRegistrationAreKnown() {
        assertTrue(pushCalls().contains("init " + main.getPackageName()));
        bridge.callAndroidLogined("10086");
        // Login alone sets no alias: while the registration id is unknown, only the init entry is
        // logged.
        assertEquals(1, pushCalls().size());
        Intent registration = new Intent(JPushMessageReceiver.ACTION_REGISTRATION).putExtra(JPushMessageReceiver.EXTRA_REGISTRATION_ID, "reg-1");
        main.sendBroadcast(registration);
        // After the registration broadcast, the alias is set with the sequence AliasHelper
        // derives. For "10086" that is 46730415, giving "setAlias 46730415 10086".
        assertEquals("setAlias " + AliasHelper.toSequence("10086") + " 10086", pushCalls().get(1));
    }

    @Test
    public void logoutDeletesTheAliasAndStopsPush() {
        bridge.callAndroidLogouted("10086");
        List<String> calls = pushCalls();
        // Logout deletes the alias by the same sequence before stopping push; entry 0 is the init
        // from launch.
        assertEquals("deleteAlias " + AliasHelper.toSequence("10086"), calls.get(1));
        assertEquals("stopPush", calls.get(2));
    }

    /** WeChat's answer to this app, delivered to its entry activity as WeChat delivers it. */
    private void answerFromWeChat(Class<? extends Activity> entry, BaseResp resp) {
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        String content = "weixin://sendresp?appid=" + WXEntryActivity.APP_ID;
        // The extras mimic a delivery from the WeChat app. They hold the response fields written
        // by toBundle, plus the token, content, SDK version, sender package, checksum and command
        // type keys.
        Intent intent = new Intent(main, entry).putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", 0x28000000)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, 0x28000000, "com.tencent.mm"))
                .putExtra("_wxapi_command_type", resp.getType());
        // Every entry activity must have finished after handling the answer.
        assertTrue(Robolectric.buildActivity(entry, intent).setup().get().isFinishing());
    }

    private static void assertWeChatMissing() {
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("您未安装微信", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareGoesToWeChatAndItsSuccessReachesThePage() {
        bridge.sharingForAndroidBySDK("{\"title\":\"新品\",\"link\":\"" + HOME + "/goods/7\",\"content\":\"好货\",\"image\":\"\",\"uid\":\"u1\"}");
        // The share data is stored even though WeChat is missing, and the later answer uses it.
        assertWeChatMissing();
        assertEquals(HOME + "/goods/7", bridge.getShareBean().getLink());
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        answerFromWeChat(WXEntryActivity.class, resp);
        // A successful share answer makes the page run shareBySDK with the stored share data, uid
        // included.
        assertEquals("shareBySDK('" + bridge.getShareBean().getShareData() + "')", lastJs());
        assertTrue(lastJs().contains("\"uid\":\"u1\""));
    }

    @Test
    public void weChatLoginCodeReachesThePage() {
        bridge.appWxLoginForAndroid();
        assertWeChatMissing();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "wx-code-1";
        answerFromWeChat(WXEntryActivity.class, resp);
        // The auth code from the login answer is passed straight to gainAppWxLogin.
        assertEquals("gainAppWxLogin('wx-code-1')", lastJs());
    }

    @Test
    public void weChatPayStatusReachesThePage() {
        bridge.call_wx_andriod("{\"appid\":\"wx1\",\"partnerid\":\"p\",\"prepayid\":\"pp\",\"package\":\"Sign=WXPay\",\"noncestr\":\"n\",\"timestamp\":\"1\",\"sign\":\"s\"}");
        assertWeChatMissing();
        // Each pay code is replayed in turn and must map to its status: OK to SUCCESS, user cancel
        // to CANCEL, and a communication error to FAIL.
        int[] codes = {BaseResp.ErrCode.ERR_OK, BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_COMM};
        String[] statuses = {"SUCCESS", "CANCEL", "FAIL"};
        for (int i = 0; i < codes.length; i++) {
            PayResp resp = new PayResp();
            resp.errCode = codes[i];
            answerFromWeChat(WXPayEntryActivity.class, resp);
            assertEquals("payCallback('" + statuses[i] + "')", lastJs());
        }
    }

    @Test
    public void alipayResultReachesThePage() throws Exception {
        // without the Alipay app the SDK answers at once with a failure status
        bridge.call_ali_andriod("app_id=2021000000000000&method=alipay.trade.app.pay&biz_content=%7B%7D&sign=s");
        // The Alipay result is posted back from another thread, so the looper runs until the
        // callback appears.
        await(() -> "payCallback('FAIL')".equals(lastJs()));
    }
}
