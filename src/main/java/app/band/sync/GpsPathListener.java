/*
 * Receives the band SDK's GPS callbacks and feeds them into the owning SyncSession. A live path
 * becomes a JSON array of its valid points, stored in the session's gpsTrackBuckets under the
 * path's start time in epoch millis. A history notice only queues one detail request per start
 * time newer than lastSyncAt. A single live location is pushed to the plugin as a measuring event.
 * Each of these paths can mark GPS as a supported capability.
 */
package app.band.sync;

import com.caltenex.ble.conn.bean.CRPGpsPathInfo;
import com.caltenex.ble.conn.bean.CRPHisiliconEpoInfo;
import com.caltenex.ble.conn.listener.CRPGpsChangeListener;
import com.caltenex.ble.conn.type.CRPEpoType;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.pridatra.doctor.CrpBandPlugin;
import util.TimeUtils;

import java.util.List;

import org.json.JSONArray;

/**
 * 运动 GPS 回调：实时轨迹按起始时间入桶，历史轨迹逐条登记详情请求，并标记 GPS 能力可用。
 */
public final class GpsPathListener implements CRPGpsChangeListener {
    public final SyncSession owner;

    public GpsPathListener(SyncSession owner) {
        this.owner = owner;
    }

    @Override
    public void onGpsPathChange(CRPGpsPathInfo info) {
        // This is counted before any check, so even a null or rejected path registers as a
        // callback.
        SyncSession.recordCallback(owner);
        SyncSession s = owner;
        if (info == null || info.getLocationList() == null) return;
        long ms = TimeUtils.toEpochMillis(info.getTime());
        // Paths with an implausible start time, or one not newer than lastSyncAt, are dropped
        // without storing anything.
        if (!SyncSession.isPlausibleTime(ms) || ms <= s.lastSyncAt) return;
        JSArray points = new JSArray();
        // This counts kept points only. With locations valid, invalid, valid, the stored sequences
        // are 0 and 1, with no gap.
        int sequence = 0;
        for (CRPGpsPathInfo.Location loc : info.getLocationList()) {
            if (!SyncSession.isValidLocation(loc)) continue;
            JSObject raw =
                new JSObject().put("sdkSequence", sequence).put("sourceStartTime", info.getTime());
            points.put(
                new JSObject()
                    .put("sequence", sequence)
                    .put("latitude", loc.getLatitude())
                    .put("longitude", loc.getLongitude())
                    .put("raw", raw)
            );
            sequence++;
        }
        if (points.length() == 0) return;
        // Writes lock the bucket container itself, so any other reader or writer of
        // gpsTrackBuckets must hold the same lock.
        synchronized (s.gpsTrackBuckets) {
            s.gpsTrackBuckets.put(ms, points);
        }
        // This is reached only when at least one point survived validation.
        CrpBandPlugin.invokeMarkHealthCapability(s.plugin, "GPS", true);
    }

    @Override
    public void onHistoryGpsPathChange(List<Integer> startTimeList) {
        SyncSession s = owner;
        SyncSession.recordCallback(s);
        // The capability is marked before the null check, so even a null list flags GPS as
        // supported.
        CrpBandPlugin.invokeMarkHealthCapability(s.plugin, "GPS", true);
        if (startTimeList == null) return;
        for (Integer t : startTimeList) {
            if (t == null || t <= 0) continue;
            long ms = TimeUtils.toEpochMillis(t.longValue());
            // Unlike the live path, a lastSyncAt of zero lets every positive start time through
            // here.
            if (s.lastSyncAt > 0 && ms <= s.lastSyncAt) continue;
            // The request key uses the raw value t, not the converted millis. For example, t =
            // 1000 queues "gps.detail.1000".
            SyncSession.enqueueDetail(s, "gps.detail." + t);
        }
    }

    @Override
    public void onLocationChanged(CRPGpsPathInfo.Location location) {
        SyncSession s = owner;
        // Invalid fixes produce neither an event nor a capability mark, and this path never
        // records a callback.
        if (!SyncSession.isValidLocation(location)) return;
        JSObject obj = new JSObject();
        obj.put("metric", "workoutGps");
        obj.put("latitude", location.getLatitude());
        obj.put("longitude", location.getLongitude());
        CrpBandPlugin.invokeNotifyOnMain(s.plugin, "measuring", obj);
        CrpBandPlugin.invokeMarkHealthCapability(s.plugin, "GPS", true);
    }

    /**
     * Location-update and EPO notifications are accepted and ignored.
     */
    @Override
    public void onUpdateGpsLocationChange() {}

    @Override
    public void onUpdateEpoChange(CRPEpoType crpEpoType) {}

    @Override
    public void onUpdateHisiliconEpoChange(CRPHisiliconEpoInfo crpHisiliconEpoInfo) {}
}
