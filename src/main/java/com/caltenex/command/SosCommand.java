/*
 * Builds SOS frames. The enable and clear frames are empty payloads under 0xbb. buildSosMessage
 * packs up to three messages into fixed 36-byte slots after a status byte and sends them under
 * 0xb5.
 */
package com.caltenex.command;

import android.text.TextUtils;

import com.caltenex.ble.conn.bean.CRPSosInfo;
import com.caltenex.util.ByteUtils;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Emergency SOS command builder.
 */
public class SosCommand {

    public static final byte SOS_TYPE = 8;
    private static final byte STATUS_OFF = 0;
    private static final byte STATUS_ON = 1;
    private static final int MAX_CONTACTS = 3;
    private static final int MAX_MESSAGE_LENGTH = 35;

    /**
     * Build the SOS status frame (command 0xBB).
     */
    public static byte[] setSosEnabled(boolean enabled) {
        return CommandFrame.build((byte) 0xbb, new byte[0]);
    }

    /**
     * Build the clear sos frame (command 0xBB).
     */
    public static byte[] clearSos() {
        return CommandFrame.build((byte) 0xbb, new byte[0]);
    }

    public static byte[] buildSosMessage(CRPSosInfo sosInfo) {
        if (sosInfo == null || sosInfo.getMsgList() == null || sosInfo.getMsgList().isEmpty()) {
            return null;
        }

        // The payload is a fixed 109 bytes: one status byte, then three slots of one length byte
        // and 35 data bytes each; unused slots stay zero.
        byte[] payload = new byte[1 + MAX_CONTACTS * 36];
        payload[0] = STATUS_ON;

        List<String> messages = sosInfo.getMsgList();
        // Only the first MAX_CONTACTS messages are read. A slot's place comes from the list index,
        // so for ["a", "", "b"] the empty entry leaves slot 1 (offset 37) zeroed and "b" goes in
        // slot 2 at offset 73.
        for (int index = 0; index < messages.size() && index < MAX_CONTACTS; index++) {
            String message = messages.get(index);
            if (TextUtils.isEmpty(message)) {
                continue;
            }

            // Each slot has 35 bytes after its length byte, so ByteUtils.toLimitedBytes must
            // return at most MAX_MESSAGE_LENGTH bytes for the copy to stay inside the slot.
            byte[] contactBytes = ByteUtils.toLimitedBytes(message, MAX_MESSAGE_LENGTH, StandardCharsets.UTF_8);
            int offset = 1 + index * 36;
            payload[offset] = (byte) contactBytes.length;
            System.arraycopy(contactBytes, 0, payload, offset + 1, contactBytes.length);
        }
        return CommandFrame.build((byte) 0xb5, payload);
    }

    private SosCommand() {
    }
}
