/*
 * Builds two small frames, 0x2a with no payload and 0x1a with one byte, and reads a status byte
 * back from a reply.
 */
package com.caltenex.command;

import com.caltenex.util.ByteUtils;

/**
 * Data query command builder.
 */
public class DataQueryCommand {

    public static byte[] queryDataSummary() {
        return CommandFrame.build((byte) 0x2a, null);
    }

    public static byte[] setStatusValue(int value) {
        return CommandFrame.build((byte) 0x1a, new byte[]{(byte) value});
    }

    /**
     * Returns -1 when ByteUtils.isEmpty reports no data; otherwise the first byte is returned as a
     * signed value, so a reply byte of 0xff also reads as -1.
     */
    public static int parseStatus(byte[] data) {
        if (ByteUtils.isEmpty(data)) {
            return -1;
        }

        return data[0];
    }

    private DataQueryCommand() {
    }
}
