/*
 * Builds turn-by-turn navigation frames under command 0xBB, led by NAV_PREFIX and a sub-code byte.
 * setNavigation serialises the bean to JSON with JsonUtils and sends the UTF-8 bytes after the two
 * header bytes. The same command byte 0xBB is also built by SosCommand, TimeSyncCommand and
 * WorldClockCommand, which tell their frames apart by the first payload byte.
 */
package com.caltenex.command;

import com.caltenex.ble.conn.bean.CRPLocalNavigationInfo;
import com.caltenex.util.JsonUtils;

import java.nio.charset.StandardCharsets;

/**
 * Navigation (turn-by-turn) commands.
 */
public class NavigationCommand {

    /**
     * First payload byte marking a navigation frame; 0x11 is also the first byte of several
     * ReminderCommand payloads, which go under 0xb9.
     */
    public static final byte NAV_PREFIX = 0x11;


    public static final byte NAV_SUB_0 = 0;
    public static final byte NAV_SUB_1 = 1;
    public static final byte NAV_SUB_2 = 2;
    public static final byte NAV_SUB_3 = 3;
    public static final byte NAV_SUB_4 = 4;
    public static final byte NAV_SUB_5 = 5;

    public static byte[] clearNavigation() {
        return CommandFrame.build((byte) 0xBB, new byte[] {});
    }

    public static byte[] setNavigation(CRPLocalNavigationInfo.NavigationBean navigationBean) {
        String json = JsonUtils.toJson(navigationBean);
        byte[] jsonBytes = json.getBytes(StandardCharsets.UTF_8);
        // The payload is two header bytes plus the encoded JSON, so 40 bytes of JSON give 42.
        byte[] payload = new byte[2 + jsonBytes.length];
        payload[0] = NAV_PREFIX;
        payload[1] = NAV_SUB_2;
        System.arraycopy(jsonBytes, 0, payload, 2, jsonBytes.length);
        return CommandFrame.build((byte) 0xBB, payload);
    }

    public static byte[] setNavigationState(boolean enabled) {
        // True sends NAV_SUB_0 (0x00) as the third byte and false sends 0xff.
        return CommandFrame.build((byte) 0xBB, new byte[] {NAV_PREFIX, NAV_SUB_3, enabled ? NAV_SUB_0 : (byte) 0xff});
    }

    public static byte[] stopNavigation(boolean enabled) {
        return CommandFrame.build((byte) 0xBB, new byte[]{});
    }

    private NavigationCommand() {
    }
}
