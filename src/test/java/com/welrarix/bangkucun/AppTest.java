package com.welrarix.bangkucun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.luck.picture.lib.tools.DoubleUtils;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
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
        // setup drives create, start and resume in order, as Android does.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // The web view is taken to be the first child of the container.
        webView = (WebView) ((FrameLayout) main.findViewById(R.id.layout_container)).getChildAt(0);
        // The object the page reaches under the name "android".
        bridge = (JsBridge) shadowOf(webView).getJavascriptInterface("android");
    }

    @Before
    public void allowPictureSelectorAgain() throws Exception {
        // PictureSelector ignores a second call within 800 ms as a double click
        Field lastClickTime = DoubleUtils.class.getDeclaredField("lastClickTime");
        lastClickTime.setAccessible(true);
        // Reset to 0 so the first picker call in each test is accepted.
        lastClickTime.setLong(null, 0);
    }

    /** The JavaScript the app last ran in the page. */
    protected String lastJs() {
        // Runs posted main-thread work first, so JavaScript evaluated from callbacks is seen.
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
        PermissionActivity permissionActivity = Robolectric.buildActivity(PermissionActivity.class, request.intent).setup().get();
        // PermissionActivity may finish by itself when nothing is missing. Otherwise it asked with
        // code 505, which is granted here.
        if (!permissionActivity.isFinishing()) {
            grantAsked(permissionActivity, 505);
        }
        assertTrue(permissionActivity.isFinishing());
        // Cleared so later checks see only activities started after this.
        shadowOf(main).clearNextStartedActivities();
        shadowOf(main).receiveResult(request.intent, shadowOf(permissionActivity).getResultCode(),
                shadowOf(permissionActivity).getResultIntent());
    }

    /** The user grants what activity last asked for. */
    protected static void grantAsked(Activity activity, int requestCode) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // new int[n] is all zeros, which is PERMISSION_GRANTED for every permission.
        activity.onRequestPermissionsResult(requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
    }

    /** A web server on this machine whose every path answers with handler. */
    protected static String serve(HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port, which is returned in the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Runs the main looper until done holds (work on other threads posts back to it). */
    protected static void await(Callable<Boolean> done) throws Exception {
        // At most 200 rounds of 25 ms, about 5 s, before the final assert fails.
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.call());
    }
}
