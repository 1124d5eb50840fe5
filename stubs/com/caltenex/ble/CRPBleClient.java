// Stand-in for the watch SDK's BLE client: Bluetooth state from Android's adapter, scanning the simulated
// watches in range (sim.SimulatedWatch) and handing out devices by MAC.
package com.caltenex.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.caltenex.ble.conn.CRPBleDevice;
import com.caltenex.ble.scan.bean.CRPScanDevice;
import com.caltenex.ble.scan.callback.CRPScanCallback;
import com.caltenex.ble.sim.SimulatedWatch;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class CRPBleClient {
    private final Object scanToken = new Object();
    private CRPScanCallback scanCallback;
    private List<CRPScanDevice> found;

    private CRPBleClient() {}

    public static CRPBleClient create(Context context) {
        SimulatedWatch.context = context.getApplicationContext();
        return new CRPBleClient();
    }

    public boolean isBluetoothEnable() {
        return SimulatedWatch.bluetoothOn();
    }

    /** Reports each watch in range to onScanning, then the whole list to onScanComplete after timeoutMs. */
    public void scanDevice(CRPScanCallback callback, long timeoutMs) {
        cancelScan();
        SimulatedWatch.handler().post(() -> {
            List<CRPScanDevice> list = new ArrayList<>();
            synchronized (scanToken) {
                scanCallback = callback;
                found = list;
            }
            if (!isBluetoothEnable()) {
                finishScan();
                return;
            }
            JSONArray watches = SimulatedWatch.watches();
            for (int i = 0; i < watches.length(); i++) {
                JSONObject w = watches.optJSONObject(i);
                CRPScanDevice device = new CRPScanDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(w.optString("mac")),
                        w.optString("name", null), w.optInt("rssi", -60), SimulatedWatch.scanRecord(w));
                list.add(device);
                callback.onScanning(device);
            }
            SimulatedWatch.handler().postDelayed(this::finishScan, scanToken, timeoutMs);
        });
    }

    /** Stops a running scan; its callback still gets the list found so far. */
    public void cancelScan() {
        SimulatedWatch.handler().removeCallbacksAndMessages(scanToken);
        SimulatedWatch.handler().post(this::finishScan);
    }

    private void finishScan() {
        CRPScanCallback callback;
        List<CRPScanDevice> list;
        synchronized (scanToken) {
            callback = scanCallback;
            list = found;
            scanCallback = null;
        }
        if (callback != null) callback.onScanComplete(list);
    }

    /** Refuses an address Android's getRemoteDevice would refuse (upper-case hex only). */
    public CRPBleDevice getBleDevice(String mac) {
        if (!BluetoothAdapter.checkBluetoothAddress(mac)) throw new IllegalArgumentException(mac + " is not a valid Bluetooth address");
        return new CRPBleDevice(mac);
    }
}
