// Stand-in for the watch SDK's workout (movement) control listener.
package com.caltenex.ble.conn.listener;

public interface CRPMovementStateListener {
    void onStartSuccess(int type);

    void onStartFailed();

    void onMeasuring(int hr);

    void onMeasureState(int state);
}
