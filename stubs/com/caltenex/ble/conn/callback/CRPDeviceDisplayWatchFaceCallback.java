// Stand-in for the watch SDK's watch-face query callback.
package com.caltenex.ble.conn.callback;

public interface CRPDeviceDisplayWatchFaceCallback {
    void onDisplayWatchFace(int index);
}
