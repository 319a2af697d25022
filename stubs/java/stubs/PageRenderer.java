/*
 * Fetches each loaded URL over HTTP on a worker thread, then calls onPageFinished on the main
 * looper.
 */
package stubs;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.google.gson.Gson;

import org.jsoup.Jsoup;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;

/**
 * Stand-in for the WebView's page renderer, which Robolectric lacks: it fetches the loaded page
 * over HTTP, reports it as finished, and hands back the page's text, JSON-quoted as a WebView
 * does, when its HTML is asked for. It runs no JavaScript.
 */
@Implements(WebView.class)
public class PageRenderer extends ShadowWebView {

    @RealObject
    WebView webView;

    private volatile String page = "";

    @Override
    @Implementation
    protected void loadUrl(String url) {
        super.loadUrl(url);
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                page = Jsoup.connect(url).execute().body();
            } catch (IOException e) {
                page = "";
            }
            main.post(() -> getWebViewClient().onPageFinished(webView, url));
        }).start();
    }

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        // The script is ignored in this stub: the callback always gets the fetched page body as a
        // JSON string, unlike a real WebView, which runs the script.
        new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(new Gson().toJson(page)));
    }
}
