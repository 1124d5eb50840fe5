/*
 * Routes vendor band callbacks for measurement, battery, workout and firmware upgrade either to
 * one pending plugin call or to plugin events. Result callbacks (stress, blood oxygen, battery,
 * workout start, upgrade completion, abort or error) check and set the shared done flag, so the
 * first of them to get through answers the call and later ones are dropped. Streaming callbacks
 * (workout values and state, upgrade phases and progress) push "measuring" or "otaProgress" events
 * and never read done. Stress and blood-oxygen results also stop that measurement on the
 * connection and end it on the plugin before replying. Empty listener methods leave those
 * notifications unhandled.
 */
package app.band.sync;

import com.caltenex.ble.conn.bean.CRPBloodOxygenInfo;
import com.caltenex.ble.conn.bean.CRPTimingStressInfo;
import com.caltenex.ble.conn.listener.CRPBleFirmwareUpgradeListener;
import com.caltenex.ble.conn.listener.CRPBloodOxygenChangeListener;
import com.caltenex.ble.conn.listener.CRPDeviceBatteryListener;
import com.caltenex.ble.conn.listener.CRPMovementStateListener;
import com.caltenex.ble.conn.listener.CRPStressListener;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.pridatra.doctor.CrpBandPlugin;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** 回调合集：血氧/压力/训练/电量/固件升级 */
public final class BandMeasureCallbacks implements CRPBloodOxygenChangeListener, CRPStressListener,
        CRPMovementStateListener, CRPDeviceBatteryListener, CRPBleFirmwareUpgradeListener {
    /**
     * Every use goes through CrpBandPlugin's static helpers, which take this instance as their
     * first argument.
     */
    public final CrpBandPlugin plugin;
    /**
     * done is a one-shot guard shared by all callbacks: the first accepted result replies to
     * the call and later ones are dropped.
     */
    public final AtomicBoolean done;
    /**
     * The one call that the result callbacks answer, through invokeReplyOnMain.
     */
    public final PluginCall call;

    /**
     * The flag is passed in rather than created here, so the caller can read or set the same flag
     * as these callbacks.
     */
    public BandMeasureCallbacks(CrpBandPlugin plugin, AtomicBoolean done, PluginCall call) {
        this.plugin = plugin;
        this.done = done;
        this.call = call;
    }

    /**
     * Support reports are ignored; only a positive stress value answers the call.
     */
    @Override public void onSupportStress(boolean support) {}

    @Override public void onStressChange(int stress) {
        if (done.get()) return;
        // A reading of 0 or below leaves the call open, so a later positive reading can still
        // answer it.
        if (stress <= 0) return; // 压力值非正，忽略
        // The flag is set before the stop request, so results that arrive while stopping find done
        // already true.
        done.set(true);
        // Stopping is best effort: any Throwable from getting the connection or stopping is
        // swallowed, so the reply below is still sent.
        try { CrpBandPlugin.getConn(plugin).stopMeasureStress(); } catch (Throwable ignored) {}
        CrpBandPlugin.invokeEndMeasurement(plugin, "STRESS");
        JSObject ret = new JSObject().put("stress", stress);
        CrpBandPlugin.invokeReplyOnMain(plugin, call, ret, null);
    }

    @Override public void onHistoryStressChange(List infos) {}

    @Override public void onTimingMeasure(int state) {}
    @Override public void onTimingStressStateChange(boolean on) {}

    @Override public void onTimingStressChange(CRPTimingStressInfo info) {}
    @Override public void onSubscribe(boolean success) {}
    @Override public void onBloodOxygen(int value) {
        if (done.get()) return;
        // invokeOkSpo2 decides whether the reading is acceptable; a rejected value leaves the call
        // open for a later reading.
        if (!CrpBandPlugin.invokeOkSpo2(value)) return; // 血氧值不合法，忽略
        done.set(true);
        try { CrpBandPlugin.getConn(plugin).stopMeasureBloodOxygen(); } catch (Throwable ignored) {}
        CrpBandPlugin.invokeEndMeasurement(plugin, "SPO2");
        JSObject ret = new JSObject().put("spo2", value);
        CrpBandPlugin.invokeReplyOnMain(plugin, call, ret, null);
    }
    @Override public void onContinueBloodOxygen(CRPBloodOxygenInfo info) {
        // A null info passes a null list to invokeLastNonZero. The value is computed before the
        // done check, so it is worked out even when the call is already answered.
        Integer v = CrpBandPlugin.invokeLastNonZero(info == null ? null : info.getList());
        if (done.get()) return;
        // A null result from the helper leaves the call open, the same as a rejected single
        // reading.
        if (v == null) return;
        done.set(true);
        try { CrpBandPlugin.getConn(plugin).stopMeasureBloodOxygen(); } catch (Throwable ignored) {}
        CrpBandPlugin.invokeEndMeasurement(plugin, "SPO2");
        JSObject ret = new JSObject().put("spo2", v);
        CrpBandPlugin.invokeReplyOnMain(plugin, call, ret, null);
    }
    @Override public void onHistoryBloodOxygen(List infos) {}
    @Override public void onContinueState(boolean on) {}

    // 训练实时数据 → 推 measuring(metric=workout)
    @Override public void onMeasuring(int workoutTime) {
        JSObject data = new JSObject().put("metric", "workout").put("value", workoutTime);
        CrpBandPlugin.invokeNotifyOnMain(plugin, "measuring", data);
    }

    /**
     * Shares the "workout" metric with the tick event; listeners tell the two apart by the "state"
     * key versus "value".
     */
    @Override public void onMeasureState(int state) {
        JSObject data = new JSObject().put("metric", "workout").put("state", state);
        CrpBandPlugin.invokeNotifyOnMain(plugin, "measuring", data);
    }

    /**
     * Any battery value is accepted, including 0 or negative, because no range check is made.
     */
    @Override public void onDeviceBattery(int battery) {
        if (done.get()) return;
        done.set(true);
        JSObject ret = new JSObject().put("battery", battery);
        CrpBandPlugin.invokeReplyOnMain(plugin, call, ret, null);
    }

    // 训练启动结果
    @Override public void onStartSuccess(int packageLength) {
        // The capability is marked before the done check, so it is recorded even when the call was
        // already answered.
        CrpBandPlugin.invokeMarkHealthCapability(plugin, "WORKOUT_REALTIME", true);
        if (done.get()) return;
        done.set(true);
        CrpBandPlugin.invokeReplyOnMain(plugin, call, null, null);
    }
    @Override public void onStartFailed() {
        if (done.get()) return;
        done.set(true);
        // A failed start rejects the call with a fixed message and marks no capability.
        CrpBandPlugin.invokeReplyOnMain(plugin, call, null, "启动训练失败");
    }

    // OTA / 固件升级 → 推 otaProgress
    @Override public void onUpgradeProgressChanged(int progress, float timeRemaining) {
        // timeRemaining is dropped; only the integer progress reaches listeners.
        JSObject data = new JSObject().put("phase", "upgrading").put("progress", progress);
        CrpBandPlugin.invokeNotifyOnMain(plugin, "otaProgress", data);
    }
    @Override public void onUpgradeCompleted() {
        if (done.get()) return;
        done.set(true);
        // Completion resolves the call, while abort and error below reject it, all through the
        // same one-shot guard.
        JSObject ret = new JSObject().put("completed", true);
        CrpBandPlugin.invokeReplyOnMain(plugin, call, ret, null);
    }
    /**
     * Each of these phase events carries only the phase name, with no progress value.
     */
    @Override public void onUpgradeProgressStarting(boolean ota) {
        JSObject data = new JSObject().put("phase", "upgradeStart");
        CrpBandPlugin.invokeNotifyOnMain(plugin, "otaProgress", data);
    }
    @Override public void onFirmwareDownloadStarting() {
        JSObject data = new JSObject().put("phase", "downloadStart");
        CrpBandPlugin.invokeNotifyOnMain(plugin, "otaProgress", data);
    }
    @Override public void onFirmwareDownloadComplete() {
        JSObject data = new JSObject().put("phase", "downloadDone");
        CrpBandPlugin.invokeNotifyOnMain(plugin, "otaProgress", data);
    }
    @Override public void onUpgradeAborted() {
        if (done.get()) return;
        done.set(true);
        CrpBandPlugin.invokeReplyOnMain(plugin, call, null, "已中止");
    }
    @Override public void onError(int errorCode, String desc) {
        if (done.get()) return;
        done.set(true);
        // The rejection message joins the numeric code and the description; a null description
        // appears as the text "null" through string concatenation.
        CrpBandPlugin.invokeReplyOnMain(plugin, call, null, "OTA失败(" + errorCode + "): " + desc);
    }
}
