/*
 * Each time the WebView reports a page loaded, asks MainActivity through its static helper to
 * inject the safe-area CSS variables into that page right away.
 */
package app.band.sync;

import android.webkit.WebView;

import com.getcapacitor.WebViewListener;
import com.pridatra.doctor.MainActivity;

/** 页面加载完成后通知 MainActivity */
public final class PageLoadListener extends WebViewListener {
    public final MainActivity activity;

    public PageLoadListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageLoaded(WebView webView) {
        MainActivity.injectSafeAreaCssVarNow(activity);
    }
}
