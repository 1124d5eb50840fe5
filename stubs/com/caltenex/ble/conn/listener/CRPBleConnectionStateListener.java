// Stand-in for the watch SDK's connection-state listener (its real name is not in the sources).
package com.caltenex.ble.conn.listener;

public interface CRPBleConnectionStateListener {
    int STATE_DISCONNECTED = 0;
    int STATE_CONNECTING = 1;
    int STATE_CONNECTED = 2;

    void onConnectionStateChange(int newState);
}
