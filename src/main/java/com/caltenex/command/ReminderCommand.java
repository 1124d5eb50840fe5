/*
 * Builds reminder frames, all under command 0xb9. The enable frame leads with 1 and 0, while the
 * default and delete frames lead with 0x11 (the value of KEY_CLEAR) and a sub-code. The remaining
 * methods send an empty payload.
 */
package com.caltenex.command;

/**
 * Reminder command builder.
 */
public class ReminderCommand {

    public static final byte SUB_CLEAR = 0x00;
    public static final byte SUB_ENABLE = 0x01;
    public static final byte SUB_SET = 0x02;
    public static final byte SUB_DELETE = 0x03;
    public static final byte SUB_STATUS = 0x04;

    public static byte[] clearReminders(boolean sos) {
        return CommandFrame.build((byte) 0xb9, new byte[0]);
    }

    public static byte[] setReminderEnabled(boolean enabled) {
        // Payload is 1, 0x00, then 0x00 for true or 0xff for false.
        return CommandFrame.build((byte) 0xb9, new byte[]{1, 0x00, (byte) (enabled ? 0x00 : 0xff)});
    }

    public static byte[] setReminderDefault() {
        // Payload is 0x11, then 0x01 and 0x00.
        return CommandFrame.build((byte) 0xb9, new byte[]{0x11, 0x01, 0x00});
    }

    public static byte[] deleteReminder(byte id) {
        // Payload is 0x11, SUB_DELETE (0x03), then the id byte unchanged.
        return CommandFrame.build((byte) 0xb9, new byte[]{0x11, SUB_DELETE, id});
    }

    public static byte[] queryReminderStatus() {
        return CommandFrame.build((byte) 0xb9, new byte[0]);
    }

    public static byte[] queryReminders() {
        return CommandFrame.build((byte) 0xb9, new byte[0]);
    }

    private ReminderCommand() {
    }

    public static final byte KEY_CLEAR = 0x11;
    private static final byte KEY_STATUS_QUERY = 0x01;
}
