/*
 * Defers a per-day history query against the session's band connection, chosen by a command id, so
 * one task type covers REM sleep, sleep, nap sleep, timed heart rate and steps for the given day.
 */
package app.band.sync;

import com.caltenex.ble.conn.type.CRPHistoryDay;

public final class HistoryDayQueryTask implements Action {

    public final int commandId;
    public final CRPHistoryDay day;
    public final SyncSession session;

    public HistoryDayQueryTask(SyncSession session, CRPHistoryDay day, int commandId) {
        this.commandId = commandId;
        this.session = session;
        this.day = day;
    }

    @Override
    public void run() {
        // Ids 0 to 3 map to the sleep and heart rate queries; every other value, including
        // negatives, runs the step history query.
        switch (this.commandId) {
            case 0:
                this.session.connection.queryHistoryRemSleep(this.day);
                return;
            case 1:
                this.session.connection.queryHistorySleep(this.day);
                return;
            case 2:
                this.session.connection.queryHistoryNapSleep(this.day);
                return;
            case 3:
                this.session.connection.queryHistoryTimingHeartRate(this.day);
                return;
            default:
                this.session.connection.queryHistoryStep(this.day);
                return;
        }
    }
}
