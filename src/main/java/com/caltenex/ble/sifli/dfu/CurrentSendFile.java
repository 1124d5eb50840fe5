package com.caltenex.ble.sifli.dfu;

import java.util.Arrays;

/**
 * One image cut into packets of packetSize bytes; the last packet holds the rest.
 */
public class CurrentSendFile {

    private final byte[] data;
    private final int packetSize;

    public CurrentSendFile(byte[] data, int packetSize, String fileName) {
        this.data = data;
        this.packetSize = packetSize;
    }

    public int getTotalSize() {
        return data.length;
    }

    public int getTotalCount() {
        return (data.length + packetSize - 1) / packetSize;
    }

    /**
     * The bytes of the zero-based packet index.
     */
    public byte[] getData(int index) {
        int from = index * packetSize;
        return Arrays.copyOfRange(data, from, Math.min(from + packetSize, data.length));
    }
}
