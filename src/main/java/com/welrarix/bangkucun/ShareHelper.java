/*
 * Sends a ShareBean to a WeChat chat as a webpage card. The link, title and content go into the
 * message first. Glide then loads the image at 120 by 120, and the request is sent only from
 * Glide's callbacks: with the bitmap as thumbnail on success, and without it on failure. When
 * WeChat is not installed, it only shows a toast.
 */
package com.welrarix.bangkucun;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.welrarix.bangkucun.wxapi.WXEntryActivity;

public class ShareHelper {
    private Context context;

    public ShareHelper(Context context) {
        this.context = context;
    }

    /**
     * 以网页形式分享到微信，图片作缩略图
     */
    public void share(ShareBean shareBean) {
        final IWXAPI api = WXAPIFactory.createWXAPI(context, WXEntryActivity.APP_ID);
        api.registerApp(WXEntryActivity.APP_ID);
        if (!api.isWXAppInstalled()) {
            ToastUtil.show(context, "您未安装微信");
            return;
        }
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = shareBean.getLink();
        final WXMediaMessage message = new WXMediaMessage(webpage);
        message.title = shareBean.getTitle();
        message.description = shareBean.getContent();
        final SendMessageToWX.Req req = new SendMessageToWX.Req();
        // A time-based transaction id gives each request a distinct tag.
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = message;
        // WXSceneSession sends the card to a chat, not to the moments timeline.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        Glide.with(context).asBitmap().load(shareBean.getImage()).into(new CustomTarget<Bitmap>(120, 120) {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                message.setThumbImage(resource);
                api.sendReq(req);
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                // A failed or empty image still sends the card, just without a thumbnail.
                api.sendReq(req);
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {
            }
        });
    }
}
