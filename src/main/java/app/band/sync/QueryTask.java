package app.band.sync;

import com.caltenex.ble.conn.type.CRPBloodOxygenTimeType;
import com.caltenex.ble.conn.type.CRPHistoryDay;
import com.caltenex.ble.conn.type.CRPStressDate;
import com.pridatra.doctor.CrpBandPlugin;

/**
 * Runs one band request chosen by commandId.
 */
public final class QueryTask implements Action {

    public final int commandId;
    public final SyncSession manager;

    public QueryTask(SyncSession manager, int commandId) {
        this.commandId = commandId;
        this.manager = manager;
    }

    @Override
    public void run() {
        // The ids are positional. Renumbering a case changes which request already-queued tasks
        // send.
        switch (this.commandId) {
            case 0:
                this.manager.connection.syncRemSleep();
                return;
            case 1:
                this.manager.connection.syncSleep();
                return;
            case 2:
                // If the version check throws, ECG is treated as unsupported. ECG_HISTORY is
                // marked either way.
                boolean supported = false;
                try {
                    supported = this.manager.connection.isNewECGMeasurementVersion();
                } catch (Throwable ignored) {
                }
                CrpBandPlugin.invokeMarkHealthCapability(this.manager.plugin, "ECG_HISTORY", supported);
                if (supported) {
                    // The time is stamped just before the request is sent and is left unchanged
                    // when ECG is unsupported.
                    this.manager.pendingEcgTime = System.currentTimeMillis();
                    this.manager.connection.queryLastMeasureECGData();
                    return;
                }
                return;
            case 3:
                this.manager.connection.queryDeviceBattery();
                return;
            case 4:
                this.manager.connection.queryTimingBloodOxygen(CRPBloodOxygenTimeType.TODAY);
                return;
            case 5:
                this.manager.connection.queryTimingBloodOxygen(CRPBloodOxygenTimeType.YESTERDAY);
                return;
            case 6:
                this.manager.connection.queryHistoryBloodOxygen();
                return;
            case 7:
                this.manager.connection.queryLast24HourBloodOxygen();
                return;
            case 8:
                this.manager.connection.querySupportStress();
                return;
            case 9:
                this.manager.connection.queryHistoryStress();
                return;
            case 10:
                this.manager.connection.queryTimingStress(CRPStressDate.TODAY);
                return;
            case 11:
                this.manager.connection.queryTimingStress(CRPStressDate.YESTERDAY);
                return;
            case 12:
                this.manager.connection.queryTimingStressState();
                return;
            case 13:
                // The firmware query needs a callback bound to this session, so a new one is made
                // for each query.
                BandEventListener listener = new BandEventListener(this.manager);
                this.manager.connection.queryFrimwareVersion(listener);
                return;
            case 14:
                this.manager.connection.queryHistoryBreathRate();
                return;
            case 15:
                this.manager.connection.queryTimingBreathRate(CRPHistoryDay.TODAY);
                return;
            case 16:
                this.manager.connection.queryTimingBreathRate(CRPHistoryDay.YESTERDAY);
                return;
            case 17:
                this.manager.connection.queryTimingBreathRateState();
                return;
            case 18:
                this.manager.connection.syncStep();
                return;
            case 19:
                this.manager.connection.queryTodayHeartRate(2);
                return;
            case 20:
                this.manager.connection.queryTodayHeartRate(1);
                return;
            case 21:
                this.manager.connection.queryHistoryHeartRate();
                return;
            case 22:
                this.manager.connection.queryMovementHeartRate();
                return;
            case 23:
                this.manager.connection.queryHistoryTraining();
                return;
            case 24:
                this.manager.connection.queryTrainingRealtimeData();
                return;
            case 25:
                this.manager.connection.queryPerformanceInsights();
                return;
            // Every id not listed above, including negatives and 26 or more, queries GPS history.
            default:
                this.manager.connection.queryHistoryGps();
                return;
        }
    }
}
