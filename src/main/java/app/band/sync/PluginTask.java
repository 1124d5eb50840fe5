package app.band.sync;

import com.getcapacitor.PluginCall;
import com.pridatra.doctor.PrescriptionPdfPlugin;
import com.pridatra.doctor.WechatAuthPlugin;

/** 按 action 分派到处方 PDF 插件或微信授权插件的任务 */
public final class PluginTask implements Runnable {
    public final int action;
    public final PluginCall call;
    public final String message;

    public PluginTask(String message, int action, PluginCall call) {
        this.action = action;
        this.call = call;
        this.message = message;
    }

    @Override public void run() {
        // Only action 0 goes to the PDF plugin; every other action becomes a WeChat auth rejection
        // with the same message.
        switch (action) {
            case 0: PrescriptionPdfPlugin.rejectCall(call, message); break;
            default: WechatAuthPlugin.onAuthRejected(call, message); break;
        }
    }
}
