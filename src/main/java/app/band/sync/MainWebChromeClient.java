/*
 * Extends the Capacitor bridge client for MainActivity. It copies JS errors and warnings into the
 * crash breadcrumbs and routes permission requests through PermissionRequestTask on the UI thread.
 */
package app.band.sync;

import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;
import com.pridatra.doctor.MainActivity;
import tasks.PermissionRequestTask;

/** Capacitor {@link BridgeWebChromeClient} 扩展：JS 控制台报错记入崩溃轨迹，权限请求转到主线程处理。 */
public final class MainWebChromeClient extends BridgeWebChromeClient {
    public final MainActivity activity;

    public MainWebChromeClient(MainActivity activity, Bridge bridge) {
        super(bridge);
        this.activity = activity;
    }

    /** 仅记录 ERROR/WARNING 级别的控制台消息。 */
    @Override
    public boolean onConsoleMessage(ConsoleMessage msg) {
        try {
            // Info and debug messages are skipped so they do not push useful entries out of the
            // 300-line breadcrumb queue.
            if (msg != null && msg.messageLevel() != null
                    && (msg.messageLevel() == ConsoleMessage.MessageLevel.ERROR || msg.messageLevel() == ConsoleMessage.MessageLevel.WARNING)) {
                CrashReporter.log("JS " + msg.messageLevel() + ": " + msg.message()
                    + "  @" + msg.sourceId() + ":" + msg.lineNumber());
            }
        } catch (Throwable ignored) {}
        // The bridge's own handling always runs, whether or not anything was logged.
        return super.onConsoleMessage(msg);
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // As in the embedded WebView client, the request is handed to PermissionRequestTask and
        // run on the UI thread.
        PermissionRequestTask task = new PermissionRequestTask(this, 13, request);
        activity.runOnUiThread(task);
    }
}
