/*
 * Builds temperature frames. Most go under command 0x3b with a sub-code, and there are separate
 * frames for 0x7e, 0x8E and 0x3f. queryTempByTime turns the day choice into a days-ago byte and
 * reuses setTempHistoryDay.
 */
package com.caltenex.command;

import com.caltenex.ble.conn.type.CRPTempTimeType;
import com.caltenex.util.TimeUtils;

/**
 * Temperature measurement command builder.
 */
public class TemperatureCommand {

    public static final byte TYPE_NONE = 0x00;
    public static final byte TYPE_MAX = 0x13;
    public static final byte QUERY_TYPE = 0x03;

    public static byte[] setTempMonitor(boolean enabled) {
        return CommandFrame.build((byte) 0x7e, new byte[]{});
    }

    public static byte[] setTempHistoryDay(byte daysAgo) {
        // Payload is sub-code 0x04 followed by the days-ago byte.
        return CommandFrame.build((byte) 0x3b, new byte[]{0x04, daysAgo});
    }

    public static byte[] queryTempStatus(boolean enabled) {
        return CommandFrame.build((byte) 0x3b, new byte[]{});
    }

    public static byte[] queryTempSummary() {
        return CommandFrame.build((byte) 0x8E, new byte[]{0x03});
    }

    public static byte[] clearTempHistory(boolean enabled) {
        return CommandFrame.build((byte) 0x3b, new byte[]{});
    }

    public static byte[] setTempRange(int value) {
        // Only the low 8 bits of the value are sent.
        return CommandFrame.build((byte) 0x3f, new byte[]{(byte) value});
    }

    public static byte[] queryTempHistory() {
        return CommandFrame.build((byte) 0x3b, new byte[]{0x03});
    }

    /**
     * YESTERDAY maps to 1 before noon and 2 from noon on by TimeUtils.currentHour (09:00 gives 1,
     * 15:00 gives 2); any other type sends 0.
     */
    public static byte[] queryTempByTime(CRPTempTimeType tempTimeType) {
        return setTempHistoryDay(tempTimeType == CRPTempTimeType.YESTERDAY
                ? (TimeUtils.currentHour() < 12 ? (byte) 0x01 : (byte) 0x02)
                : (byte) 0x00);
    }

    private TemperatureCommand() {
    }
}
