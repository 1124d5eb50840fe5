/*
 * Holds one web page permission request so it can be handed off as a Runnable, then passes it with
 * the owning client's activity to one of two static handlers chosen by kind. The client is kept as
 * a plain Object and cast only inside run, so its real type must match the kind.
 */
package tasks;

import android.webkit.PermissionRequest;

import app.band.sync.MainWebChromeClient;
import app.band.sync.WebViewChromeClient;
import com.pridatra.doctor.EmbeddedWebViewActivity;
import com.pridatra.doctor.MainActivity;

/** 网页权限请求转到主线程：kind 13 交给 MainActivity，kind 12 交给内嵌浏览页。 */
public final class PermissionRequestTask implements Runnable {
    /**
     * Either a MainWebChromeClient or a WebViewChromeClient; run reads its activity field after
     * casting by kind.
     */
    public final Object client;
    public final int kind;
    public final PermissionRequest request;

    public PermissionRequestTask(Object client, int kind, PermissionRequest request) {
        this.client = client;
        this.kind = kind;
        this.request = request;
    }

    @Override
    public void run() {
        // Only 13 selects the main branch; every other kind, not just 12, takes the else branch
        // and casts client to WebViewChromeClient, which throws ClassCastException if the client
        // is of the other type.
        if (kind == 13) {
            MainActivity.onWebPermissionRequest(((MainWebChromeClient) client).activity, request);
        } else {
            EmbeddedWebViewActivity.onWebPermissionRequest(((WebViewChromeClient) client).activity, request);
        }
    }
}
