/*
 * Serves as a connect listener or a breath-rate listener, depending on the constructor. The mac
 * form waits for the connected state and then hands mac and the call to the plugin's after-connect
 * step. The conn form takes the first valid breath rate, stops that measurement, ends it in the
 * plugin and replies with the rate. In both cases, setting done through compareAndSet decides that
 * this listener, and not the timeout, answers.
 */
package ble;

import com.caltenex.ble.conn.CRPBleConnection;
import com.caltenex.ble.conn.bean.CRPBreathRateInfo;
import com.caltenex.ble.conn.bean.CRPHistoryBreathRateInfo;
import com.caltenex.ble.conn.listener.CRPBleConnectionStateListener;
import com.caltenex.ble.conn.listener.CRPBreathRateChangeListener;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.pridatra.doctor.CrpBandPlugin;

import app.band.sync.SyncSession;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 连接状态回调（connect：连上即走 afterConnected 并应答）与手动呼吸率测量回调（首个有效值即应答）。
 * done is shared with the call's timeout, so only one of them settles the call.
 */
public final class BleListener implements CRPBleConnectionStateListener, CRPBreathRateChangeListener {
    public final CrpBandPlugin plugin;
    public final String mac;
    public final AtomicBoolean done;
    public final CRPBleConnection conn;
    public final PluginCall call;

    /**
     * Connect form: conn is left null, and mac is kept for the after-connect step.
     */
    public BleListener(CrpBandPlugin plugin, String mac, AtomicBoolean done, PluginCall call) {
        this(plugin, mac, done, null, call);
    }

    /**
     * Measurement form: mac is null, and conn is the connection whose breath measurement is
     * stopped after the first valid rate.
     */
    public BleListener(CrpBandPlugin plugin, AtomicBoolean done, CRPBleConnection conn, PluginCall call) {
        this(plugin, null, done, conn, call);
    }

    private BleListener(CrpBandPlugin plugin, String mac, AtomicBoolean done, CRPBleConnection conn, PluginCall call) {
        this.plugin = plugin;
        this.mac = mac;
        this.done = done;
        this.conn = conn;
        this.call = call;
    }

    // Other states leave the call to the connect timeout, which retries once.
    @Override public void onConnectionStateChange(int newState) {
        // A repeated connected callback, or one arriving after the timeout has set done, fails the
        // compareAndSet and does nothing.
        if (newState == STATE_CONNECTED && done.compareAndSet(false, true)) CrpBandPlugin.accessAfterConnected(plugin, mac, call);
    }

    @Override public void onBreathRate(int rate) {
        // An out-of-range reading leaves the measurement running until a valid one or the timeout.
        if (!SyncSession.isValidRespiratoryRate(rate) || !done.compareAndSet(false, true)) return;
        // A failure to stop is ignored, so the measurement still ends and the reply is still sent.
        try { conn.stopMeatureBreathRate(); } catch (Throwable ignored) {}
        CrpBandPlugin.invokeEndMeasurement(plugin, "RESPIRATORY_RATE");
        // Reply shape is {respiratoryRate: rate}, for example {respiratoryRate: 16}.
        CrpBandPlugin.invokeReplyOnMain(plugin, call, new JSObject().put("respiratoryRate", rate), null);
    }

    /**
     * These callbacks do not apply to a manual measurement and are left empty.
     */
    @Override public void onHistoryBreathRate(List<CRPHistoryBreathRateInfo> list) {}
    @Override public void onTimingBreathRateState(boolean enabled) {}
    @Override public void onTimingBreathRate(CRPBreathRateInfo info) {}
}
