/*
 * WebChromeClient for EmbeddedWebViewActivity. It drives the activity's progress bar and title,
 * forwards permission requests to the UI thread, and launches a system file chooser, keeping its
 * result callback in activity.fileCallback.
 */
package app.band.sync;

import android.net.Uri;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.pridatra.doctor.EmbeddedWebViewActivity;
import tasks.PermissionRequestTask;

/** EmbeddedWebViewActivity 的 WebChromeClient：权限请求、进度、标题与文件选择。 */
public final class WebViewChromeClient extends WebChromeClient {

    public static final int RUN_ON_UI = 0;

    public final EmbeddedWebViewActivity activity;

    public WebViewChromeClient(EmbeddedWebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        activity.progressBar.setProgress(newProgress);
        // The bar hides at 100 and reappears whenever a new load reports less.
        activity.progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        // A title given through the launching intent's title extra always wins, and the page title
        // is shown only without it.
        if (activity.getIntent().getStringExtra("title") == null && title != null) activity.titleView.setText(title);
    }

    /** 权限请求转到主线程处理。 */
    @Override
    public void onPermissionRequest(PermissionRequest request) {
        PermissionRequestTask task = new PermissionRequestTask(this, 12, request);
        // The request is handled on the UI thread whatever thread delivered it.
        activity.runOnUiThread(task);
    }


    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> cb, FileChooserParams params) {
        // An earlier pending chooser is completed with null before it is replaced, so that page is
        // not left waiting.
        if (activity.fileCallback != null) activity.fileCallback.onReceiveValue(null);
        activity.fileCallback = cb;
        // Returning true means this client now owes cb a result. If launching fails, the callback
        // is cleared and false is returned, so the WebView cancels the chooser itself.
        try { activity.startActivityForResult(params.createIntent(), EmbeddedWebViewActivity.REQ_FILE_CHOOSER); return true; }
        catch (Throwable ignored) { activity.fileCallback = null; return false; }
    }
}
