package app.band.sync;

import com.caltenex.ble.conn.type.CRPHistoryDay;

/**
 * Runs one per-day history query for the stored day. Ids 0 to 3 pick sleep or timed heart rate;
 * any other id queries steps.
 */
public final class HistoryDayQueryTask implements Action {

    public final int commandId;
    public final CRPHistoryDay day;
    public final SyncSession manager;

    public HistoryDayQueryTask(SyncSession manager, CRPHistoryDay day, int commandId) {
        this.commandId = commandId;
        this.manager = manager;
        this.day = day;
    }

    @Override
    public void run() {
        // The ids are positional, so renumbering changes what already-queued tasks request.
        switch (this.commandId) {
            case 0:
                this.manager.connection.queryHistoryRemSleep(this.day);
                return;
            case 1:
                this.manager.connection.queryHistorySleep(this.day);
                return;
            case 2:
                this.manager.connection.queryHistoryNapSleep(this.day);
                return;
            case 3:
                this.manager.connection.queryHistoryTimingHeartRate(this.day);
                return;
            default:
                this.manager.connection.queryHistoryStep(this.day);
                return;
        }
    }
}
