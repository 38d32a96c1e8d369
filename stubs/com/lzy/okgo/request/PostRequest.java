/* Replacement for OkGo 2's PostRequest (see OkGo.java): a multipart form posted with okhttp3. */
package com.lzy.okgo.request;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lzy.okgo.callback.StringCallback;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class PostRequest {

    private static final OkHttpClient client = new OkHttpClient();

    private final String url;
    private final MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM);

    public PostRequest(String url) {
        this.url = url;
    }

    public PostRequest params(String key, File file) {
        form.addFormDataPart(key, file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file));
        return this;
    }

    public PostRequest params(String key, String value, boolean... isReplace) {
        form.addFormDataPart(key, value);
        return this;
    }

    /** Posts the form; a successful answer's body reaches callback.onSuccess on the main thread. */
    public void execute(final StringCallback callback) {
        Request request = new Request.Builder().url(url).post(form.build()).build();
        client.newCall(request).enqueue(new Callback() {
            // This stub only logs failures and, below, non-2xx answers, so the callback never
            // hears of them; OkGo passes both to the callback's onError, which this StringCallback
            // does not declare.
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("OkGo", "post " + url + " failed", e);
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                final String body = response.body().string();
                if (!response.isSuccessful()) {
                    Log.e("OkGo", "post " + url + " answered " + response.code());
                    return;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(body, call, response);
                    }
                });
            }
        });
    }
}
