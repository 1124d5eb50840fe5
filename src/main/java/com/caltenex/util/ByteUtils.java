package com.caltenex.util;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Number and text encoding for command payloads. Multi-byte values are little-endian; the
 * 32-bit forms keep the low 4 bytes.
 */
public class ByteUtils {

    public static boolean isEmpty(byte[] data) {
        return data == null || data.length == 0;
    }

    public static String bytesToString(byte[] data) {
        return Arrays.toString(data);
    }

    /**
     * 2 bytes, low byte first.
     */
    public static byte[] shortToBytes(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }

    /**
     * 4 bytes, low byte first.
     */
    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    /**
     * An unsigned 32-bit value in 4 bytes.
     */
    public static byte[] longToBytes(long value) {
        return intToBytes((int) value);
    }

    /**
     * A signed value in 4 bytes, two's complement (-1 gives FF FF FF FF).
     */
    public static byte[] signedLongToBytes(long value) {
        return intToBytes((int) value);
    }

    /**
     * Epoch seconds in 4 bytes.
     */
    public static byte[] timestampToBytes(long seconds) {
        return longToBytes(seconds);
    }

    /**
     * The text encoded with the charset, shortened by whole characters until it fits maxBytes.
     */
    public static byte[] toLimitedBytes(String text, int maxBytes, Charset charset) {
        byte[] bytes = text.getBytes(charset);
        while (bytes.length > maxBytes) {
            text = text.substring(0, text.offsetByCodePoints(text.length(), -1));
            bytes = text.getBytes(charset);
        }
        return bytes;
    }

    private ByteUtils() {
    }
}
