/*
 * Receives heart-rate callbacks for one manual measurement and settles one PluginCall. The
 * one-element arrays are shared with the code that built the listener. started gates every measure
 * callback, realtimeHr and realtimeAt keep the latest valid live reading and its time, and
 * resultCode keeps the last once-result code. The done flag is shared as well: whichever side sets
 * it first owns the reply, so the call is answered at most once from here.
 */
package app.band.sync;

import com.caltenex.ble.conn.CRPBleConnection;
import com.caltenex.ble.conn.bean.CRPHeartRateInfo;
import com.caltenex.ble.conn.bean.CRPHistoryHeartRateInfo;
import com.caltenex.ble.conn.bean.CRPMovementHeartRateInfo;
import com.caltenex.ble.conn.listener.CRPHeartRateChangeListener;
import com.caltenex.ble.conn.type.CRPHistoryDynamicRateType;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.pridatra.doctor.CrpBandPlugin;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 手动心率测量回调：记下实时心率与结果码供超时兜底，收到有效单次结果即应答。
 */
public final class HeartRateMeasureListener implements CRPHeartRateChangeListener {
    public final CrpBandPlugin plugin;
    public final AtomicBoolean done;
    public final CRPBleConnection conn;
    public final PluginCall call;
    /**
     * One-element arrays, so writes made here are seen by whoever holds the same arrays.
     */
    public final int[] realtimeHr;
    public final long[] realtimeAt;
    public final int[] resultCode;
    /**
     * Nonzero once the start command has gone out; while it is 0, both measure callbacks return at
     * once.
     */
    public final int[] started;

    public HeartRateMeasureListener(CrpBandPlugin plugin, AtomicBoolean done, CRPBleConnection conn, PluginCall call,
            int[] realtimeHr, long[] realtimeAt, int[] resultCode, int[] started) {
        this.plugin = plugin;
        this.done = done;
        this.conn = conn;
        this.call = call;
        this.realtimeHr = realtimeHr;
        this.realtimeAt = realtimeAt;
        this.resultCode = resultCode;
        this.started = started;
    }

    // Live values only feed the timeout's fallback; callbacks before the start command are ignored.
    @Override public void onMeasuring(int value) {
        // invokeOkHr is the plugin's validity check. A failing live value is dropped, so the
        // stored reading and its timestamp stay at the last good pair.
        if (started[0] == 0 || done.get() || !CrpBandPlugin.invokeOkHr(value)) return;
        realtimeHr[0] = value;
        realtimeAt[0] = System.currentTimeMillis();
    }

    // An invalid code (255 = no signal) is only recorded; the timeout reports it.
    @Override public void onOnceMeasureComplete(int value) {
        if (started[0] == 0 || done.get()) return;
        // Written before the validity check, so a failing code still reaches resultCode while the
        // call stays open.
        resultCode[0] = value;
        // compareAndSet lets only the first valid result reply; if done is already true, nothing
        // more happens here.
        if (!CrpBandPlugin.invokeOkHr(value) || !done.compareAndSet(false, true)) return;
        // Stop errors are swallowed so the end-measurement and reply steps still run.
        try { conn.stopMeasureOnceHeartRate(); } catch (Throwable ignored) {}
        CrpBandPlugin.invokeEndMeasurement(plugin, "HEART_RATE");
        // Replies with the valid value, for example {heartRate: 72}, through the plugin's
        // main-thread helper.
        CrpBandPlugin.invokeReplyOnMain(plugin, call, new JSObject().put("heartRate", value), null);
    }

    /**
     * The remaining interface callbacks have no role in a one-off measurement and do nothing.
     */
    @Override public void on24HourMeasureResult(CRPHeartRateInfo info) {}
    @Override public void onMeasureComplete(CRPHistoryDynamicRateType type, CRPHeartRateInfo info) {}
    @Override public void onHistoryHeartRate(List<CRPHistoryHeartRateInfo> list) {}
    @Override public void onMovementMeasureResult(List<CRPMovementHeartRateInfo> list) {}
}
