/* Replacement for OkGo 2's StringCallback (see OkGo.java): receives the answer's body as text. */
package com.lzy.okgo.callback;

import okhttp3.Call;
import okhttp3.Response;

public abstract class StringCallback {

    public abstract void onSuccess(String body, Call call, Response response);
}
