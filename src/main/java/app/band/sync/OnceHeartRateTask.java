/*
 * Starts one single heart rate measurement on a band connection unless a shared cancel flag is
 * set. Each attempt is counted in a one-element array, so several tasks built on the same array
 * add to one counter.
 */
package app.band.sync;

import com.caltenex.ble.conn.CRPBleConnection;

import java.util.concurrent.atomic.AtomicBoolean;

public final class OnceHeartRateTask implements Runnable {

    public final int mode;
    public final AtomicBoolean cancelled;
    public final int[] attempts;
    public final CRPBleConnection conn;

    public OnceHeartRateTask(AtomicBoolean cancelled, int[] attempts, CRPBleConnection conn, int mode) {
        this.mode = mode;
        this.cancelled = cancelled;
        this.attempts = attempts;
        this.conn = conn;
    }

    @Override public void run() {
        // Both modes run the same steps.
        switch (this.mode) {
            case 0:
                if (this.cancelled.get()) {
                    return;
                }
                // The count rises before the call, so a start that throws is still counted, and
                // the caught throwable is dropped so nothing escapes run().
                this.attempts[0] = this.attempts[0] + 1;
                try {
                    this.conn.startMeasureOnceHeartRate();
                } catch (Throwable ignored) {
                }
                return;
            default:
                if (this.cancelled.get()) {
                    return;
                }
                this.attempts[0] = this.attempts[0] + 1;
                try {
                    this.conn.startMeasureOnceHeartRate();
                } catch (Throwable ignored) {
                }
                return;
        }
    }

}
