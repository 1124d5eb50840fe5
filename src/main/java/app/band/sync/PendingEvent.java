/*
 * Pairs a JSON payload with the index of the output list it goes to, both fixed at construction.
 */
package app.band.sync;

import com.getcapacitor.JSObject;

/**
 * 带输出列表序号的事件负载。
 */
public final class PendingEvent {
    public final JSObject payload;
    public final int listIndex;

    public PendingEvent(int listIndex, JSObject payload) {
        this.listIndex = listIndex;
        this.payload = payload;
    }
}
