/*
 * Replacement for AgentWeb 4.0 (com.just.agentweb), which no registry here serves: a small working
 * version on a plain WebView with just the members this app calls. One object stands for the
 * library's builder steps, its JsAccessEntrace, WebCreator and JsInterfaceHolder.
 */
package com.just.agentweb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AgentWeb {

    public enum SecurityType {
        DEFAULT_CHECK
    }

    private final WebView webView;

    private AgentWeb(WebView webView) {
        this.webView = webView;
    }

    public static AgentBuilder with(Activity activity) {
        return new AgentBuilder(activity);
    }

    /**
     * This stub returns the same object, whereas AgentWeb returns a separate JsAccessEntrace.
     */
    public AgentWeb getJsAccessEntrace() {
        return this;
    }

    public AgentWeb getWebCreator() {
        return this;
    }

    public AgentWeb getJsInterfaceHolder() {
        return this;
    }

    public WebView getWebView() {
        return webView;
    }

    /** Runs name('arg1','arg2',…) in the page, a null argument as null. */
    public void quickCallJs(String method, String... params) {
        StringBuilder js = new StringBuilder(method).append('(');
        for (int i = 0; i < params.length; i++) {
            js.append(i == 0 ? "" : ",").append(params[i] == null ? "null"
                    : "'" + params[i].replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n") + "'");
        }
        webView.evaluateJavascript(js.append(')').toString(), null);
    }

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    public AgentWeb addJavaObject(String name, Object object) {
        webView.addJavascriptInterface(object, name);
        return this;
    }

    public static class AgentBuilder {
        private final WebView webView;

        @SuppressLint("SetJavaScriptEnabled")
        AgentBuilder(Activity activity) {
            webView = new WebView(activity);
            webView.getSettings().setJavaScriptEnabled(true);
        }

        public AgentBuilder setAgentWebParent(ViewGroup parent, ViewGroup.LayoutParams layoutParams) {
            parent.addView(webView, layoutParams);
            return this;
        }

        public AgentBuilder closeIndicator() {
            return this;
        }

        public AgentBuilder setWebViewClient(WebViewClient client) {
            webView.setWebViewClient(client);
            return this;
        }

        public AgentBuilder setWebChromeClient(WebChromeClient client) {
            webView.setWebChromeClient(client);
            return this;
        }

        public AgentBuilder setSecurityType(SecurityType type) {
            return this;
        }

        /**
         * This stub ignores the argument; in AgentWeb it chooses how links that open other apps
         * are handled.
         */
        public AgentBuilder setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays ways) {
            return this;
        }

        public AgentBuilder createAgentWeb() {
            return this;
        }

        public AgentBuilder ready() {
            return this;
        }

        public AgentWeb go(String url) {
            webView.loadUrl(url);
            return new AgentWeb(webView);
        }
    }
}
