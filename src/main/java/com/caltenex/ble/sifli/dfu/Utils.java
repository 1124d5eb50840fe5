/*
 * Writes and reads 16- and 32-bit values least significant byte first inside arrays the caller
 * supplies; the int forms are two shorts, with the low half at offset.
 */
package com.caltenex.ble.sifli.dfu;

/**
 * Little-endian numbers in DFU messages.
 */
public class Utils {

    public static byte[] addShortToByteArray(int value, byte[] array, int offset) {
        // Only the low 16 bits are kept: 0x1234 writes 34 at offset and 12 at offset+1.
        array[offset] = (byte) value;
        array[offset + 1] = (byte) (value >> 8);
        return array;
    }

    public static byte[] addIntToByteArray(int value, byte[] array, int offset) {
        addShortToByteArray(value, array, offset);
        return addShortToByteArray(value >> 16, array, offset + 2);
    }

    public static int getUnsignedShortFromByteArray(byte[] array, int offset) {
        return (array[offset] & 0xff) | (array[offset + 1] & 0xff) << 8;
    }

    public static int getIntFromByteArray(byte[] array, int offset) {
        // The bytes 78 56 34 12 give 0x12345678; a top byte of 0x80 or more gives a negative int.
        return getUnsignedShortFromByteArray(array, offset) | getUnsignedShortFromByteArray(array, offset + 2) << 16;
    }

    private Utils() {
    }
}
