/*
 * Click handler for EmbeddedWebViewActivity buttons. Action 0 steps back through web history when
 * it can, and any other value closes the activity.
 */
package app.band.sync;

import android.view.View;

import com.pridatra.doctor.EmbeddedWebViewActivity;

/** EmbeddedWebViewActivity 按钮点击：<code>action</code> 为 0 时返回上一页（无可返回则关闭），其它值直接关闭。 */
public final class WebViewNavClickListener implements View.OnClickListener {
    public final EmbeddedWebViewActivity activity;
    public final int action;

    public WebViewNavClickListener(EmbeddedWebViewActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onClick(View v) {
        EmbeddedWebViewActivity a = activity;
        switch (action) {
            case 0:
                // When webView is null or has no history, back falls through to finish, so the
                // button always does something.
                if (a.webView != null && a.webView.canGoBack()) a.webView.goBack(); else a.finish();
                break;
            default:
                a.finish();
                break;
        }
    }
}
