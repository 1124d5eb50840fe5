// Stands in for the watch's side of the firmware upgrade that com.caltenex.dfu.DfuUpgrader runs
// over GATT: the serial characteristic's service, and the answers to what the phone writes there.
package com.caltenex.ble.sim;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.caltenex.constant.GattConstants;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Every message, both ways, is a little-endian type and body length (shorts), then the body. The
 * phone writes it in chunks: byte 1, chunk type (0 whole, 1 first, 2 middle, 3 last), the total
 * length as a short in a whole or first chunk, then data. Answers go back as whole chunks through
 * Link.notify, to be delivered as notifications of SERIAL_UUID after the write that caused them.
 * The watch's "dfu" state {bootMode, waitEndMode, replyFrequency, loseLinkAtPacket, failType, failCode,
 * skipImageIds, silent} sets how it answers; once the transfer ends it runs the firmware it received.
 */
public class DfuGattPeer {

    public static final UUID SERVICE_UUID = UUID.fromString("00000000-0000-0000-6473-5f696c666973");
    public static final UUID SERIAL_UUID = UUID.fromString("00000000-0000-0200-6473-5f696c666973");

    /**
     * The watch's link to the phone.
     */
    public interface Link {
        void notify(byte[] chunk);

        /** The watch drops the link (it restarts into boot mode). */
        void disconnect();
    }

    /** Readies the watch at a mac to answer a DFU over GATT; set by the side that offers Bluetooth. */
    public static Consumer<String> attach;

    /** 1: after init the watch restarts into boot mode and takes the images on the next link. */
    public int bootMode;
    /** 0: no end message; 1: the watch ends with DFU end; 2: the same, and the phone answers it. */
    public int waitEndMode;
    /** The watch answers every n-th image packet, besides the last (0: only the last). */
    public int replyFrequency;
    /** One-based packet index whose arrival the watch reports lost once (0: none). */
    public int loseLinkAtPacket;
    /** Answers of this message type carry failCode (0: none fails). */
    public int failType;
    public int failCode;
    public final Set<Integer> skipImageIds = new HashSet<>();
    /** The watch takes the writes but never answers. */
    public boolean silent;

    private final Link link;
    private final ByteArrayOutputStream message = new ByteArrayOutputStream();
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();
    private int imageId;
    private int imagePackets;
    private int imageSize;
    private int lostChecks;

    public DfuGattPeer(Link link) {
        this.link = link;
        Object v = SimulatedWatch.get("dfu", -1);
        JSONObject c = v instanceof JSONObject ? (JSONObject) v : new JSONObject();
        bootMode = c.optInt("bootMode");
        waitEndMode = c.optInt("waitEndMode");
        replyFrequency = c.optInt("replyFrequency");
        loseLinkAtPacket = c.optInt("loseLinkAtPacket");
        failType = c.optInt("failType");
        failCode = c.optInt("failCode");
        silent = c.optBoolean("silent");
        for (int id : SimulatedWatch.ints(c.optJSONArray("skipImageIds"))) skipImageIds.add(id);
    }

    /**
     * The serial service as the watch offers it: write without response, notify, and the
     * notification switch (CCCD).
     */
    public static BluetoothGattService newService() {
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic serial = new BluetoothGattCharacteristic(SERIAL_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        serial.addDescriptor(new BluetoothGattDescriptor(GattConstants.CLIENT_CHARACTERISTIC_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(serial);
        return service;
    }

    /**
     * A chunk the phone wrote to the serial characteristic.
     */
    public void onWrite(byte[] chunk) {
        if (silent || chunk.length < 2 || chunk[0] != 1) return;
        int start = chunk[1] == 0 || chunk[1] == 1 ? 4 : 2;
        if (start == 4) message.reset();
        message.write(chunk, start, chunk.length - start);
        if (chunk[1] == 0 || chunk[1] == 3) {
            onMessage(message.toByteArray());
        }
    }

    private void onMessage(byte[] m) {
        int type = getShort(m, 0);
        switch (type) {
            case 32: // init V2 -> extended init response
                // result, resume, restart, image count (int), image ID, reply frequency, boot mode, version
                answer(33, code(33), 0, 0, 0, 0, 0, 0, 0, 0, replyFrequency, bootMode, 1);
                break;
            case 14: // init V1 -> init response
                answer(1, code(1), 0, bootMode);
                break;
            case 34: // init complete (V2, V1)
            case 2:
                if (bootMode == 1) link.disconnect();
                break;
            case 6: // image start -> start response: result, wait-end mode, skip
                imageId = m[13];
                imageSize = getShort(m, 4) | getShort(m, 6) << 16;
                imagePackets = getShort(m, 8);
                image.reset();
                answer(7, code(7), 0, waitEndMode, skipImageIds.contains(imageId) ? 1 : 0);
                break;
            case 10: // image packet; the last one and every replyFrequency-th are answered
                int index = getShort(m, 6);
                if (index == loseLinkAtPacket && lostChecks == 0) {
                    lostChecks++;
                    // reason, 0, check value (short), check index (int)
                    answer(35, 1, 0, index & 0xff, index >> 8, index & 0xff, index >> 8, 0, 0);
                    return;
                }
                image.write(m, 10, getShort(m, 8));
                if (index == imagePackets || replyFrequency > 0 && index % replyFrequency == 0) answer(11, code(11), 0);
                break;
            case 8: // image end: an image not skipped must have arrived whole
                answer(9, skipImageIds.contains(imageId) || image.size() == imageSize ? code(9) : 1);
                break;
            case 12: // transmission end
                SimulatedWatch.installed();
                if (waitEndMode != 0) answer(13, code(13));
                break;
        }
    }

    /**
     * The result code of an answer of this type: failCode when that type fails, else 0.
     */
    private int code(int type) {
        return type == failType ? failCode : 0;
    }

    /**
     * Sends type and body (one byte per value) as one whole chunk.
     */
    private void answer(int type, int... body) {
        byte[] chunk = new byte[body.length + 8];
        chunk[0] = 1;
        putShort(chunk, 2, body.length + 4);
        putShort(chunk, 4, type);
        putShort(chunk, 6, body.length);
        for (int i = 0; i < body.length; i++) chunk[8 + i] = (byte) body[i];
        link.notify(chunk);
    }

    private static int getShort(byte[] a, int offset) {
        return (a[offset] & 0xff) | (a[offset + 1] & 0xff) << 8;
    }

    private static void putShort(byte[] a, int offset, int value) {
        a[offset] = (byte) value;
        a[offset + 1] = (byte) (value >> 8);
    }
}
