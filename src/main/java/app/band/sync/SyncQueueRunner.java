package app.band.sync;

import com.pridatra.doctor.CrpBandPlugin;

/**
 * 同步队列执行器：在本页预算内每 260ms 发出一条排队指令，登记详情读取、计数并上报进度；队列空后检查能否提前结束。
 */
public final class SyncQueueRunner implements Runnable {
    public final SyncSession session;

    public SyncQueueRunner(SyncSession session) {
        this.session = session;
    }

    @Override public void run() {
        SyncSession s = session;
        if (s.finished) return;
        // The page's budget less the 1 s reserve its size was computed with.
        long budget = s.effectiveTimeout - 1000L;
        NamedTask task;
        synchronized (s.queue) { task = s.queue.pollFirst(); }
        if (task == null) {
            // Drained: keep polling for detail reads queued by late replies, and for the early finish.
            SyncSession.checkEarlyFinish(s);
        } else if (System.currentTimeMillis() - s.startMs > budget) {
            // Out of time. Page commands come first in the queue, so one left unsent makes the next
            // call repeat this page; unsent detail reads stay carried.
            if (!task.fullRun) s.resumeFromStart = true;
            return;
        } else {
            if (task.fullRun) SyncSession.markRequested(s, task.name);
            boolean ok = true;
            try { task.task.run(); } catch (Throwable t) { ok = false; }
            if (ok && !task.fullRun) s.acks++;
            s.completed++;
            s.lastProgressMs = System.currentTimeMillis();
            SyncSession.reportProgress(s, task.name);
        }
        CrpBandPlugin.getMainHandler(s.plugin).postDelayed(this, 260L);
    }
}
