/*
 * Builds custom key frames under command 0xb9. Query, reset and stop each send a single sub-code
 * byte. setCustomKey writes a 6-byte payload whose last three bytes depend on whether the key is
 * the stopwatch.
 */
package com.caltenex.command;

import com.caltenex.ble.conn.bean.CRPCustomKeyInfo;
import com.caltenex.ble.conn.type.CRPCustomKeyType;
import com.caltenex.util.ByteUtils;

/**
 * Custom key configuration command builder.
 */
public class CustomKeyCommand {

    public static final byte KEY_CONFIG_TYPE = 0x0c;
    public static final byte CMD_QUERY = 0x1c;

    public static final byte CMD_STOP = 0x1b;
    public static final byte CMD_RESET = 0x1d;

    public static byte[] queryCustomKeys() {
        return CommandFrame.build((byte) 0xb9, new byte[]{CMD_QUERY});
    }

    public static byte[] resetCustomKeys() {
        return CommandFrame.build((byte) 0xb9, new byte[]{CMD_RESET});
    }

    public static byte[] stopCustomKeys() {
        return CommandFrame.build((byte) 0xb9, new byte[]{CMD_STOP});
    }

    /**
     * keyInfo must be non-null, since its getters are called without a check.
     */
    public static byte[] setCustomKey(CRPCustomKeyInfo keyInfo) {
        byte[] payload = new byte[6];
        payload[0] = KEY_CONFIG_TYPE;
        payload[1] = keyInfo.getKeyType().getValue();
        payload[2] = keyInfo.getState();
        int value = keyInfo.getGoalValue();
        // For keys other than the stopwatch, the goal type is followed by the two bytes from
        // ByteUtils.shortToBytes, copied in array order.
        if (keyInfo.getKeyType() != CRPCustomKeyType.KEY_STOPWATCH) {
            payload[3] = keyInfo.getGoalType();
            byte[] goalBytes = ByteUtils.shortToBytes(value);
            payload[4] = goalBytes[0];
            payload[5] = goalBytes[1];
        } else {
            // The stopwatch goal is taken as seconds and split into minutes and seconds below one
            // hour: 3725 gives minutes 2 and seconds 5.
            int seconds = value % 60;
            int minutes = value / 60 % 60;
            payload[3] = keyInfo.getGoalType();
            payload[4] = (byte) minutes;
            payload[5] = (byte) seconds;
        }
        return CommandFrame.build((byte) 0xb9, payload);
    }

    private CustomKeyCommand() {
    }
}
