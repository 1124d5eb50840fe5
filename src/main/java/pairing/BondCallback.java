package pairing;

import android.bluetooth.BluetoothDevice;

import com.caltenex.ble.conn.callback.CRPBondCallback;
import com.pridatra.doctor.CrpBandPlugin;

import app.band.sync.CrashReporter;

/**
 * createBond 结果回调：连接应答不等它，只把绑定结果记入崩溃日志面包屑。The int is the merged-lambda
 * number the connect code passes (23); it has no other kind.
 */
public final class BondCallback implements CRPBondCallback {
    public final CrpBandPlugin plugin;
    public final String mac;

    public BondCallback(CrpBandPlugin plugin, String mac, int kind) {
        this.plugin = plugin;
        this.mac = mac;
    }

    @Override public void onBondStateChange(int bondState) {
        CrashReporter.log("手表绑定 " + mac + (bondState == BluetoothDevice.BOND_BONDED ? " 成功" : " 未完成: " + bondState));
    }
}
