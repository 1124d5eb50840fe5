/*
 * Builds device control frames, each a single command byte wrapped by CommandFrame.build with at
 * most three payload bytes. Several option constants share the value 0x00. Command 0xb6 is also
 * used by DisplayModeCommand.setBrightness, which sends sub-code 0 where setRange sends sub-code
 * 2. Command 0x68 is built by both setSwitch and disableSwitch.
 */
package com.caltenex.command;

/**
 * Device control command builder.
 */
public class DeviceControlCommand {

    /**
     * OPTION_OFF, OPTION_ZERO_B and OPTION_ZERO_ALT are all 0x00 and cannot be told apart on the
     * wire.
     */
    public static final byte OPTION_OFF = 0x00;
    public static final byte OPTION_ZERO_B = 0x00;
    public static final byte OPTION_ZERO_ALT = 0x00;
    public static final byte OPTION_TWO = 0x02;
    public static final byte OPTION_FOUR = 0x04;

    public static final byte OPTION_THREE = 0x03;
    public static final byte OPTION_SEVEN = 0x07;
    public static final byte OPTION_NINETEEN = 0x13;

    public static byte[] setStatus(byte status) {
        return CommandFrame.build((byte) 0x35, new byte[]{status});
    }

    /**
     * A null payload is passed, unlike the empty arrays used elsewhere in this class.
     */
    public static byte[] queryBattery() {
        return CommandFrame.build((byte) 0x37, null);
    }

    public static byte[] queryVersion() {
        return CommandFrame.build((byte) 0x2f, null);
    }

    public static byte[] queryStatus() {
        return CommandFrame.build((byte) 0xab, new byte[]{0});
    }

    public static byte[] setSwitch(byte option) {
        return CommandFrame.build((byte) 0x68, new byte[]{option});
    }

    public static byte[] setLevel(byte level) {
        return CommandFrame.build((byte) 0x36, new byte[]{level});
    }

    public static byte[] setRange(byte left, byte right) {
        return CommandFrame.build((byte) 0xb6, new byte[]{2, left, right});
    }

    public static byte[] setMode(byte mode) {
        return CommandFrame.build((byte) 0x34, new byte[]{mode});
    }

    public static byte[] setEnabled(boolean enabled) {
        return CommandFrame.build((byte) 0x6d, new byte[]{});

    }

    public static byte[] setTimeout(int timeout) {
        // Zero or negative timeouts send 0; larger values keep only their low 8 bits, so 300 is
        // sent as 44.
        return CommandFrame.build((byte) 0x1f, new byte[]{timeout > 0 ? (byte) timeout : 0x00});

    }

    public static byte[] disableSwitch(boolean disabled) {
        return CommandFrame.build((byte) 0x68, new byte[]{});

    }

    private DeviceControlCommand() {
    }
}
