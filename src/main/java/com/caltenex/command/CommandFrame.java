package com.caltenex.command;

/**
 * Frames a command for the watch: start byte 0xFE, the total frame length as a little-endian
 * short, the command byte, then the payload. A null payload sends the command alone, so
 * build((byte) 0x37, null) gives FE 04 00 37.
 */
public class CommandFrame {

    public static final byte START = (byte) 0xFE;
    public static final int HEADER_LENGTH = 4;

    public static byte[] build(byte cmd, byte[] payload) {
        int payloadLength = payload == null ? 0 : payload.length;
        byte[] frame = new byte[HEADER_LENGTH + payloadLength];
        frame[0] = START;
        frame[1] = (byte) frame.length;
        frame[2] = (byte) (frame.length >> 8);
        frame[3] = cmd;
        if (payloadLength > 0) {
            System.arraycopy(payload, 0, frame, HEADER_LENGTH, payloadLength);
        }
        return frame;
    }

    private CommandFrame() {
    }
}
