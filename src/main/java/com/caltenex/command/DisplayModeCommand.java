/*
 * Builds display frames: command 0x33 carries a mode byte checked against MODE_MAX, and command
 * 0xb6 with sub-code 0 carries a brightness level.
 */
package com.caltenex.command;

/**
 * Device display mode command builder.
 */
public class DisplayModeCommand {

    public static final byte MODE_OFF = 0x00;
    public static final byte MODE_MAX = 0x02;

    public static byte[] setDisplayMode(byte mode) {
        // A mode above MODE_MAX returns null instead of a frame, so callers must handle null.
        if (mode > MODE_MAX) {
            return null;
        }
        return CommandFrame.build((byte) 0x33, new byte[]{mode});
    }

    /**
     * Set brightness level.
     */
    public static byte[] setBrightness(byte level) {
        return CommandFrame.build((byte) 0xb6, new byte[]{0, level});
    }

    private DisplayModeCommand() {
    }
}
