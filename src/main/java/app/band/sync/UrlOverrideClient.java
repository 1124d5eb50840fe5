/*
 * WebViewClient that lets EmbeddedWebViewActivity decide every navigation. Both callback variants
 * route through handleExternalScheme, and its boolean is returned as is.
 */
package app.band.sync;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pridatra.doctor.EmbeddedWebViewActivity;

/** 把 EmbeddedWebViewActivity 中的 URL 跳转交给 Activity 判断是否拦截（新旧两个回调版本）。 */
public final class UrlOverrideClient extends WebViewClient {
    public final EmbeddedWebViewActivity activity;

    public UrlOverrideClient(EmbeddedWebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning true cancels the WebView's own load, false lets it proceed.
        return EmbeddedWebViewActivity.handleExternalScheme(activity, request.getUrl());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The string variant parses the url into a Uri, passing null when the url is null.
        return EmbeddedWebViewActivity.handleExternalScheme(activity, url != null ? Uri.parse(url) : null);
    }
}
