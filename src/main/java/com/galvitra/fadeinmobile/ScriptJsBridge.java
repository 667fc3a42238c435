package com.galvitra.fadeinmobile;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Java side of the WebView bridge. Scripts reach it under the name returned by getName, and
 * getEval's generated code calls JSInterface.setValue, so the names must match.
 */
@SuppressWarnings("unused")
public class ScriptJsBridge {

    private final WebView webView;
    private final Handler handler;
    private String response;
    private CountDownLatch responseLatch;

    public ScriptJsBridge(WebView webView, Handler handler) {
        super();
        this.webView  = webView;
        this.handler = handler;
    }

    String getName() {
        return "JSInterface";
    }

    /** Execute a short snippet of JavaScript code. */
    private void runScript(String code) {

        // Evaluate or load the JavaScript depending on the Android version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(code, null);
        } else {
            webView.loadUrl("javascript:" + code);
        }

    }

    /** Evaluate JavaScript code but do not wait for a response. */
    public void eval(String script) {
        Logger.debug("JSInterface", "eval(): " + script);
        runScript(script);
    }

    /** Evaluate JavaScript code and return the response from the script. */
    public String getEval(String script) {

        // Each call replaces the latch, so only one getEval may be pending at a time.
        response = null;
        responseLatch = new CountDownLatch(1);

        // Get the value with a setValue call, and convert to a string.
        runScript("JSInterface.setValue(function(){try{return " + script + "+\"\";}catch(js_eval_err){return '';}}());");

        try {
            // Waits at most 10 seconds. On timeout or interrupt, the result becomes "", the same
            // as an empty value.
            responseLatch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Logger.error("JSInterface", "InterruptedException");
        }

        if (response == null) {
            Logger.info("JSInterface", "getEval(): Timed out waiting for response");
            response = "";
        }

        return response;

    }

    @JavascriptInterface
    public void log(String msg) {
        Logger.info("FILog()", msg);
    }

    @JavascriptInterface
    public void send(final String msg, final String json) {

        // JavascriptInterface methods run off the UI thread, so the message hands the work to the
        // handler's thread. Without a handler, the message is dropped.
        if (handler != null) {
            Bundle bundle = new Bundle();
            bundle.putString("msg", msg);
            bundle.putString("json", json);

            Message message = new Message();
            message.setData(bundle);
            message.setTarget(handler);
            message.sendToTarget();
        }

    }

    @JavascriptInterface
    public void setValue(String value) {
        response = value;
        responseLatch.countDown();
    }

}
