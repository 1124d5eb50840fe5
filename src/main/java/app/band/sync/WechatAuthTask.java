/*
 * A Runnable that, when run, passes the stored call and WeChat SendAuth request to
 * WechatAuthPlugin. Action 0 calls launchAuth, and every other value, negatives included, calls
 * launchAuthFallback.
 */
package app.band.sync;

import com.getcapacitor.PluginCall;
import com.pridatra.doctor.WechatAuthPlugin;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

/** 按 action 调用微信授权插件处理授权请求的任务 */
public final class WechatAuthTask implements Runnable {
    public final int action;
    public final WechatAuthPlugin plugin;
    public final SendAuth.Req request;
    public final PluginCall call;

    public WechatAuthTask(WechatAuthPlugin plugin, PluginCall call, SendAuth.Req request, int action) {
        this.action = action;
        this.plugin = plugin;
        this.call = call;
        this.request = request;
    }

    @Override public void run() {
        switch (action) {
            case 0: WechatAuthPlugin.launchAuth(plugin, call, request); break;
            default: WechatAuthPlugin.launchAuthFallback(plugin, call, request); break;
        }
    }
}
