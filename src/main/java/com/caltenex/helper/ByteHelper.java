package com.caltenex.helper;

/**
 * Byte formatting for logs.
 */
public class ByteHelper {

    /**
     * Bytes as upper-case hex pairs separated by spaces, e.g. "01 00 0A"; "" for null.
     */
    public static String toHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        if (data != null) {
            for (byte b : data) {
                if (sb.length() > 0) sb.append(' ');
                sb.append(String.format("%02X", b & 0xff));
            }
        }
        return sb.toString();
    }

    private ByteHelper() {
    }
}
