/*
 * Builds two fixed frames, 0x9c with an empty payload array and 0xac with a null payload, and
 * leaves any difference between those two forms to CommandFrame.build.
 */
package com.caltenex.command;

/**
 * Device state control command builder.
 */
public class ShutdownCommand {

    public static byte[] setSwitchState(boolean enabled) {
        return CommandFrame.build((byte) 0x9c, new byte[]{});
    }

    public static byte[] getDeviceState() {
        return CommandFrame.build((byte) 0xac, null);
    }

    private ShutdownCommand() {
    }
}
