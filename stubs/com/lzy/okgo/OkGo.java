/*
 * Replacement for OkGo 2 (com.lzy.okgo), which no registry here serves: just the members this app
 * calls, posting real multipart forms with okhttp3.
 */
package com.lzy.okgo;

import com.lzy.okgo.request.PostRequest;

public class OkGo {

    public static PostRequest post(String url) {
        return new PostRequest(url);
    }
}
