/*
 * Runnable that carries a plugin, a shared done flag and the originating PluginCall, and hands all
 * three unchanged to one CrpBandPlugin routine chosen by action.
 */
package app.band.sync;

import com.getcapacitor.PluginCall;
import com.pridatra.doctor.CrpBandPlugin;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 在其它线程执行的 PluginCall 任务：按 <code>action</code> 分派到 CrpBandPlugin 的对应处理。
 */
public final class PluginCallTask implements Runnable {
    public final int action;
    public final CrpBandPlugin plugin;
    public final AtomicBoolean done;
    public final PluginCall call;

    public PluginCallTask(CrpBandPlugin plugin, AtomicBoolean done, PluginCall call, int action) {
        this.action = action;
        this.plugin = plugin;
        this.done = done;
        this.call = call;
    }

    @Override
    public void run() {
        // 0 runs the stress measurement's timeout, 1 the blood-oxygen measurement's, and 2 the
        // battery query's. Any other value finishes the capability query, so an unexpected code
        // still runs something.
        switch (action) {
            case 0:
                CrpBandPlugin.runStressTimeout(plugin, done, call);
                return;
            case 1:
                CrpBandPlugin.runBloodOxygenTimeout(plugin, done, call);
                return;
            case 2:
                CrpBandPlugin.runBatteryTimeout(plugin, done, call);
                return;
            default:
                CrpBandPlugin.runFinishCapabilityQuery(plugin, done, call);
                return;
        }
    }
}
