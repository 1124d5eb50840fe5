/*
 * Runs one of two band queries on a fixed CRPBleConnection, chosen by action.
 */
package app.band.sync;

import com.caltenex.ble.conn.CRPBleConnection;
import com.pridatra.doctor.CrpBandPlugin;

/**
 * 按 action 对连接执行两条指令之一：查询压力支持、查询定时呼吸率状态。
 */
public final class BleConnectionAction implements Action {
    public final CRPBleConnection connection;
    public final int action;

    public BleConnectionAction(CRPBleConnection connection, int action) {
        this.action = action;
        this.connection = connection;
    }

    @Override
    public void run() {
        // Action 0 queries stress support. Every other value queries the timed breath-rate state.
        switch (action) {
            case 0: CrpBandPlugin.invokeQueryStressSupport(connection); break;
            default: CrpBandPlugin.invokeQueryTimingBreathRateState(connection); break;
        }
    }
}
