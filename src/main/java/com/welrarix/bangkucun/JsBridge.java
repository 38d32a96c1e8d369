/*
 * Exposes methods to page JavaScript through an AgentWeb WebView and forwards each request to
 * native code. Bridge calls arrive on a WebView background thread, so most methods post their work
 * to a Handler on the main looper, and they reply by calling named page functions through
 * quickCallJs. Flows that need runtime permissions start PermissionActivity for a result from the
 * hosting MainActivity, passing the permission list and the page's payload with a distinct request
 * code per flow. Payment outcomes and login are reported as broadcasts, and shareBean keeps the
 * last parsed share request for the page to read back.
 */
package com.welrarix.bangkucun;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import cn.jpush.android.api.JPushInterface;

import com.alipay.sdk.app.PayTask;
import com.just.agentweb.AgentWeb;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.welrarix.bangkucun.wxapi.WXEntryActivity;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.math.BigDecimal;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsBridge {
    private Context context;

    private AgentWeb agentWeb;

    private ShareBean shareBean;

    /**
     * Bound to the main looper in the constructor, so every Runnable posted through it runs on the
     * UI thread, where WebView and UI calls have to happen.
     */
    private Handler handler;

    public JsBridge(AgentWeb agentWeb, Context context) {
        handler = new Handler(Looper.getMainLooper());/**获取主线程looper**/
        this.agentWeb = agentWeb;
        this.context = context;
    }

    /**
     * Starts WeChat OAuth login: it registers the app id, stops with a toast if WeChat is not
     * installed, then sends an auth request for the user-info scope. The state string is the app
     * name followed by a fixed suffix. The reply is delivered by the WeChat SDK to
     * WXEntryActivity, not to this method.
     */
    @JavascriptInterface
    public void appWxLoginForAndroid() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                final IWXAPI api = WXAPIFactory.createWXAPI(context, WXEntryActivity.APP_ID);
                api.registerApp(WXEntryActivity.APP_ID);
                if (!api.isWXAppInstalled()) {
                    ToastUtil.show(context, "您未安装微信");
                    return;
                }
                final SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = context.getString(R.string.app_name) + "登录";
                api.sendReq(req);
            }
        });

    }

    /**
     * Nothing is returned directly: the answer goes to the page's platformCallback function with a
     * fixed identifier, and the call is skipped while agentWeb is null.
     */
    @JavascriptInterface
    public void getPlatform() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (agentWeb != null) {
                    agentWeb.getJsAccessEntrace().quickCallJs("platformCallback", "qttx");
                }
            }
        });
    }

    /**
     * The order JSON is logged on the bridge thread and then handed to wechatPay on the main
     * thread; see wechatPay for the keys it reads.
     */
    @JavascriptInterface
    public void call_wx_andriod(final String json) {
        Log.e("===result==", Thread.currentThread().getName() + " :    " + json);
        handler.post(new Runnable() {
            @Override
            public void run() {
                wechatPay(json);
            }
        });
    }

    @JavascriptInterface
    public void call_ali_andriod(final String payInfo) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // payV2 blocks until the Alipay flow ends, so it runs on the io scheduler and its
                // result map is delivered back on the main thread. PayTask needs an Activity, so
                // context must be one or the cast throws.
                Observable.create(new ObservableOnSubscribe<Map<String, String>>() {
                    @Override
                    public void subscribe(ObservableEmitter<Map<String, String>> emitter) throws Exception {
                        PayTask alipay = new PayTask((Activity) context);
                        Map<String, String> result = alipay.payV2(payInfo, true);
                        emitter.onNext(result);
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Map<String, String>>() {
                    @Override
                    public void accept(Map<String, String> map) throws Exception {
                        Log.e("accept = ", "accept: " + map);
                        // The outcome is read only from resultStatus. A value of 9000 broadcasts
                        // SUCCESS and 6001 broadcasts CANCEL; any other value, or a missing key,
                        // broadcasts FAIL. All three use the action_pay intent.
                        if (map.containsKey("resultStatus") && map.get("resultStatus").equals("9000")) {
                            //成功
                            Intent Action_Pay = new Intent("action_pay");
                            Action_Pay.putExtra("status", "SUCCESS");
                            context.sendBroadcast(Action_Pay);
                        } else if (map.containsKey("resultStatus") && map.get("resultStatus").equals("6001")) {
                            //用户取消
                            Intent Action_Pay = new Intent("action_pay");
                            Action_Pay.putExtra("status", "CANCEL");
                            context.sendBroadcast(Action_Pay);
                        } else {
                            Intent Action_Pay = new Intent("action_pay");
                            Action_Pay.putExtra("status", "FAIL");
                            context.sendBroadcast(Action_Pay);
                        }
                    }

                });
            }
        });

    }

    @JavascriptInterface
    public void call_clipboard_andriod() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Only the first item of the primary clip is sent, to the page's
                // call_clipboard_back. A missing service, an empty clipboard or an item with no
                // text produces no callback at all, so the page gets no reply in those cases.
                ClipboardManager cmb = (ClipboardManager) context.getSystemService(Activity.CLIPBOARD_SERVICE);
                if (cmb != null && cmb.hasPrimaryClip()) {
                    if (cmb.getPrimaryClip() != null && cmb.getPrimaryClip().getItemCount() > 0) {
                        CharSequence addedText = cmb.getPrimaryClip().getItemAt(0).getText();
                        if (!TextUtils.isEmpty(addedText)) {
                            agentWeb.getJsAccessEntrace().quickCallJs("call_clipboard_back", addedText.toString());
                        }
                    }
                }
            }
        });

    }

    /**
     * Starts PermissionActivity for storage and camera with request code 104. Context must be a
     * MainActivity or the cast throws ClassCastException. What follows depends on how code 104 is
     * handled when the result comes back.
     */
    @JavascriptInterface
    public void call_qr_andriod() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, PermissionActivity.class);
                intent.putExtra("PERMISSIONS", new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA});
                ((MainActivity) context).startActivityForResult(intent, 104);
            }
        });
    }

    /**
     * Has no JavascriptInterface annotation, so only Java code can call it; it runs on the
     * caller's thread and pushes the identifier to the page's getDeviceId. getDeviceId needs
     * READ_PHONE_STATE, which callAndroidImie requests with code 106. When the IMEI is empty, the
     * Android ID setting is used instead.
     */
    public void reportDeviceId() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = telephonyManager.getDeviceId();
        if (TextUtils.isEmpty(imei)) {
            imei = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        Log.e("getImie", "getImie: " + imei);
        agentWeb.getJsAccessEntrace().quickCallJs("getDeviceId", imei);
    }

    /**
     * Broadcasts the LOGINED action with the user id under the extra "id"; whatever receiver is
     * registered for that action does the follow-up work.
     */
    @JavascriptInterface
    public void callAndroidLogined(String userId) {
        Log.e("--->", "callAndroidLogined: " + userId);
        Intent intent = new Intent();
        intent.setAction("LOGINED");
        intent.putExtra("id", userId);
        context.sendBroadcast(intent);

    }

    /**
     * On logout it removes the JPush alias derived from the user id through
     * AliasHelper.toSequence, then stops push delivery for this device.
     */
    @JavascriptInterface
    public void callAndroidLogouted(String userId) {
        Log.e("--->", "callAndroidLogouted: " + userId);
        JPushInterface.deleteAlias(context, AliasHelper.toSequence(userId));
        JPushInterface.stopPush(context);
    }

    /**
     * Requests READ_PHONE_STATE with code 106, the permission that reportDeviceId relies on.
     */
    @JavascriptInterface
    public void callAndroidImie() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, PermissionActivity.class);
                intent.putExtra("PERMISSIONS", new String[]{Manifest.permission.READ_PHONE_STATE});
                ((MainActivity) context).startActivityForResult(intent, 106);
            }
        });
    }

    /**
     * Same storage permission as callAndroidDownloadImg, but with code 107, so the result handler
     * can tell this image string apart from that method's payload, which uses 105.
     */
    @JavascriptInterface

    public void callAndroidDownloadBase64Img(String data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, PermissionActivity.class);
                intent.putExtra("PERMISSIONS", new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                intent.putExtra("data", data);
                ((MainActivity) context).startActivityForResult(intent, 107);
            }
        });


    }

    @JavascriptInterface
    public void callAndroidDownloadImg(String data) {
        Log.e("==", "callAndroidDownloadImg: " + data);
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, PermissionActivity.class);
                intent.putExtra("PERMISSIONS", new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                intent.putExtra("data", data);
                ((MainActivity) context).startActivityForResult(intent, 105);
            }
        });

    }

    /**
     * Both directory sizes are summed synchronously on the bridge thread, and only the JS callback
     * is posted to the main thread. For example, 1536 bytes in total is reported as "1.50KB".
     */
    @JavascriptInterface
    public void callAndroidCacheSize() {
        final long cacheSize = computeDirSize(context.getCacheDir());
        final long webViewCacheSize = computeDirSize(new File("/data/data/" + context.getPackageName() + "/app_webview/"));
        final String size = formatSize(cacheSize + webViewCacheSize);
        handler.post(new Runnable() {
            @Override
            public void run() {
                agentWeb.getJsAccessEntrace().quickCallJs("getCacheSizeCallBack", size);
            }
        });
    }

    /**
     * Deletes the files under both directories that callAndroidCacheSize measures. The directories
     * themselves remain, so a later size check counts only files written since.
     */
    @JavascriptInterface
    public void callAndroidCleanCache() {
        deleteRecursively(context.getCacheDir());
        deleteRecursively(new File("/data/data/" + context.getPackageName() + "/app_webview/"));
    }

    /**
     * Needs both read and write storage permission; the page's data rides along under the extra
     * "data" with code 110.
     */
    @JavascriptInterface
    public void callChooseVideoFromAndroid(final String data) {
        Log.e("选择视频选择视频选择视频", "callChooseVideoFromAndroid: " + data);
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, PermissionActivity.class);
                intent.putExtra("PERMISSIONS", new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE});
                intent.putExtra("data", data);
                ((MainActivity) context).startActivityForResult(intent, 110);
            }
        });
    }

    /**
     * Identical to callChooseVideoFromAndroid except for request code 111, which lets the result
     * handler route it separately. The log tag and message are shared with that method.
     */
    @JavascriptInterface
    public void callChooseVideoFromAndroidQN(final String data) {
        Log.e("选择视频选择视频选择视频", "callChooseVideoFromAndroid: " + data);
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, PermissionActivity.class);
                intent.putExtra("PERMISSIONS", new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE});
                intent.putExtra("data", data);
                ((MainActivity) context).startActivityForResult(intent, 111);
            }
        });
    }

    /**
     * Forwards the share payload with code 103 after storage permission;
     * sharingMultiImgsForAndroid does the same with 108.
     */
    @JavascriptInterface
    public void sharingForAndroid(String data) {
        Log.e("data====", data);
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, PermissionActivity.class);
                intent.putExtra("PERMISSIONS", new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                intent.putExtra("data", data);
                ((MainActivity) context).startActivityForResult(intent, 103);
            }
        });
    }

    /**
     * Each field is read with optString, so a missing key becomes an empty string rather than an
     * error. Only malformed JSON is caught; in that case nothing is shared and shareBean keeps its
     * previous value.
     */
    @JavascriptInterface
    public void sharingForAndroidBySDK(final String json) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.e("===", json);
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    shareBean = new ShareBean();
                    shareBean.setTitle(jsonObject.optString("title"));
                    shareBean.setLink(jsonObject.optString("link"));
                    shareBean.setContent(jsonObject.optString("content"));
                    shareBean.setImage(jsonObject.optString("image"));
                    shareBean.setUid(jsonObject.optString("uid"));
                    ShareHelper shareHelper = new ShareHelper(context);
                    shareHelper.share(shareBean);


                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        });
    }

    /**
     * Returns the request last parsed by sharingForAndroidBySDK, which is null until one has
     * parsed. The field is written on the main thread but read here on the bridge thread.
     */
    @JavascriptInterface
    public ShareBean getShareBean() {
        return shareBean;
    }

    @JavascriptInterface
    public void sharingMultiImgsForAndroid(String data) {
        Log.e("data====", data);
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, PermissionActivity.class);
                intent.putExtra("PERMISSIONS", new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                intent.putExtra("data", data);
                ((MainActivity) context).startActivityForResult(intent, 108);
            }
        });
    }

    /**
     * Has no JavascriptInterface annotation, so only Java code calls it. It saves the image at the
     * URL through ImageSaver on the main thread; success shows a toast and failure shows nothing.
     */
    public void downloadImage(final String url) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ImageSaver imageSaver = new ImageSaver(context);
                imageSaver.download(url, new ImageSaver.SaveCallback() {
                    @Override
                    public void onSuccess(ImageSaver.SaveResult result) {
                        ToastUtil.show(context, "保存成功");
                    }

                    @Override
                    public void onFailure(String message) {

                    }
                });
            }
        });
    }

    /**
     * Like downloadImage, but hands the data string to ImageSaver.save and runs on the caller's
     * thread without posting.
     */
    public void saveImage(final String data) {
        final ImageSaver imageSaver = new ImageSaver(context);
        imageSaver.save(data, new ImageSaver.SaveCallback() {
            @Override
            public void onSuccess(ImageSaver.SaveResult result) {
                ToastUtil.show(context, "保存成功");
            }

            @Override
            public void onFailure(String message) {

            }
        });

    }



    /**
     * Returns the byte total of all regular files below dir, recursing into subdirectories.
     * listFiles returns null for a missing or non-directory path, which yields 0.
     */
    private long computeDirSize(File dir) {
        File[] flist = dir.listFiles();
        long size = 0;
        if (flist == null) return 0;
        for (int i = 0; i < flist.length; i++) {
            if (flist[i].isDirectory()) {
                size = size + computeDirSize(flist[i]);
            } else {
                size = size + flist[i].length();
            }
        }
        return size;
    }

    /**
     * Divides by 1024 for each unit and stops at the first unit where the value is below 1,
     * rounding half-up to two decimals. For example, 500 gives "500B", and 1,572,864 is 1536 KB,
     * which is 1.5 MB, so the result is "1.50MB".
     */
    private String formatSize(long size) {

        double kiloByte = size / 1024.0;
        if (kiloByte < 1) {
            return size + "B";

        }
        double megaByte = kiloByte / 1024;
        if (megaByte < 1) {
            // Double.toString hands BigDecimal the short decimal form of the double, so the
            // rounding works on what the value prints as.
            BigDecimal result1 = new BigDecimal(Double.toString(kiloByte));
            return result1.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "KB";
        }
        double gigaByte = megaByte / 1024;
        if (gigaByte < 1) {
            BigDecimal result2 = new BigDecimal(Double.toString(megaByte));
            return result2.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "MB";
        }
        double teraBytes = gigaByte / 1024;
        if (teraBytes < 1) {
            BigDecimal result3 = new BigDecimal(Double.toString(gigaByte));
            return result3.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "GB";
        }
        BigDecimal result4 = new BigDecimal(teraBytes);
        return result4.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "TB";
    }

    /**
     * Walks a directory tree deleting only regular files; subdirectories and the root are kept. A
     * null, missing or non-directory argument does nothing.
     */
    private void deleteRecursively(File file) {
        if (file != null && file.exists() && file.isDirectory()) {
            for (File child : file.listFiles()) {
                if (child.isFile()) {
                    child.delete();
                } else if (child.isDirectory()) {
                    deleteRecursively(child);
                }
            }
        }

    }

    //微信支付
    private void wechatPay(String json) {

        // Builds a WeChat PayReq from the order keys appid, partnerid, prepayid, package,
        // noncestr, timestamp and sign, where an absent key becomes an empty string. The API is
        // then registered with the order's own appid before the request is sent.
        PayReq req = new PayReq();
        try {
            JSONObject orderInfo = new JSONObject(json);
            req.appId = orderInfo.optString("appid");
            req.partnerId = orderInfo.optString("partnerid");
            req.prepayId = orderInfo.optString("prepayid");
            req.packageValue = orderInfo.optString("package");
            req.nonceStr = orderInfo.optString("noncestr");
            req.timeStamp = orderInfo.optString("timestamp");
            Log.e(">>>", "wechatPay: " + orderInfo.optString("timestamp"));
            req.sign = orderInfo.optString("sign");


        } catch (JSONException e) {
            e.printStackTrace();
        }
        IWXAPI msgApi = WXAPIFactory.createWXAPI(context, req.appId);
        msgApi.registerApp(req.appId);
        // Without WeChat installed, the user only sees a toast; the page receives no payment
        // callback from this method.
        if (!msgApi.isWXAppInstalled()) {
            ToastUtil.show(context, "您未安装微信");
            return;
        }
        // 打开微信
        Log.e(" ============== ", "wechatPay: " + req.toString());
        // The payment result comes back through the WeChat SDK's callback path, not to this
        // method.
        msgApi.sendReq(req);


    }
}
