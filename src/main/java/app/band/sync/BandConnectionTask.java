package app.band.sync;

import com.caltenex.ble.conn.CRPBleConnection;
import com.pridatra.doctor.CrpBandPlugin;

/** 按 action 在给定连接上执行对应的插件操作 */
public final class BandConnectionTask implements Runnable {
    public final int action;
    public final CrpBandPlugin plugin;
    public final CRPBleConnection connection;

    public BandConnectionTask(CrpBandPlugin plugin, CRPBleConnection connection, int action) {
        this.action = action;
        this.plugin = plugin;
        this.connection = connection;
    }

    @Override public void run() {
        // Only 0 and 1 are matched explicitly; any other action value, negatives included, falls
        // through to the timed breath-rate state probe.
        switch (action) {
            case 0: CrpBandPlugin.invokeQueryCapabilitiesSync(plugin, connection); break;
            case 1: CrpBandPlugin.invokeQueryCapabilitiesStress(plugin, connection); break;
            default: CrpBandPlugin.invokeProbeBreathRateState(plugin, connection); break;
        }
    }
}
