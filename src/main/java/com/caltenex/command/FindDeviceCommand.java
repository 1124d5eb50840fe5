/*
 * Wraps one count byte in a command 0x54 frame and passes it through without checks.
 */
package com.caltenex.command;

/**
 * Find-device command builder.
 */
public class FindDeviceCommand {

    public static byte[] setFindDevice(byte times) {
        return CommandFrame.build((byte) 0x54, new byte[]{times});
    }

    private FindDeviceCommand() {
    }
}
