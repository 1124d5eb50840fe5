// Stand-in for the watch SDK's battery listener.
package com.caltenex.ble.conn.listener;

public interface CRPDeviceBatteryListener {
    void onDeviceBattery(int percent);

    void onSubscribe(boolean subscribed);
}
