/*
 * Runnable that carries a plugin, a shared done flag, a band connection and the originating
 * PluginCall, and passes them to one CrpBandPlugin routine chosen by action.
 */
package app.band.sync;

import com.caltenex.ble.conn.CRPBleConnection;
import com.getcapacitor.PluginCall;
import com.pridatra.doctor.CrpBandPlugin;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 带蓝牙连接的 PluginCall 任务：按 <code>action</code> 分派到 CrpBandPlugin 的对应处理。
 */
public final class BleCallTask implements Runnable {
    public final int action;
    public final CrpBandPlugin plugin;
    public final AtomicBoolean done;
    public final CRPBleConnection connection;
    public final PluginCall call;

    public BleCallTask(CrpBandPlugin plugin, AtomicBoolean done, CRPBleConnection connection, PluginCall call, int action) {
        this.action = action;
        this.plugin = plugin;
        this.done = done;
        this.connection = connection;
        this.call = call;
    }

    @Override
    public void run() {
        // 0 runs the breath-rate measurement's timeout. Every other value runs the workout start's
        // timeout, so only action 0 reaches the breath-rate path.
        switch (action) {
            case 0:
                CrpBandPlugin.runRespiratoryRateTimeout(plugin, done, connection, call);
                return;
            default:
                CrpBandPlugin.runWorkoutStartTimeout(plugin, done, connection, call);
                return;
        }
    }
}
