package com.welrarix.bangkucun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Launches MainActivity as Android does and works its page's bridge as the page would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String HOME = "https://app.shop.example";

    protected ActivityController<MainActivity> controller;
    protected MainActivity main;
    protected WebView webView;
    protected JsBridge bridge;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        webView = (WebView) ((FrameLayout) main.findViewById(R.id.layout_container)).getChildAt(0);
        bridge = (JsBridge) shadowOf(webView).getJavascriptInterface("android");
    }

    /** The JavaScript the app last ran in the page. */
    protected String lastJs() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** A link followed in the page, as the web view hands it to the app's client. */
    protected boolean follow(final String url) {
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request);
    }

    /** The bridge's PermissionActivity for requestCode: the user grants, its answer goes back to MainActivity. */
    protected void grant(int requestCode) {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        PermissionActivity permissionActivity = Robolectric.buildActivity(PermissionActivity.class, request.intent).create().get();
        String[] permissions = request.intent.getStringArrayExtra("PERMISSIONS");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        int[] results = new int[permissions.length];
        permissionActivity.onRequestPermissionsResult(505, permissions, results);
        assertTrue(permissionActivity.isFinishing());
        shadowOf(main).receiveResult(request.intent, shadowOf(permissionActivity).getResultCode(),
                shadowOf(permissionActivity).getResultIntent());
    }

    /** Runs the main looper until done holds (work on other threads posts back to it). */
    protected static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.call());
    }
}
