/*
 * Collects ECG samples for one measurement and answers the pending call when it ends. Each
 * onECGChange batch is appended to the shared samples list and pushed as an "ecgData" event.
 * Completion, failure and cancellation compete through compareAndSet on finished, so only the
 * first of them stops the ECG, ends the measurement and replies. Completion always stores and
 * broadcasts a session built from every sample collected. Failure and cancellation store a partial
 * session only if samples exist, then reject the call.
 */
package app.band.sync;

import com.caltenex.ble.conn.CRPBleConnection;
import com.caltenex.ble.conn.listener.CRPBleECGChangeListener;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.pridatra.doctor.CrpBandPlugin;

import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * ECG 测量回调：推送实时波形，结束时生成测量会话并应答调用。
 */
public final class EcgMeasureListener implements CRPBleECGChangeListener {
    public final CrpBandPlugin plugin;
    /**
     * Passed in by the caller, so whoever started the measurement shares the same
     * end-of-measurement flag.
     */
    public final AtomicBoolean finished;
    public final CRPBleConnection conn;
    /**
     * The list is shared with the caller; it is appended to on each batch and read whole when a
     * session is built, with no locking in this class.
     */
    public final List<Integer> samples;
    /**
     * This same start time is given to every session built here, whatever the outcome.
     */
    public final long startedAtMillis;
    public final String algorithm;
    public final PluginCall call;

    public EcgMeasureListener(long startedAtMillis, CRPBleConnection conn, PluginCall call, CrpBandPlugin plugin,
            String algorithm, List<Integer> samples, AtomicBoolean finished) {
        this.plugin = plugin;
        this.finished = finished;
        this.conn = conn;
        this.samples = samples;
        this.startedAtMillis = startedAtMillis;
        this.algorithm = algorithm;
        this.call = call;
    }

    @Override
    public void onECGChange(int[] values) {
        // A null batch adds no samples but still marks the capability and pushes an event with an
        // empty data array.
        JSArray arr = new JSArray();
        if (values != null) {
            for (int v : values) {
                // Samples accumulate across batches; for example, a batch of 3 after 250 earlier
                // samples leaves 253 in the list.
                samples.add(v);
                arr.put(v);
            }
        }
        CrpBandPlugin.invokeMarkHealthCapability(plugin, "ECG", true);
        JSObject data = new JSObject().put("data", arr);
        CrpBandPlugin.invokeNotifyOnMain(plugin, "ecgData", data);
    }

    @Override
    public void onMeasureComplete() {
        // compareAndSet lets only one of the three ending callbacks proceed, even if several fire.
        if (!finished.compareAndSet(false, true)) return;
        try { conn.stopECGMeasure(); } catch (Throwable ignored) {}
        CrpBandPlugin.invokeEndMeasurement(plugin, "ECG");
        // The session is flagged true and labelled "measurement"; the failure paths use false with
        // "failed" or "cancelled".
        JSObject session = CrpBandPlugin.invokeCreateMeasuredEcgSession(
                plugin,
                startedAtMillis,
                samples,
                true,
                algorithm,
                "measurement"
        );
        CrpBandPlugin.setLastMeasuredEcgSession(plugin, session);
        // The final event has an empty data array plus completed and the session, so ecgData
        // listeners learn the measurement ended.
        CrpBandPlugin.invokeNotifyOnMain(plugin, "ecgData", new JSObject().put("data", new JSArray()).put("completed", true).put("session", session));
        JSObject ret = new JSObject().put("completed", true).put("ecgSession", session);
        CrpBandPlugin.invokeReplyOnMain(plugin, call, ret, null);
    }

    @Override
    public void onFail() {
        if (!finished.compareAndSet(false, true)) return;
        try { conn.stopECGMeasure(); } catch (Throwable ignored) {}
        CrpBandPlugin.invokeEndMeasurement(plugin, "ECG");
        // With no samples, no session is stored, so any earlier stored session stays in place.
        if (!samples.isEmpty()) {
            CrpBandPlugin.setLastMeasuredEcgSession(plugin, CrpBandPlugin.invokeCreateMeasuredEcgSession(
                    plugin,
                    startedAtMillis,
                    samples,
                    false,
                    algorithm,
                    "failed"
            ));
        }
        // The call is rejected whether or not a partial session was stored.
        CrpBandPlugin.invokeReplyOnMain(plugin, call, null, "测量失败");
    }

    @Override
    public void onCancel() {
        if (!finished.compareAndSet(false, true)) return;
        try { conn.stopECGMeasure(); } catch (Throwable ignored) {}
        CrpBandPlugin.invokeEndMeasurement(plugin, "ECG");
        if (!samples.isEmpty()) {
            CrpBandPlugin.setLastMeasuredEcgSession(plugin, CrpBandPlugin.invokeCreateMeasuredEcgSession(
                    plugin,
                    startedAtMillis,
                    samples,
                    false,
                    algorithm,
                    "cancelled"
            ));
        }
        CrpBandPlugin.invokeReplyOnMain(plugin, call, null, "已取消");
    }

    /**
     * A null start time marks nothing; any non-null one marks ECG_HISTORY.
     */
    @Override
    public void onTransCpmplete(Date startTime) {
        // 收到历史传输完成即标记 ECG_HISTORY 能力
        if (startTime != null) CrpBandPlugin.invokeMarkHealthCapability(plugin, "ECG_HISTORY", true);
    }
}
