/*
 * Builds the alarm frames for command 0x95, where the first payload byte picks the setting (1
 * index, 2 count, 3 time, 4 on/off), plus a query frame under 0xA5; each method only returns what
 * CommandFrame.build produces and keeps no state.
 */
package com.caltenex.command;

import com.caltenex.util.ByteUtils;

/**
 * Alarm settings commands.
 */
public class AlarmCommand {

    public static byte[] setAlarmIndex(int index) {
        return CommandFrame.build((byte) 0x95, new byte[]{1, (byte) index});
    }

    public static byte[] setAlarmCount(int count) {
        return CommandFrame.build((byte) 0x95, new byte[]{2, (byte) count});
    }

    public static byte[] setAlarmTime(int index, int timeMin) {
        byte[] timeBytes = ByteUtils.intToBytes(timeMin);
        // Bytes 1 and then 0 of the converted minutes follow the sub-code and index, so the wire
        // order is the reverse of the array ByteUtils returns.
        return CommandFrame.build((byte) 0x95, new byte[]{
                3,
                (byte) index,
                timeBytes[1],
                timeBytes[0]
        });
    }

    public static byte[] setAlarmEnabled(boolean enabled) {
        // A true argument is sent as 0x00 and false as 0xff.
        return CommandFrame.build((byte) 0x95, new byte[]{4, (byte) (enabled ? 0x00 : 0xff)});
    }

    public static byte[] queryAlarms() {
        return CommandFrame.build((byte) 0xA5, new byte[]{1});
    }

    private AlarmCommand() {
    }
}
