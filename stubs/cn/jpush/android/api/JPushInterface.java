/*
 * Stand-in for JPush's Android SDK (cn.jpush.android), a push service that no registry here serves:
 * the members this app calls, logging what they were asked. No push is received.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

public class JPushInterface {

    private static final String TAG = "JPushInterface";

    public static void init(Context context) {
        Log.i(TAG, "init " + context.getPackageName());
    }

    public static void setAlias(Context context, int sequence, String alias) {
        Log.i(TAG, "setAlias " + sequence + " " + alias);
    }

    public static void deleteAlias(Context context, int sequence) {
        Log.i(TAG, "deleteAlias " + sequence);
    }

    public static void stopPush(Context context) {
        Log.i(TAG, "stopPush");
    }
}
