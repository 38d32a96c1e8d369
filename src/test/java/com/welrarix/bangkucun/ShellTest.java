/*
 * Robolectric tests for the main web-shell screen, built on the fields inherited from AppTest: the
 * launched MainActivity main, its WebView, its lifecycle controller, the JavaScript bridge object
 * and the HOME URL. Each test calls the shadow WebView's clients, the back key, lifecycle steps or
 * bridge methods directly. It then checks the URL loaded, the intent started, a dialog or toast,
 * or the last script run in the page through lastJs. Time on the main looper only moves when a
 * test idles it, so delayed work such as removing the splash happens exactly when the test allows.
 * Bridge calls that need a permission are followed by grant with a request code.
 */
package com.welrarix.bangkucun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1–5, 8, 9, 13, 16 and 24: the web shell. */
public class ShellTest extends AppTest {

    @Test
    public void launcherShowsSplashOverHomePageWithBridge() {
        // With no url extra, the launcher loads HOME at once and puts the splash view iv_src on
        // top of the page.
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
        assertNotNull(main.findViewById(R.id.iv_src));
        assertNotNull(bridge);
        // The splash must still be there 1900 ms after onPageFinished and gone by 2100 ms. The
        // app's delay therefore has to fall in that window, and moving it past either bound fails
        // this test.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, HOME);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNotNull(main.findViewById(R.id.iv_src));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNull(main.findViewById(R.id.iv_src));
    }

    @Test
    public void launchWithUrlHasNoSplashAndLoadsIt() {
        // A url extra is also what the app's own restart intents carry (see the back and resume
        // tests below). With one, no splash is shown and that URL is loaded instead of HOME.
        Intent intent = new Intent(main, MainActivity.class).putExtra("url", HOME + "/cart");
        MainActivity other = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertNull(other.findViewById(R.id.iv_src));
        // The WebView is reached as the first child of layout_container, because this second
        // activity has no test field of its own.
        WebView otherWebView = (WebView) ((FrameLayout) other.findViewById(R.id.layout_container)).getChildAt(0);
        assertEquals(HOME + "/cart", shadowOf(otherWebView).getLastLoadedUrl());
    }

