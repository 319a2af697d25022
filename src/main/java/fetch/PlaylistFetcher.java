/*
 * Drives one off-screen WebView: load navigates and reports when the page has finished, and
 * fetchContent then reads the rendered document back. Because both act on the same WebView,
 * fetchContent must follow load's callback to see the loaded page.
 */
package fetch;

import android.content.Context;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;

/**
 * Loads a page, JavaScript included when enabled, in a WebView and hands back its HTML.
 */
public class PlaylistFetcher {

    private final WebView webView;

    public PlaylistFetcher(Context context) {
        webView = new WebView(context);
    }

    public void setJavaScriptEnabled(boolean enabled) {
        webView.getSettings().setJavaScriptEnabled(enabled);
    }

    // Loads the page and calls back once, with its address, when it has finished loading.
    public void load(String url, ValueCallback<String> callback) {
        webView.setWebViewClient(new WebViewClient() {
            // Guards against onPageFinished firing more than once for one load, so the callback
            // runs a single time; each load gets a fresh client, and with it a fresh flag.
            boolean finished;

            @Override
            public void onPageFinished(WebView view, String pageUrl) {
                if (!finished) {
                    finished = true;
                    callback.onReceiveValue(pageUrl);
                }
            }
        });
        webView.loadUrl(url);
    }

    // Hands back the page's HTML. The WebView gives it as a JSON string, which is unquoted here.
    public void fetchContent(ValueCallback<String> callback) {
        webView.evaluateJavascript("document.documentElement.outerHTML",
                value -> callback.onReceiveValue(new Gson().fromJson(value, String.class)));
    }
}
