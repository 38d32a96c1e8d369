/*
 * When JPush reports a registration, rebroadcasts the id as a JPUSH_REGISTER intent carrying a
 * registrationId extra.
 */
package com.welrarix.bangkucun;

import android.content.Context;
import android.content.Intent;

import cn.jpush.android.service.JPushMessageReceiver;

/**
 * 极光注册成功后把 registrationId 广播给 MainActivity
 */
public class PushMessageReceiver extends JPushMessageReceiver {

    @Override
    public void onRegister(Context context, String registrationId) {
        Intent intent = new Intent("JPUSH_REGISTER");
        intent.putExtra("registrationId", registrationId);
        context.sendBroadcast(intent);
    }
}
