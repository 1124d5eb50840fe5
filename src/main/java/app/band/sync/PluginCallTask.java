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
        CrpBandPlugin plugin = this.plugin;
        PluginCall call = this.call;
        AtomicBoolean done = this.done;
        // 0 runs the stress measurement, 1 the blood-oxygen measurement, and 2 the query. Any
        // other value falls to the score computation, so an unexpected code still runs something.
        switch (action) {
            case 0:
                CrpBandPlugin.runStressMeasurement(plugin, done, call);
                return;
            case 1:
                CrpBandPlugin.runBloodOxygenMeasurement(plugin, done, call);
                return;
            case 2:
                CrpBandPlugin.runQuery(plugin, done, call);
                return;
            default:
                CrpBandPlugin.runScoreComputation(plugin, done, call);
                return;
        }
    }
}
