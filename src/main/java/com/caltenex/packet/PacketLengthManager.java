package com.caltenex.packet;

/**
 * Holds the packet length the watch link allows (reported once the MTU is known) and hands it
 * to whoever waits for it.
 */
public class PacketLengthManager {

    /**
     * Receives the packet length.
     */
    public interface PacketLengthCallback {
        void onPacketLength(int packetLength);
    }

    private static final PacketLengthManager INSTANCE = new PacketLengthManager();

    private int packetLength;
    private PacketLengthCallback callback;

    public static PacketLengthManager getInstance() {
        return INSTANCE;
    }

    /**
     * Answers at once when the length is known, else when it is reported; the callback is
     * kept for later reports until release().
     */
    public void requestPacketLength(PacketLengthCallback callback) {
        int length;
        synchronized (this) {
            this.callback = callback;
            length = packetLength;
        }
        if (length > 0) {
            callback.onPacketLength(length);
        }
    }

    /**
     * Reported by the connection once the link's packet length is known.
     */
    public void setPacketLength(int packetLength) {
        PacketLengthCallback waiting;
        synchronized (this) {
            this.packetLength = packetLength;
            waiting = callback;
        }
        if (waiting != null) {
            waiting.onPacketLength(packetLength);
        }
    }

    public synchronized void release() {
        callback = null;
    }
}
