/*
 * Maps a numeric command id to one sync request on the session's band connection, so a queue of
 * small tasks can walk through sleep, ECG, battery, blood oxygen, stress, firmware, breath rate,
 * steps, heart rate, training and GPS queries. Each run issues at most one request and returns.
 * Only id 2 writes a session field and reports to the plugin directly.
 */
package app.band.sync;

import com.caltenex.ble.conn.type.CRPBloodOxygenTimeType;
import com.caltenex.ble.conn.type.CRPHistoryDay;
import com.caltenex.ble.conn.type.CRPStressDate;
import com.pridatra.doctor.CrpBandPlugin;

public final class QueryTask implements Action {

    public final int commandId;
    public final SyncSession session;

    public QueryTask(SyncSession session, int commandId) {
        this.commandId = commandId;
        this.session = session;
    }

    @Override
    public void run() {
        switch (this.commandId) {
            case 0:
                this.session.connection.syncRemSleep();
                return;
            case 1:
                this.session.connection.syncSleep();
                return;
            case 2:
                // ECG history is probed first: if the version check throws, supported stays false,
                // so the capability is reported as unsupported and no ECG query is sent.
                boolean supported = false;
                try {
                    supported = this.session.connection.isNewECGMeasurementVersion();
                } catch (Throwable ignored) {
                }
                CrpBandPlugin.invokeMarkHealthCapability(this.session.plugin, "ECG_HISTORY", supported);
                if (supported) {
                    // pendingEcgTime is written just before the query, so it already holds the
                    // request time when the last ECG measurement is asked for.
                    this.session.pendingEcgTime = System.currentTimeMillis();
                    this.session.connection.queryLastMeasureECGData();
                    return;
                }
                return;
            case 3:
                this.session.connection.queryDeviceBattery();
                return;
            case 4:
                // Ids 4 and 5 ask for timed blood oxygen for today and yesterday; 6 and 7 fetch
                // the history and the last 24 hours.
                this.session.connection.queryTimingBloodOxygen(CRPBloodOxygenTimeType.TODAY);
                return;
            case 5:
                this.session.connection.queryTimingBloodOxygen(CRPBloodOxygenTimeType.YESTERDAY);
                return;
            case 6:
                this.session.connection.queryHistoryBloodOxygen();
                return;
            case 7:
                this.session.connection.queryLast24HourBloodOxygen();
                return;
            case 8:
                // Ids 8 to 12 cover stress: the support check, history, timed values for today and
                // yesterday, and the timed-measurement state.
                this.session.connection.querySupportStress();
                return;
            case 9:
                this.session.connection.queryHistoryStress();
                return;
            case 10:
                this.session.connection.queryTimingStress(CRPStressDate.TODAY);
                return;
            case 11:
                this.session.connection.queryTimingStress(CRPStressDate.YESTERDAY);
                return;
            case 12:
                this.session.connection.queryTimingStressState();
                return;
            case 13:
                // A fresh listener built on this session is handed to the firmware version query.
                this.session.connection.queryFrimwareVersion(new BandEventListener(this.session));
                return;
            case 14:
                // Ids 14 to 17 mirror the stress group for breath rate: history, today, yesterday
                // and the timed state.
                this.session.connection.queryHistoryBreathRate();
                return;
            case 15:
                this.session.connection.queryTimingBreathRate(CRPHistoryDay.TODAY);
                return;
            case 16:
                this.session.connection.queryTimingBreathRate(CRPHistoryDay.YESTERDAY);
                return;
            case 17:
                this.session.connection.queryTimingBreathRateState();
                return;
            case 18:
                this.session.connection.syncStep();
                return;
            case 19:
                // Ids 19 and 20 both query today's heart rate, passing 2 and 1 in that order.
                this.session.connection.queryTodayHeartRate(2);
                return;
            case 20:
                this.session.connection.queryTodayHeartRate(1);
                return;
            case 21:
                this.session.connection.queryHistoryHeartRate();
                return;
            case 22:
                this.session.connection.queryMovementHeartRate();
                return;
            case 23:
                this.session.connection.queryHistoryTraining();
                return;
            case 24:
                this.session.connection.queryTrainingRealtimeData();
                return;
            case 25:
                this.session.connection.queryPerformanceInsights();
                return;
            default:
                // Any id outside 0 to 25, including negatives, lands here and requests GPS
                // history.
                this.session.connection.queryHistoryGps();
                return;
        }
    }
}
