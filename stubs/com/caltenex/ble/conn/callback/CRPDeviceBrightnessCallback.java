// Stand-in for the watch SDK's brightness query callback.
package com.caltenex.ble.conn.callback;

public interface CRPDeviceBrightnessCallback {
    void onBrightness(int current, int max);
}
