/*
 * Builds calendar frames that all go out under command 0xb9. Event frames start with TYPE_EVENT
 * and a sub-code byte. setCalendarEvent packs id, a length-prefixed UTF-8 title, start and end
 * hour and minute, and a time value into one payload. truncateTitle keeps the title within
 * MAX_TITLE_BYTES before the length byte is written.
 */
package com.caltenex.command;

import android.text.TextUtils;

import com.caltenex.ble.conn.bean.CRPCalendarEventInfo;
import com.caltenex.util.ByteUtils;

import java.nio.charset.StandardCharsets;

/**
 * Calendar event commands.
 */
public class CalendarCommand {

    public static final byte TYPE_EVENT = 8;

    private static final byte SUB_ADD = 0;
    public static final byte SUB_UPDATE = 1;
    private static final byte SUB_QUERY = 2;
    public static final byte SUB_REMOVE = 3;
    private static final byte SUB_ENABLE = 4;
    public static final byte SUB_SYNC = 5;
    public static final byte SUB_STATE = 6;

    /**
     * Upper bound on encoded title bytes; 200 still fits the single length byte at payload[3]
     * (sent as 0xC8).
     */
    private static final int MAX_TITLE_BYTES = 200;

    public static byte[] setCalendarSwitch(boolean enable, int timeoutSeconds) {
        return CommandFrame.build((byte) 0xb9, new byte[]{});
    }

    public static byte[] setCalendarEvent(CRPCalendarEventInfo eventInfo) {
        if (eventInfo == null) {
            return null;
        }

        byte[] titleBytes = truncateTitle(eventInfo.getTitle(), MAX_TITLE_BYTES);
        // The 12 fixed bytes are four header bytes, four hour/minute bytes and four left for the
        // time, so ByteUtils.longToBytes must return at most four bytes or the last arraycopy
        // throws; a 3-byte title such as "Gym" gives a 15-byte payload.
        byte[] payload = new byte[12 + titleBytes.length];
        payload[0] = TYPE_EVENT;
        payload[1] = SUB_ADD;
        // Only the low 8 bits of the id are kept, so ids 1 and 257 produce the same byte.
        payload[2] = (byte) eventInfo.getId();
        payload[3] = (byte) titleBytes.length;

        int index = 4;
        System.arraycopy(titleBytes, 0, payload, index, titleBytes.length);
        index += titleBytes.length;

        payload[index++] = (byte) eventInfo.getStartHour();
        payload[index++] = (byte) eventInfo.getStartMinute();
        payload[index++] = (byte) eventInfo.getEndHour();
        payload[index++] = (byte) eventInfo.getEndMinute();

        byte[] timeBytes = ByteUtils.longToBytes(eventInfo.getTime());
        System.arraycopy(timeBytes, 0, payload, index, timeBytes.length);

        return CommandFrame.build((byte) 0xb9, payload);
    }

    public static byte[] queryCalendar() {
        return CommandFrame.build((byte) 0xb9, new byte[]{});
    }

    public static byte[] clearCalendar() {
        return CommandFrame.build((byte) 0xb9, new byte[]{});
    }

    /**
     * Payload is TYPE_EVENT, SUB_REMOVE, then the low 8 bits of the id.
     */
    public static byte[] deleteCalendarEvent(int eventId) {
        return CommandFrame.build((byte) 0xb9, new byte[]{TYPE_EVENT, SUB_REMOVE, (byte) eventId});
    }

    public static byte[] queryCalendarState() {
        return CommandFrame.build((byte) 0xb9, new byte[]{});
    }

    /**
     * Payload is TYPE_EVENT, SUB_STATE, then the low 8 bits of the value.
     */
    public static byte[] setCalendarState(int value) {
        return CommandFrame.build((byte) 0xb9, new byte[]{TYPE_EVENT, SUB_STATE, (byte) value});
    }

    /**
     * A null or empty title becomes a single space, so the result is never empty; the loop then
     * drops one char from the end and re-encodes until the UTF-8 size is within maxBytes. For
     * example, 70 three-byte characters (210 bytes) lose four characters, ending at 66 characters
     * and 198 bytes.
     */
    private static byte[] truncateTitle(String title, int maxBytes) {
        String effectiveTitle = title;
        if (TextUtils.isEmpty(effectiveTitle)) {
            effectiveTitle = " ";
        }

        while (maxBytes < effectiveTitle.getBytes(StandardCharsets.UTF_8).length) {
            effectiveTitle = effectiveTitle.substring(0, effectiveTitle.length() - 1);
        }

        return effectiveTitle.getBytes(StandardCharsets.UTF_8);
    }

    private CalendarCommand() {
    }
}
