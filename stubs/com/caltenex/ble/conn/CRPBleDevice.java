// Stand-in for the watch SDK's device handle: one link at a time to the simulated watch with this MAC.
package com.caltenex.ble.conn;

public class CRPBleDevice {
    private final String mac;
    private CRPBleConnection connection;

    public CRPBleDevice(String mac) {
        this.mac = mac;
    }

    /** Starts connecting; the connection-state listener set on the result hears when the link is up. */
    public CRPBleConnection connect() {
        disconnect();
        connection = new CRPBleConnection(mac);
        connection.open();
        return connection;
    }

    public void disconnect() {
        if (connection != null) connection.close();
    }

    public boolean isConnected() {
        return connection != null && connection.isConnected();
    }
}
