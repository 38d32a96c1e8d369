/*
 * Starts the JPush SDK once, when the application process is created.
 */
package com.welrarix.bangkucun;

import android.app.Application;

import cn.jpush.android.api.JPushInterface;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        JPushInterface.init(this);
    }
}
