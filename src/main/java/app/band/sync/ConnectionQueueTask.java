package app.band.sync;

/**
 * Modes 0 and 1 always finish the session. Any other mode finishes only when the queue is empty.
 */
public final class ConnectionQueueTask implements Runnable {

    public final int mode;
    public final SyncSession manager;

    public ConnectionQueueTask(SyncSession manager, int mode) {
        this.mode = mode;
        this.manager = manager;
    }

    @Override public void run() {
        switch (this.mode) {
            case 0:
                this.manager.finish();
                return;
            case 1:
                this.manager.finish();
                return;
            default:
                SyncSession syncSession = this.manager;
                boolean isEmpty;
                // The queue is read under its own lock, and the session lock is taken separately
                // afterwards.
                synchronized (syncSession.queue) {
                    isEmpty = syncSession.queue.isEmpty();
                }
                if (isEmpty) {
                    this.manager.finish();
                    return;
                } else {
                    // With work still queued the session is not finished; the earlyFinished flag
                    // is cleared instead.
                    synchronized (this.manager) {
                        this.manager.earlyFinished = false;
                    }
                    return;
                }
        }
    }

}
