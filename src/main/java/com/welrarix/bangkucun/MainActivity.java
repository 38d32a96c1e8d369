/*
 * Hosts a web app in an AgentWeb-managed WebView and connects it to native features. A broadcast
 * receiver turns scan, pay, share, login and push-registration events into JavaScript calls. The
 * WebViewClient routes payment, dial and ordinary links, and the chrome client shows alerts and
 * file choosers. File choosing and image saving go through checkPermissions first, and
 * onPermissionGranted continues by request code; the picker result comes back in onActivityResult
 * and becomes a media-store Uri for the pending filePathCallback. The activity relaunches itself
 * with a url extra to reset, and that extra also skips the splash overlay.
 */
package com.welrarix.bangkucun;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import cn.jpush.android.api.JPushInterface;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.just.agentweb.AgentWeb;
import com.just.agentweb.DefaultWebClient;
import com.luck.picture.lib.PictureSelectionModel;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.PostRequest;
import com.welrarix.bangkucun.media.picker.GlideEngine;
import com.welrarix.bangkucun.zxing.activity.CaptureActivity;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    private View splashView;
    private ViewGroup splashParent;
    /**
     * Wait after a page finishes before the splash overlay is removed, so 2000 keeps it visible
     * two seconds past load.
     */
    private int splashDelayMillis = 2000;
    private String userId;//用户id
    private String pushRegistrationId;//极光推送id
    /**
     * Start page, replaced in onCreate by a non-empty url extra; it is also where plain-text data
     * URLs, self-restarts and the web payment Referer header point.
     */
    private String homeUrl = "https://app.shop.example";
    /**
     * Last http or https URL that shouldOverrideUrlLoading saw outside the excluded chat host;
     * onBackPressed reloads it when leaving that host.
     */
    private String currentUrl = homeUrl;

    private WebView webView;
    FrameLayout webContainer;
    private AgentWeb agentWeb;
    private JsBridge jsBridge;

    /**
     * Set when a payment-app scheme URL is launched; a second such URL while it is set restarts
     * the activity on homeUrl instead of launching again.
     */
    private boolean alipayPending;

    /**
     * Accepts only the actions registered in onCreate and forwards most of them to the page as
     * JavaScript calls; those events are dropped while agentWeb is null, while the push and login
     * events only store state.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("handleDecode_scan".equals(intent.getAction())) {
                if (agentWeb != null) {
                    Log.e("====", intent.getExtras().getString("result"));
                    String qr_text = intent.getExtras().getString("result");
                    // The decoded text from the result extra goes to the page's qr_text function.
                    agentWeb.getJsAccessEntrace().quickCallJs("qr_text", qr_text);
                }
            } else if ("action_pay".equals(intent.getAction())) {
                if (agentWeb != null) {
                    // Only the three known statuses reach payCallback; any other status value is
                    // ignored.
                    if ("SUCCESS".equals(intent.getStringExtra("status"))) {
                        agentWeb.getJsAccessEntrace().quickCallJs("payCallback", "SUCCESS");
                    } else if ("FAIL".equals(intent.getStringExtra("status"))) {
                        agentWeb.getJsAccessEntrace().quickCallJs("payCallback", "FAIL");
                    } else if ("CANCEL".equals(intent.getStringExtra("status"))) {
                        agentWeb.getJsAccessEntrace().quickCallJs("payCallback", "CANCEL");
                    }
                }
            } else if ("action_share".equals(intent.getAction())) {
                if (agentWeb != null && jsBridge.getShareBean() != null) {
                    agentWeb.getJsAccessEntrace().quickCallJs("shareBySDK", jsBridge.getShareBean().getShareData());
                }
            } else if ("JPUSH_REGISTER".equals(intent.getAction())) {
                pushRegistrationId = intent.getStringExtra("registrationId");
                Log.e("registrationId--->", pushRegistrationId + " >>>onReceive: " + pushRegistrationId);
                // Alias binding needs both the registration id and the user id, so whichever of
                // JPUSH_REGISTER and LOGINED arrives second calls setAlias, and the LOGINED branch
                // below mirrors this check.
                if (!TextUtils.isEmpty(userId)) {
                    JPushInterface.setAlias(MainActivity.this, AliasHelper.toSequence(userId), userId);
                }
            } else if ("LOGINED".equals(intent.getAction())) {
                userId = intent.getStringExtra("id");
                Log.e("id--->", pushRegistrationId + " == onReceive: " + userId);
                if (!TextUtils.isEmpty(pushRegistrationId)) {
                    JPushInterface.setAlias(MainActivity.this, AliasHelper.toSequence(userId), userId);
                }
            } else if ("action_login".equals(intent.getAction())) {
                if (agentWeb != null) {
                    // The login code extra is handed to the page's gainAppWxLogin function.
                    agentWeb.getJsAccessEntrace().quickCallJs("gainAppWxLogin", intent.getStringExtra("code"));
                }
            }
        }
    };
    /**
     * Hides the splash after the first load, refuses pages with certificate errors and takes over
     * every navigation: shouldOverrideUrlLoading always returns true, either loading the URL
     * itself or handing it to another app.
     */
    private WebViewClient webClient = new WebViewClient() {

        /**
         * WebView加载完成
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // 隐藏启动图
            if (splashView != null) {
                // Removal is delayed by splashDelayMillis, and clearing splashView afterwards
                // stops later page loads from scheduling it again.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        splashParent.removeView(splashView);
                        splashView = null;
                    }
                }, splashDelayMillis);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                WebSettings webSettings = view.getSettings();
                // From Lollipop on, mixed content is turned off for this WebView before the
                // failing load is cancelled rather than allowed to proceed.
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            }
            //证书有误时不继续加载
            handler.cancel();
        }

        /**
         * @return true 当前 WebView 终止加载该 URL
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                url = request.getUrl().toString();
            } else {
                url = request.toString();
            }
            // A URL carrying plain-text data is swapped for homeUrl, so that navigation goes to
            // the start page.
            if (url.contains("data:text/plain")) {
                url = homeUrl;
            }
            Log.e("url", "shouldOverrideUrlLoading: " + url);
            // Only web URLs off the excluded host are recorded, so an https page updates
            // currentUrl while a tel: link does not.
            if (!url.contains("http://p.qiao.baidu.com")) {
                if (url.startsWith("http") || url.contains("https")) {
                    currentUrl = url;
                }
            }
            // A web-payment scheme URL is blanked, so it matches none of the branches below and
            // reaches loadUrl as an empty string.
            if (url.contains("weixin://wap/pay?")) {
                url = "";
            }
            Log.e("shouldO", "shouldOverrideUrlLoading: " + url);
            // A second payment-app URL while one is pending restarts this activity on homeUrl with
            // no transition animation and finishes the current instance.
            if (alipayPending && url.contains("alipays://platformapi")) {
                alipayPending = false;
                // 唤端回来
                Intent intent = new Intent(MainActivity.this, MainActivity.class);
                intent.putExtra("url", homeUrl);
                MainActivity.this.startActivity(intent);
                MainActivity.this.overridePendingTransition(0, 0);
                MainActivity.this.finish();
                return true;
            }
            // The first payment-app URL goes to whichever app handles the scheme; if none can, the
            // exception is only printed and the flag stays set.
            if (url.contains("alipays://platformapi")) {
                alipayPending = true;
                // 支付宝
                try {
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    MainActivity.this.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
            // The web payment page is loaded here with homeUrl as its Referer header.
            if (url.contains("https://wx.tenpay.com/cgi-bin/mmpayweb-bin")) {
                Map<String, String> extraHeaders = new HashMap<>();
                extraHeaders.put("Referer", homeUrl);
                view.loadUrl(url, extraHeaders);
                Log.e("微信支付的", "微信支付的: " + url);
                return true;
            }
            // Dial links open the system handler, and every other URL, external schemes included,
            // is loaded directly in this WebView.
            if (url.startsWith("tel:")) {
                // 处理拨号问题
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                return true;
            } else {
                view.loadUrl(url);
                return true;
            }
        }
    };
    /**
     * Replaces JavaScript alerts with a native dialog and sends file inputs through the permission
     * check to the media picker.
     */
    private WebChromeClient chromeClient = new WebChromeClient() {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) { //注意此处覆盖的是onJsAlert方法
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle("  ");
            builder.setMessage(message);
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    di.dismiss();
                    result.confirm();
                }
            });
            AlertDialog dialog = builder.create();

            dialog.show();

            // Returning true marks the alert as handled, and the page's alert call completes only
            // when confirm() runs from the button.
            return true;
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // A chooser callback still open from an earlier request is answered with null first,
            // so it completes before the new callback replaces it.
            if (MainActivity.this.filePathCallback != null) {
                MainActivity.this.filePathCallback.onReceiveValue(null);
                MainActivity.this.filePathCallback = null;
            }
            MainActivity.this.filePathCallback = filePathCallback;
            if (fileChooserParams.getAcceptTypes() != null && fileChooserParams.getAcceptTypes().length > 0) {
                acceptType = fileChooserParams.getAcceptTypes()[0];
            }
            // The picker opens from onPermissionGranted under code 101, and onActivityResult must
            // later answer the stored callback.
            MainActivity.this.checkPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 101);
            return true;
        }
    };
    private ValueCallback<Uri[]> filePathCallback;
    private String acceptType = "image/*";

    /**
     * Time of the back press that showed the exit hint; a second press within 2000 ms leaves the
     * activity.
     */
    private long lastBackPressTime = 0;

    @Override
    public void onBackPressed() {
        // Back walks the WebView history when possible, but on the excluded chat host it reloads
        // currentUrl, or homeUrl if that is empty, instead.
        if (agentWeb.getWebCreator().getWebView().canGoBack()) {
            if (agentWeb.getWebCreator().getWebView().getUrl().contains("http://p.qiao.baidu.com")) {
                agentWeb.getWebCreator().getWebView().loadUrl(TextUtils.isEmpty(currentUrl) ? homeUrl : currentUrl);
            } else {
                agentWeb.getWebCreator().getWebView().goBack();
            }
        } else {
            // With presses at 0 and 1500 ms the second exits; with presses at 0 and 2500 ms the
            // second only shows the hint again and resets the timestamp.
            if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                ToastUtil.show(getApplicationContext(), "再按一次退出");
                lastBackPressTime = System.currentTimeMillis();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("handleDecode_scan");
        intentFilter.addAction("action_pay");
        intentFilter.addAction("action_share");
        intentFilter.addAction("JPUSH_REGISTER");
        intentFilter.addAction("LOGINED");
        intentFilter.addAction("action_login");
        // Senders must hold the package's BROADCAST permission to reach the receiver, which
        // onDestroy unregisters.
        registerReceiver(messageReceiver, intentFilter, getPackageName() + ".permission.BROADCAST", null);


        disableHiddenApiWarning();
        String url = getIntent().getStringExtra("url");
        // A url extra becomes homeUrl and skips the splash; otherwise the splash layout is drawn
        // over the content view until onPageFinished removes it.
        if (!TextUtils.isEmpty(url)) {
            homeUrl = url;
        } else {
            splashParent = findViewById(android.R.id.content);
            splashView = LayoutInflater.from(this).inflate(R.layout.activity_splash, null);
            ImageView iv_src = splashView.findViewById(R.id.iv_src);
            Glide.with(this)
                    .load(R.drawable.splash)
                    .into(iv_src);
            splashParent.addView(splashView);
        }

        webContainer = findViewById(R.id.layout_container);
        // AgentWeb builds the WebView inside layout_container with the clients above and starts
        // loading homeUrl, so homeUrl must be settled from the intent before this call.
        agentWeb = AgentWeb.with(this)
                .setAgentWebParent(webContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                .closeIndicator()
                .setWebViewClient(webClient)
                .setWebChromeClient(chromeClient)
                .setSecurityType(AgentWeb.SecurityType.DEFAULT_CHECK)
                .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.DERECT)
                .createAgentWeb()
                .ready()
                .go(homeUrl);

        jsBridge = new JsBridge(agentWeb, this);

        // The bridge object is exposed to page scripts under the name android.
        agentWeb.getJsInterfaceHolder().addJavaObject("android", jsBridge);

        webView = agentWeb.getWebCreator().getWebView();
        // Page media may start playing without a user tap.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // 长按图片：取得存储权限后询问是否保存
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Only long presses on images are consumed; other targets return false so the
                // default handling runs.
                int type = webView.getHitTestResult().getType();
                if (type != WebView.HitTestResult.IMAGE_TYPE && type != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    return false;
                }
                checkPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                return true;
            }
        });
    }

    @Override
    public void onDestroy() {
        if (messageReceiver != null) {
            unregisterReceiver(messageReceiver);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On every resume, an empty URL, a blank page or one of the payment pages makes the
        // activity restart itself on homeUrl without animation.
        String url = agentWeb.getWebCreator().getWebView().getUrl();
        Log.e("url", "onResume: " + url);
        if (TextUtils.isEmpty(url) || url.contains("about:blank") || url.contains("https://mapi.alipay.com/gateway.do?") || url.contains("https://wx.tenpay.com/cgi-bin/mmpayweb-bin") || url.contains("weixin://wap/pay?")) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("url", homeUrl);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        super.onPermissionGranted(requestCode);
        if (requestCode == 101) {
            // Gallery type follows acceptType: anything containing image shows images and any
            // other type shows videos, with single choice, camera entry, no crop and compression
            // with a minimum size of 500.
            PictureSelectionModel selectionModel = PictureSelector.create(this).openGallery(acceptType.contains("image") ? PictureMimeType.ofImage() : PictureMimeType.ofVideo());
            selectionModel.imageEngine(GlideEngine.getInstance());
            selectionModel.selectionMode(PictureConfig.SINGLE);
            selectionModel.isCamera(true);
            selectionModel.isZoomAnim(true);
            selectionModel.imageSpanCount(3);
            selectionModel.isPreviewImage(true);
            selectionModel.isEnableCrop(false);
            selectionModel.isCompress(true);
            selectionModel.minimumCompressSize(500);
            selectionModel.forResult(PictureConfig.CHOOSE_REQUEST);
        } else if (requestCode == 100) {
            // The hit test is read again because the permission request sits between the long
            // press and this call, and the target must still be an image.
            WebView.HitTestResult hitTestResult = webView.getHitTestResult();
            if (hitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE ||
                    hitTestResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                String imageUrl = hitTestResult.getExtra();
                ImageDownloader imageDownloader = new ImageDownloader(this);
                imageDownloader.showSaveImageDialog(imageUrl);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == PictureConfig.CHOOSE_REQUEST) {
            // Only the first item is used, as in SINGLE mode. For images the compressed path wins
            // over the cropped path and then the version-appropriate original path, while videos
            // take only the last choice.
            LocalMedia mediaBean = PictureSelector.obtainMultipleResult(data).get(0);
            String path;
            if (acceptType.contains("image")) {
                if (mediaBean.isCompressed()) {
                    path = mediaBean.getCompressPath();
                } else if (mediaBean.isCut()) {
                    path = mediaBean.getCutPath();
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        path = mediaBean.getAndroidQToPath();
                    } else {
                        path = mediaBean.getPath();
                    }
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    path = mediaBean.getAndroidQToPath();
                } else {
                    path = mediaBean.getPath();
                }
            }
            // An empty path answers the chooser with null so the page's file input is released.
            if (TextUtils.isEmpty(path)) {
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                    filePathCallback = null;
                }
                return;
            }
            if (filePathCallback == null) {
                return;
            }
            // getMediaUri turns the path into a content Uri and can return null for a missing
            // file, which is then passed on inside the array.
            Uri[] result = new Uri[]{getMediaUri(MainActivity.this, new File(path), acceptType)};
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(result);
                filePathCallback = null;
            }


        } else if (resultCode == RESULT_CANCELED && requestCode == PictureConfig.CHOOSE_REQUEST) {
            // A cancelled picker also completes the chooser with null.
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            }

        } else if (requestCode == 103 && resultCode == RESULT_OK) {
            // The branches from here on need RESULT_OK and read the data string extra, the key
            // PermissionActivity puts in its result; 103 wraps a single path in a list, while 108
            // parses a JSON array of paths with Gson.
            ImagePathHandler imagePathHandler = new ImagePathHandler(this);
            ArrayList<String> arrayList = new ArrayList<>();
            arrayList.add(data.getStringExtra("data"));
            imagePathHandler.handlePaths(arrayList);
        } else if (requestCode == 108 && resultCode == RESULT_OK) {
            ImagePathHandler imagePathHandler = new ImagePathHandler(this);
            List<String> arrayList = new Gson().fromJson(data.getStringExtra("data"), new TypeToken<List<String>>() {
            }.getType());
            imagePathHandler.handlePaths(arrayList);
        } else if (requestCode == 104 && resultCode == RESULT_OK) {
            startActivity(new Intent(this, CaptureActivity.class));
        } else if (requestCode == 105 && resultCode == RESULT_OK) {
            jsBridge.downloadImage(data.getStringExtra("data"));
        } else if (requestCode == 107 && resultCode == RESULT_OK) {
            jsBridge.saveImage(data.getStringExtra("data"));
        } else if (requestCode == 106 && resultCode == RESULT_OK) {
            jsBridge.reportDeviceId();
        } else if (resultCode == RESULT_OK && requestCode == 110) {
            // 110 and 111 each pick one video, upload it and report to the page, and differ only
            // in how the reply is handled; dataStr must be a JSON object giving host, the form
            // field name key, token and optionally successCode.
            final String dataStr = data.getStringExtra("data");

            PictureSelectionModel selectionModel = PictureSelector.create(this).openGallery(PictureMimeType.ofVideo());
            selectionModel.imageEngine(GlideEngine.getInstance());
            selectionModel.selectionMode(PictureConfig.SINGLE);
            selectionModel.isCamera(true);
            selectionModel.isZoomAnim(true);
            selectionModel.imageSpanCount(3);
            selectionModel.isPreviewImage(true);
            selectionModel.isEnableCrop(false);
            selectionModel.isCompress(true);
            selectionModel.minimumCompressSize(500);
            selectionModel.forResult(new OnResultCallbackListener<LocalMedia>() {
                @Override
                public void onResult(List<LocalMedia> result) {
                    if (result.size() > 0) {
                        LocalMedia mediaBean = result.get(0);
                        String path;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            path = mediaBean.getAndroidQToPath();
                        } else {
                            path = mediaBean.getPath();

                        }
                        Log.e("path ", "onResult: " + path);
                        try {
                            if (agentWeb != null) {
                                // The page hears uploaded before dataStr is parsed, so a malformed
                                // dataStr only prints the exception after that call.
                                agentWeb.getJsAccessEntrace().quickCallJs("uploaded");
                            }
                            final JSONObject object = new JSONObject(dataStr);
                            String host = object.optString("host");    //上传地址
                            String key = object.optString("key");
                            String token = object.optString("token");
                            final PostRequest request = OkGo.post(host)
                                    .params(key, new File(path));
                            request.params("token", token);
                            request.execute(new StringCallback() {
                                @Override
                                public void onSuccess(String body, Call call, Response response) {
                                    // successCode defaults to "0". When the reply's code equals
                                    // it, data.video and msg go to chooseVideoCallback; otherwise
                                    // an empty video and msg go. A reply with code 0 and no
                                    // successCode counts as success.
                                    String successCode = object.optString("successCode");
                                    if (TextUtils.isEmpty(successCode)) {
                                        successCode = "0";
                                    }
                                    try {
                                        JSONObject jsonObject = new JSONObject(body);
                                        String code = jsonObject.optString("code");
                                        String msg = jsonObject.optString("msg");

                                        if (successCode.equals(code)) {
                                            String data = jsonObject.optString("data");
                                            JSONObject jsonObject1 = new JSONObject(data);
                                            String video = jsonObject1.optString("video");
                                            if (agentWeb != null) {
                                                agentWeb.getJsAccessEntrace().quickCallJs("chooseVideoCallback", video, msg);
                                            }
                                        } else {
                                            if (agentWeb != null) {
                                                agentWeb.getJsAccessEntrace().quickCallJs("chooseVideoCallback", "", msg);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        // An unparsable reply or data field reports a generic
                                        // upload failure to the page.
                                        e.printStackTrace();
                                        if (agentWeb != null) {
                                            agentWeb.getJsAccessEntrace().quickCallJs("chooseVideoCallback", "", "上传失败");
                                        }
                                    }

                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onCancel() {

                }
            });
        } else if (resultCode == RESULT_OK && requestCode == 111) {
            // Same pick and upload as 110, but the raw response body goes to chooseVideoCallbackQN
            // without any check of its code.
            final String dataStr = data.getStringExtra("data");

            PictureSelectionModel selectionModel = PictureSelector.create(this).openGallery(PictureMimeType.ofVideo());
            selectionModel.imageEngine(GlideEngine.getInstance());
            selectionModel.selectionMode(PictureConfig.SINGLE);
            selectionModel.isCamera(true);
            selectionModel.isZoomAnim(true);
            selectionModel.imageSpanCount(3);
            selectionModel.isPreviewImage(true);
            selectionModel.isEnableCrop(false);
            selectionModel.isCompress(true);
            selectionModel.minimumCompressSize(500);
            selectionModel.forResult(new OnResultCallbackListener<LocalMedia>() {
                @Override
                public void onResult(List<LocalMedia> result) {
                    if (result.size() > 0) {
                        LocalMedia mediaBean = result.get(0);
                        String path;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            path = mediaBean.getAndroidQToPath();
                        } else {
                            path = mediaBean.getPath();

                        }
                        Log.e("path ", "onResult: " + path);
                        try {
                            if (agentWeb != null) {
                                agentWeb.getJsAccessEntrace().quickCallJs("uploaded");
                            }
                            JSONObject object = new JSONObject(dataStr);
                            String host = object.optString("host");    //上传地址
                            String key = object.optString("key");
                            String token = object.optString("token");
                            final PostRequest request = OkGo.post(host)
                                    .params(key, new File(path));
                            request.params("token", token);
                            request.execute(new StringCallback() {
                                @Override
                                public void onSuccess(String body, Call call, Response response) {
                                    if (agentWeb != null) {
                                        Log.e("onSuccess = > ", "onSuccess: " + body);
                                        agentWeb.getJsAccessEntrace().quickCallJs("chooseVideoCallbackQN", body);
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onCancel() {

                }
            });
        }


    }

    /**
     * Uses reflection to make the PackageParser$Package string constructor accessible and to set
     * the current ActivityThread's mHiddenApiWarningShown field to true; each try block fails
     * independently and only prints its exception.
     */
    private void disableHiddenApiWarning() {
        try {
            Class<?> clazz = Class.forName("android.content.pm.PackageParser$Package");
            Constructor<?> declaredConstructor = clazz.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Class<?> cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            Object activityThread = declaredMethod.invoke(null);
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据文件获取其在媒体库中的Uri，媒体库中没有时插入
     *
     * @param context 上下文
     * @param imageFile 图片或视频文件
     * @param type 文件类型，含"video"时按视频处理
     * @return 返回文件Uri，文件不存在时返回null
     */
    public static Uri getMediaUri(Context context, File imageFile, String type) {
        String imagePath = imageFile.getAbsolutePath();
        //1.检查MediaStore
        Uri mUri =
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // The image table is always queried first, and for a video type that cursor is closed and
        // replaced by a query on the video table; both match the DATA column against the absolute
        // path.
        Cursor cursor =
                context.getContentResolver().query(mUri, new String[]{MediaStore.Images.Media._ID},
                        MediaStore.Images.Media.DATA + "=? ", new String[]{imagePath}, null);
        if (type.contains("video")) {
            if (cursor != null) cursor.close();
            cursor =
                context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Video.Media._ID},
                        MediaStore.Video.Media.DATA + "=? ", new String[]{imagePath}, null);
        }

        // A matching row's id is appended to the base Uri as its last segment, so id 42 in the
        // video table ends in /42.
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            Uri baseUri = Uri.parse("content://media/external/images/media");
            if (type.contains("video")) {
                baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            }
            return Uri.withAppendedPath(baseUri, "" + id);
        } else {
            if (cursor != null) cursor.close();
            //2.检查真实路径
            if (imageFile.exists()) {
                // A file that exists but is not in the store is inserted with only its path, and
                // the new row's Uri is returned.
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, imagePath);
                if (type.contains("video")) {
                    values.put(MediaStore.Video.Media.DATA, imagePath);
                }
                return context.getContentResolver().insert(
                        type.contains("video") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                //3.都不存在 返回null
                return null;
            }
        }
    }
}
