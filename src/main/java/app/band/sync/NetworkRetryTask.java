/*
 * Applies a network check's result on the activity's thread. A result whose generation no longer
 * matches is discarded. Offline and retryable keeps the page and re-arms networkRecheck. Offline
 * and not retryable blanks the page and closes the activity. Online shows the page, loads url on
 * first success, and re-arms the timeout.
 */
package app.band.sync;

import android.view.View;
import android.widget.Toast;

import com.pridatra.doctor.EmbeddedWebViewActivity;

/** 网络检测结果回到主线程后的处理：代次未变时按在线/可重试决定加载、保留或关闭页面，并重排超时检查。 */
public final class NetworkRetryTask implements Runnable {
    public final EmbeddedWebViewActivity activity;
    public final int generation;
    public final boolean online;
    public final boolean retryable;

    public NetworkRetryTask(EmbeddedWebViewActivity activity, int generation, boolean online, boolean retryable) {
        this.activity = activity;
        this.generation = generation;
        this.online = online;
        this.retryable = retryable;
    }

    @Override
    public void run() {
        EmbeddedWebViewActivity a = activity;
        // A newer check bumps a.generation, so stale results from older checks are ignored.
        if (generation != a.generation || a.isFinishing() || a.webView == null) return;
        a.checking = false;
        if (!online) {
            if (retryable) {
                // The offlineToastShown flag limits the warning toast to once per offline stretch,
                // and the next online result clears it.
                if (!a.offlineToastShown) {
                    a.offlineToastShown = true;
                    Toast.makeText(a, "网络不稳定，已保留当前页面", Toast.LENGTH_SHORT).show();
                }
                a.mainHandler.removeCallbacks(a.networkRecheck);
                // Any pending timeout is removed first, so only one is queued. The retry comes
                // after 30000 ms once content has loaded, otherwise after 3000 ms.
                if (a.resumed && !a.isFinishing()) a.mainHandler.postDelayed(a.networkRecheck, a.urlLoaded ? 30000 : 3000);
            } else {
                a.webView.stopLoading();
                a.webView.loadUrl("about:blank");
                Toast.makeText(a, "相关服务暂未开放", Toast.LENGTH_SHORT).show();
                a.finish();
            }
            return;
        }
        a.offlineToastShown = false;
        a.webView.setVisibility(View.VISIBLE);
        // urlLoaded is set before loading, so later online results only reveal the view and
        // do not reload url.
        if (!a.urlLoaded) {
            a.urlLoaded = true;
            a.webView.loadUrl(a.url);
        }
        a.mainHandler.removeCallbacks(a.networkRecheck);
        if (a.resumed && !a.isFinishing()) a.mainHandler.postDelayed(a.networkRecheck, 30000);
    }
}
