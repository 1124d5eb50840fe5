/*
 * Shows an in-app web page with a title bar, a progress bar and a network check. Each resume
 * starts a background request to the url unless one is already running. The outcome goes to
 * NetworkRetryTask on the main thread together with the generation it started under, so results
 * from a replaced check or a destroyed activity can be told apart. Non-web schemes open through
 * the system, file chooser results go back to the page's callback, and camera or microphone
 * requests from the page are matched to Android permissions before they are granted.
 */
package com.pridatra.doctor;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.band.sync.NetworkRetryTask;
import app.band.sync.UrlOverrideClient;
import app.band.sync.WebViewChromeClient;
import app.band.sync.WebViewNavClickListener;

/** 应用内网页：标题栏（返回/关闭）、进度条、网络检测与重试；外部 scheme 交给系统打开。 */
public class EmbeddedWebViewActivity extends Activity {
    public static final int REQ_FILE_CHOOSER = 8801;
    private static final int REQ_WEB_PERMISSION = 8802;
    /**
     * These are the schemes the WebView loads itself. They are compared with the lower-cased
     * scheme, so "HTTPS" matches too.
     */
    private static final List<String> WEB_SCHEMES = Arrays.asList("http", "https", "about", "file", "data", "blob", "javascript");

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** 网络检测代次，旧检测的结果作废 */
    public int generation;
    /** 检测进行中 */
    public boolean checking;
    /** 离线提示已显示过 */
    public boolean offlineToastShown;
    /** url 已加载过一次 */
    public boolean urlLoaded;
    public boolean resumed;
    /** 重新排期的网络检测 */
    public final Runnable networkRecheck = this::checkNetwork;
    public String url;
    public WebView webView;
    public TextView titleView;
    public ProgressBar progressBar;
    public ValueCallback<Uri[]> fileCallback;
    private PermissionRequest pendingPermissionRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_embedded_webview);
        url = getIntent().getStringExtra("url");
        titleView = findViewById(R.id.web_title);
        String title = getIntent().getStringExtra("title");
        if (title != null) titleView.setText(title);
        progressBar = findViewById(R.id.web_progress);
        findViewById(R.id.web_back).setOnClickListener(new WebViewNavClickListener(this, 0));
        findViewById(R.id.web_close).setOnClickListener(new WebViewNavClickListener(this, 1));
        // 网页先隐藏，网络检测通过后由 NetworkRetryTask 显示并加载
        webView = findViewById(R.id.web_view);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        webView.setWebViewClient(new UrlOverrideClient(this));
        webView.setWebChromeClient(new WebViewChromeClient(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // This is skipped while a check is running, so returning to the page neither starts a
        // second request nor makes the first one's generation stale.
        if (!checking) checkNetwork();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        // A recheck queued while the activity is paused is dropped, and onResume starts a fresh
        // check instead.
        mainHandler.removeCallbacks(networkRecheck);
    }

    @Override
    protected void onDestroy() {
        // Bumping the generation marks the result of any request still in flight as stale when it
        // posts back.
        generation++;
        mainHandler.removeCallbacks(networkRecheck);
        if (webView != null) webView.destroy();
        webView = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        new WebViewNavClickListener(this, 0).onClick(null);
    }

    /** 后台请求 url：连不上或 5xx 为网络不稳定可重试，4xx 为服务未开放 */
    private void checkNetwork() {
        checking = true;
        final int gen = ++generation;
        // The url is copied before the thread starts, so the request uses the value the url has at
        // this moment.
        final String target = url;
        new Thread(() -> {
            int code;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                try {
                    code = conn.getResponseCode();
                } finally {
                    conn.disconnect();
                }
            } catch (Exception e) {
                code = -1;
            }
            // Any failure to connect becomes -1. The two flags are reachable (1 to 399) and
            // retryable (below 400, or 500 and up): 200 gives true/true, 404 false/false, 503
            // false/true and -1 false/true.
            mainHandler.post(new NetworkRetryTask(this, gen, code > 0 && code < 400, code < 400 || code >= 500));
        }).start();
    }

    /** 非网页 scheme（tel:、weixin:、alipays: 等）交给系统，返回 true 表示 WebView 不再加载 */
    public static boolean handleExternalScheme(EmbeddedWebViewActivity activity, Uri uri) {
        String scheme = uri == null ? null : uri.getScheme();
        // A null uri or a missing scheme is left to the WebView. Example: "tel:123" has the scheme
        // "tel", which is not in the list, so it goes to the system.
        if (scheme == null || WEB_SCHEMES.contains(scheme.toLowerCase())) return false;
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
            Toast.makeText(activity, "未找到可打开该链接的应用", Toast.LENGTH_SHORT).show();
        }
        // True is returned even when no app could open the link, so the WebView still does not
        // load it.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_FILE_CHOOSER || fileCallback == null) return;
        // 多选时结果在 ClipData 里，单选在 data 里；取消为 null
        Uri[] uris = null;
        // A cancelled or failed result is given no ClipData, and the single-uri branch also
        // requires RESULT_OK, so uris stays null.
        ClipData clip = data == null || resultCode != RESULT_OK ? null : data.getClipData();
        if (clip != null) {
            uris = new Uri[clip.getItemCount()];
            for (int i = 0; i < uris.length; i++) uris[i] = clip.getItemAt(i).getUri();
        } else if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            uris = new Uri[]{data.getData()};
        }
        // The callback is answered every time, with null included, and is then cleared so that a
        // later result with this request code is ignored.
        fileCallback.onReceiveValue(uris);
        fileCallback = null;
    }

    /** 供 WebChromeClient 调用：处理网页的音视频采集权限请求 */
    public static void onWebPermissionRequest(EmbeddedWebViewActivity activity, PermissionRequest request) {
        activity.handleWebPermissionRequest(request);
    }

    /** 已有系统权限的资源直接授予，缺少的系统权限先向用户申请 */
    private void handleWebPermissionRequest(PermissionRequest request) {
        ArrayList<String> granted = new ArrayList<>();
        ArrayList<String> missingPerms = new ArrayList<>();
        for (String resource : request.getResources()) {
            String perm = systemPerm(resource);
            // Resources with no matching Android permission, meaning anything other than audio or
            // video capture, are granted directly.
            if (perm == null || hasSystemPerm(perm)) granted.add(resource); else missingPerms.add(perm);
        }
        if (missingPerms.isEmpty()) {
            request.grant(granted.toArray(new String[0]));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingPermissionRequest = request;
            requestPermissions(missingPerms.toArray(new String[0]), REQ_WEB_PERMISSION);
        } else {
            request.grant(request.getResources());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_WEB_PERMISSION || pendingPermissionRequest == null) return;
        PermissionRequest request = pendingPermissionRequest;
        pendingPermissionRequest = null;
        ArrayList<String> granted = new ArrayList<>();
        for (String resource : request.getResources()) {
            String perm = systemPerm(resource);
            // Only resources that map to a permission now held are granted. Example: audio and
            // video are requested, the microphone is allowed and the camera denied, so only audio
            // is granted; if nothing remains, the whole request is denied.
            if (perm != null && hasSystemPerm(perm)) granted.add(resource);
        }
        if (granted.isEmpty()) request.deny(); else request.grant(granted.toArray(new String[0]));
    }

    private static String systemPerm(String resource) {
        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) return Manifest.permission.RECORD_AUDIO;
        if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) return Manifest.permission.CAMERA;
        return null;
    }

    private boolean hasSystemPerm(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
