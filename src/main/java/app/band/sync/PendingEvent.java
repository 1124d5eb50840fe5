/*
 * Pairs a JSON payload with an int sequence number, both fixed at construction.
 */
package app.band.sync;

import com.getcapacitor.JSObject;

/**
 * 带序号的事件负载。
 */
public final class PendingEvent {
    public final JSObject payload;
    public final int sequence;

    public PendingEvent(int sequence, JSObject payload) {
        this.sequence = sequence;
        this.payload = payload;
    }
}
