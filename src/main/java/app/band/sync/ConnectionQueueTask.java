/*
 * Runs a deferred step that ends a sync session: modes 0 and 1 both finish unconditionally, and
 * any other mode finishes only when the session's queue is empty.
 */
package app.band.sync;

public final class ConnectionQueueTask implements Runnable {

    public final int mode;
    public final SyncSession session;

    public ConnectionQueueTask(SyncSession session, int mode) {
        this.mode = mode;
        this.session = session;
    }

    @Override public void run() {
        switch (this.mode) {
            case 0:
                this.session.finish();
                return;
            case 1:
                this.session.finish();
                return;
            default:
                // The queue lock is released before finish() or the session lock is taken, so this
                // method never holds both locks at once.
                boolean isEmpty;
                synchronized (this.session.queue) {
                    isEmpty = this.session.queue.isEmpty();
                }
                if (isEmpty) {
                    this.session.finish();
                    return;
                } else {
                    synchronized (this.session) {
                        this.session.earlyFinished = false;
                    }
                    return;
                }
        }
    }

}
