// Stand-in for the watch SDK's custom-key kinds; getValue() is the byte the key command carries.
package com.caltenex.ble.conn.type;

public enum CRPCustomKeyType {
    KEY_GOAL((byte) 0), KEY_STOPWATCH((byte) 1);

    private final byte value;

    CRPCustomKeyType(byte value) { this.value = value; }

    public byte getValue() { return value; }
}
