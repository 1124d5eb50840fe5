// Stand-in for the watch SDK's scan hit: the Android device, the advertised name, RSSI and raw advertisement.
package com.caltenex.ble.scan.bean;

import android.bluetooth.BluetoothDevice;

public class CRPScanDevice {
    private final BluetoothDevice device;
    private final String name;
    private final int rssi;
    private final byte[] scanRecord;

    public CRPScanDevice(BluetoothDevice device, String name, int rssi, byte[] scanRecord) {
        this.device = device;
        this.name = name;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    public BluetoothDevice getDevice() { return device; }

    public String getName() { return name; }

    public int getRssi() { return rssi; }

    public byte[] getScanRecord() { return scanRecord; }
}