    @Test
    public void httpLinksLoadInTheApp() {
        // An in-app http link is loaded by the app into the same WebView, and follow is expected
        // to report it as handled.
        assertTrue(follow(HOME + "/goods/7"));
        assertEquals(HOME + "/goods/7", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void specialLinksLeaveTheWebViewOrAreDropped() {
        // A tel: link is not loaded as a page; it becomes an ACTION_VIEW intent carrying the same
        // URI.
        follow("tel:10086");
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());

        // The tenpay checkout URL is loaded with a Referer header equal to HOME.
        follow("https://wx.tenpay.com/cgi-bin/mmpayweb-bin/checkmweb?prepay_id=1");
        assertEquals(HOME, shadowOf(webView).getLastAdditionalHttpHeaders().get("Referer"));

        follow("weixin://wap/pay?prepayid=1");
        assertEquals("", shadowOf(webView).getLastLoadedUrl());

        // The order matters here. The first alipays: link is handed to another app by an intent
        // with the same URI, while following the same link a second time restarts MainActivity on
        // HOME and finishes this instance. The app therefore keeps state between the two calls.
        follow("alipays://platformapi/startapp?appId=20000067");
        assertEquals("alipays://platformapi/startapp?appId=20000067", shadowOf(main).getNextStartedActivity().getDataString());
        follow("alipays://platformapi/startapp?appId=20000067");
        Intent back = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(HOME, back.getStringExtra("url"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void sslErrorsCancelTheLoad() {
        // The handler only records cancel(). onReceivedSslError must cancel rather than proceed,
        // and mixed content must be set to never allowed.
        final AtomicBoolean cancelled = new AtomicBoolean();
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled.set(true);
            }
        }, null);
        assertTrue(cancelled.get());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
    }

    @Test
    public void backGoesBackThenLeavesBaiduChatThenAsksTwiceToExit() {
        // While the WebView reports history, back goes back in it rather than leaving the screen.
        shadowOf(webView).setCanGoBack(true);
        main.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        follow(HOME + "/goods/7");
        // Back from the p.qiao.baidu.com chat page reloads the page open before it, HOME/goods/7,
        // instead of using history.
        follow("http://p.qiao.baidu.com/cps/chat?siteId=1");
        main.onBackPressed();
        assertEquals(HOME + "/goods/7", shadowOf(webView).getLastLoadedUrl());

        // With no history left, the first back only shows the 再按一次退出 toast and the second finishes
        // the activity. Both presses happen with no looper time passing, so they fall inside
        // whatever window the app allows.
        shadowOf(webView).setCanGoBack(false);
        main.onBackPressed();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void resumeOnPayPageRestartsOnHome() {
        // With about:blank as the current URL, a pause and resume cycle must start MainActivity
        // again on HOME and finish this instance.
        webView.loadUrl("about:blank");
        controller.pause().resume();
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(HOME, restart.getStringExtra("url"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void alertShowsNativeDialog() {
        final AtomicBoolean confirmed = new AtomicBoolean();
        // The lambda receives the JsResult's reply, so confirmed becomes true only if pressing the
        // dialog's 确定 button confirms the result.
        JsResult result = new JsResult(r -> confirmed.set(true));
        shadowOf(webView).getWebChromeClient().onJsAlert(webView, HOME, "库存不足", result);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("库存不足", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("确定", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // AlertDialog delivers button clicks through a message on the main looper, so the looper
        // is idled before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(confirmed.get());
    }

    @Test
    public void platformIsReported() {
        bridge.getPlatform();
        assertEquals("platformCallback('qttx')", lastJs());
    }

    @Test
    public void clipboardTextIsHandedToThePage() {
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // The apostrophe in it's A1 must reach the page escaped as \' inside the single-quoted
        // argument, so copied text cannot break the call.
        clipboard.setPrimaryClip(ClipData.newPlainText("code", "it's A1"));
        bridge.call_clipboard_andriod();
        assertEquals("call_clipboard_back('it\\'s A1')", lastJs());
    }

    @Test
    public void deviceIdAfterPhonePermission() {
        // The telephony shadow supplies a device id, and the test expects the callback once
        // grant(106) has been given.
        shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
        bridge.callAndroidImie();
        grant(106);
        assertEquals("getDeviceId('860000000000001')", lastJs());
    }

    @Test
    public void deviceIdFallsBackToAndroidId() {
        // the app reads ANDROID_ID through Settings.System, which Android redirects to Secure and Robolectric keeps apart
        Settings.System.putString(main.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // No telephony device id is set here, so the callback falls back to the ANDROID_ID value
        // a1b2c3 stored above.
        bridge.callAndroidImie();
        grant(106);
        assertEquals("getDeviceId('a1b2c3')", lastJs());
    }

    @Test
    public void cacheSizeIsReportedAndCleaned() throws Exception {
        // The cache is cleaned first so that the size counts only the file written here. 1536 ×
        // 1024 = 1,572,864 bytes, and dividing by 1024 twice gives 1.5, reported with two decimals
        // as 1.50MB.
        bridge.callAndroidCleanCache();
        File page = new File(main.getCacheDir(), "web/page.bin");
        page.getParentFile().mkdirs();
        Files.write(page.toPath(), new byte[1536 * 1024]);
        bridge.callAndroidCacheSize();
        assertEquals("getCacheSizeCallBack('1.50MB')", lastJs());
        bridge.callAndroidCleanCache();
        assertFalse(page.exists());
    }

    @Test
    public void refusedPermissionExplainsAndAsksAgain() {
        Intent intent = new Intent(main, PermissionActivity.class).putExtra("PERMISSIONS", new String[]{Manifest.permission.CAMERA});
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
        String[] permissions = {Manifest.permission.CAMERA};
        int[] denied = {PackageManager.PERMISSION_DENIED};
        // After the first denial, the 无法获取权限 explanation's positive button asks again with the
        // same request code 505 and keeps the activity open.
        activity.onRequestPermissionsResult(505, permissions, denied);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("无法获取权限", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(505, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(activity.isFinishing());

        // After a denial of the repeated request, the dialog's 知道了 button finishes the activity.
        activity.onRequestPermissionsResult(505, permissions, denied);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("知道了", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
