/*
 * Builds world clock frames under command 0xbb, each led by MODE_NONE (0) and a mode byte.
 * setWorldClock lays out id, four fixed-width numeric fields and a UTF-8 city name.
 * setWorldClockExtra prefixes caller bytes with the sync mode.
 */
package com.caltenex.command;

import android.text.TextUtils;

import com.caltenex.ble.conn.bean.CRPWorldClockInfo;
import com.caltenex.util.ByteUtils;

import java.nio.charset.StandardCharsets;

/**
 * World clock command builder.
 */
public class WorldClockCommand {

    /**
     * MODE_NONE and MODE_DEFAULT are both 0, so the clear frame sends 0, 0.
     */
    public static final byte MODE_NONE = 0;
    public static final byte MODE_DEFAULT = 0;

    public static final byte MODE_ADD = 1;
    public static final byte MODE_UPDATE = 2;
    public static final byte MODE_DELETE = 3;
    public static final byte MODE_SYNC = 4;

    public static byte[] enableWorldClock(byte enable) {
        // MODE_ADD (1) is the sub-code here, followed by the caller's enable byte unchanged.
        return CommandFrame.build((byte) 0xbb, new byte[]{MODE_NONE, MODE_ADD, enable});
    }

    public static byte[] clearWorldClocks() {
        return CommandFrame.build((byte) 0xbb, new byte[]{MODE_NONE, MODE_DEFAULT});
    }

    public static byte[] deleteWorldClock(byte id) {
        return CommandFrame.build((byte) 0xbb, new byte[]{MODE_NONE, MODE_DELETE, id});
    }

    /**
     * A null info or an empty city returns null and no frame.
     */
    public static byte[] setWorldClock(CRPWorldClockInfo info) {
        if (info == null) {
            return null;
        }

        String city = info.getCity();
        if (TextUtils.isEmpty(city)) {
            return null;
        }

        byte[] cityBytes = ByteUtils.toLimitedBytes(city, 40, StandardCharsets.UTF_8);
        // The 19 fixed bytes are three header bytes and four 4-byte fields (time zone, longitude,
        // latitude, jet lag), so each ByteUtils helper must return four bytes; the city "Paris"
        // gives 24 bytes.
        byte[] payload = new byte[19 + cityBytes.length];
        payload[0] = MODE_NONE;
        payload[1] = MODE_UPDATE;
        payload[2] = info.getId();

        int index = 3;
        byte[] timeZone = ByteUtils.longToBytes(info.getTimeZone());
        System.arraycopy(timeZone, 0, payload, index, timeZone.length);
        index += timeZone.length;

        // Degrees are scaled by one million and truncated toward zero, so -73.5 becomes -73500000;
        // the signed helper keeps the sign for west and south.
        byte[] longitude = ByteUtils.signedLongToBytes((long) (info.getLongitude() * 1E6));
        System.arraycopy(longitude, 0, payload, index, longitude.length);
        index += longitude.length;

        byte[] latitude = ByteUtils.signedLongToBytes((long) (info.getLatitude() * 1E6));
        System.arraycopy(latitude, 0, payload, index, latitude.length);
        index += latitude.length;

        byte[] jetLag = ByteUtils.longToBytes(info.getJetLag());
        System.arraycopy(jetLag, 0, payload, index, jetLag.length);
        index += jetLag.length;

        System.arraycopy(cityBytes, 0, payload, index, cityBytes.length);
        return CommandFrame.build((byte) 0xbb, payload);
    }

    /**
     * Returns null for empty input; otherwise the payload is 0, MODE_SYNC (4), then the extra
     * bytes in order.
     */
    public static byte[] setWorldClockExtra(byte[] extra) {
        if (ByteUtils.isEmpty(extra)) {
            return null;
        }
        byte[] payload = new byte[extra.length + 2];
        payload[0] = MODE_NONE;
        payload[1] = MODE_SYNC;
        System.arraycopy(extra, 0, payload, 2, extra.length);
        return CommandFrame.build((byte) 0xbb, payload);
    }

    private WorldClockCommand() {
    }
}
