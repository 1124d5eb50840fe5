/*
 * Builds time frames and converts times to the GMT+8 zone. The zone frame under 0xbb sends the
 * local offset in seconds, and the current-time frame under 0x31 sends seconds plus a fixed
 * trailing byte. Both the current-time frame and normalizeToGmt8 format the local wall-clock time
 * and parse it back as GMT+8, keeping the reading but moving the instant. adjustToGmt8 does a
 * similar shift by subtracting offsets. Each SimpleDateFormat is created per call, so no formatter
 * state is shared.
 */
package com.caltenex.command;

import com.caltenex.util.ByteUtils;

import logging.KeyBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Time sync command builder.
 */
public class TimeSyncCommand {

    private static final byte TYPE_TIME = 0x07;
    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";
    private static final String TIMEZONE_ID = "GMT+8";

    public static byte[] buildTimeZoneCommand() {
        long currentTime = System.currentTimeMillis();
        TimeZone timeZone = TimeZone.getDefault();
        // getOffset includes daylight saving at the current instant; UTC+5:30 gives 19800 seconds
        // and zones west of UTC give negative values.
        int offsetSeconds = timeZone.getOffset(currentTime) / 1000;
        KeyBuilder.log("defaultRawOffset: ", offsetSeconds);
        // Six bytes: TYPE_TIME, 0x00, then four offset bytes, so ByteUtils.signedLongToBytes must
        // return at most four bytes.
        byte[] payload = new byte[2 + 4];
        payload[0] = TYPE_TIME;
        payload[1] = 0x00;
        byte[] offsetBytes = ByteUtils.signedLongToBytes(offsetSeconds);
        System.arraycopy(offsetBytes, 0, payload, 2, offsetBytes.length);
        return CommandFrame.build((byte) 0xbb, payload);
    }

    /**
     * Returns -1 when ByteUtils.isEmpty reports no data; otherwise the first byte is returned
     * signed, so 0xff also reads as -1.
     */
    public static int parseTimeResult(byte[] payload) {
        if (ByteUtils.isEmpty(payload)) {
            return -1;
        }
        return payload[0];
    }

    /**
     * Subtracts the gap between the default and GMT+8 raw offsets, plus DST savings when the given
     * time is in DST. From UTC the gap is -28,800,000 ms, so 8 hours are added; from a non-DST
     * UTC+9 zone, 1 hour is taken off.
     */
    public static long adjustToGmt8(long time) {
        TimeZone defaultTimeZone = TimeZone.getDefault();
        int defaultRawOffset = defaultTimeZone.getRawOffset();
        int dstSavings = defaultTimeZone.getDSTSavings();
        boolean currentlyInDst = defaultTimeZone.inDaylightTime(new Date(time));
        TimeZone gmtTimeZone = TimeZone.getTimeZone(TIMEZONE_ID);
        int targetRawOffset = gmtTimeZone.getRawOffset();
        int offsetDiff = defaultRawOffset - targetRawOffset;
        long adjustedTime = time - offsetDiff;
        if (currentlyInDst) {
            adjustedTime -= dstSavings;
        }
        return adjustedTime;
    }

    /**
     * The local reading is kept and reinterpreted: 10:00 in a UTC+2 zone becomes 10:00 GMT+8,
     * which is 02:00 UTC. Returns null if parsing fails.
     */
    public static Date normalizeToGmt8(Date date) {
        SimpleDateFormat sourceFormatter = new SimpleDateFormat(DATE_PATTERN);
        String formattedDate = sourceFormatter.format(date);
        SimpleDateFormat gmt8Formatter = new SimpleDateFormat(DATE_PATTERN);
        TimeZone timeZone = TimeZone.getTimeZone(TIMEZONE_ID);
        gmt8Formatter.setTimeZone(timeZone);
        Date targetDate = null;
        try {
            targetDate = gmt8Formatter.parse(formattedDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return targetDate;
    }

    public static byte[] buildCurrentTimeCommand() {
        SimpleDateFormat defaultFormat = new SimpleDateFormat(DATE_PATTERN);
        String formattedTime = defaultFormat.format(new Date());
        SimpleDateFormat gmt8Format = new SimpleDateFormat(DATE_PATTERN);
        TimeZone timeZone = TimeZone.getTimeZone(TIMEZONE_ID);
        gmt8Format.setTimeZone(timeZone);
        Date gmt8Date = null;
        try {
            gmt8Date = gmt8Format.parse(formattedTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        byte[] payload = null;
        if (gmt8Date != null) {
            // Dividing by 1000 drops the milliseconds.
            long timeSeconds = gmt8Date.getTime() / 1000;
            payload = new byte[5];
            // The first four bytes of ByteUtils.timestampToBytes are copied, so it must return at
            // least four.
            byte[] timeBytes = ByteUtils.timestampToBytes(timeSeconds);
            System.arraycopy(timeBytes, 0, payload, 0, 4);
            payload[4] = 0x08;
            return CommandFrame.build((byte) 0x31, payload);
        }
        // Reached only when parsing failed, so callers must handle a null frame.
        return null;
    }

    public static byte[] setTimeFormat(int value) {
        return CommandFrame.build((byte) 0x17, new byte[]{(byte) value});
    }

    public static byte[] queryTime() {
        return CommandFrame.build((byte) 0x27, null);
    }

    private TimeSyncCommand() {
    }
}
