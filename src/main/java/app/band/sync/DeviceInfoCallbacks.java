/*
 * Answers one plugin call with settings read from the band: goal steps, brightness, alarm list,
 * displayed watch face, firmware version, or whether newer firmware exists. Each callback builds
 * its own result object and replies through invokeReplyOnMain. There is no guard flag here, so
 * every callback that fires sends its own reply to the same call.
 */
package app.band.sync;

import com.caltenex.ble.conn.bean.CRPFirmwareVersionInfo;
import com.caltenex.ble.conn.callback.CRPAlarmCallback;
import com.caltenex.ble.conn.callback.CRPDeviceBrightnessCallback;
import com.caltenex.ble.conn.callback.CRPDeviceDisplayWatchFaceCallback;
import com.caltenex.ble.conn.callback.CRPDeviceFirmwareVersionCallback;
import com.caltenex.ble.conn.callback.CRPDeviceGoalStepCallback;
import com.caltenex.ble.conn.callback.CRPDeviceNewFirmwareVersionCallback;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.pridatra.doctor.CrpBandPlugin;

import java.util.List;

/** 设备信息类回调合集：目标步数/亮度/闹钟/表盘/固件 */
public final class DeviceInfoCallbacks implements CRPDeviceGoalStepCallback, CRPDeviceBrightnessCallback,
        CRPAlarmCallback, CRPDeviceDisplayWatchFaceCallback, CRPDeviceFirmwareVersionCallback,
        CRPDeviceNewFirmwareVersionCallback {
    public final CrpBandPlugin plugin;
    /**
     * The single call that every callback in this class replies to.
     */
    public final PluginCall call;

    public DeviceInfoCallbacks(CrpBandPlugin plugin, PluginCall call) {
        this.plugin = plugin;
        this.call = call;
    }

    // 目标步数
    @Override public void onGoalStep(int goal) {
        // The goal arrives as a plain int and is returned under "steps".
        JSObject ret = new JSObject().put("steps", goal);
        CrpBandPlugin.invokeReplyOnMain(plugin, call, ret, null);
    }
    // 亮度 / 闹钟 / 表盘 / 固件版本
    @Override public void onBrightness(int brightnessLevel, int maxBrightnessLevel) {
        // Returns the maximum next to the level, so the caller can scale it; for example, level 3
        // of max 5 is 60 percent.
        JSObject ret = new JSObject().put("level", brightnessLevel).put("max", maxBrightnessLevel);
        CrpBandPlugin.invokeReplyOnMain(plugin, call, ret, null);
    }
    /**
     * The old and new alarm list formats both go through invokeAlarmsToJson and use the same
     * "alarms" key.
     */
    @Override public void onAlarmList(List alarms) {
        JSObject ret = new JSObject().put("alarms", CrpBandPlugin.invokeAlarmsToJson(alarms));
        CrpBandPlugin.invokeReplyOnMain(plugin, call, ret, null);
    }
    @Override public void onNewAlarmList(List alarms) {
        JSObject ret = new JSObject().put("alarms", CrpBandPlugin.invokeAlarmsToJson(alarms));
        CrpBandPlugin.invokeReplyOnMain(plugin, call, ret, null);
    }
    @Override public void onDisplayWatchFace(int watchFace) {
        // The watch face number is returned unchanged under "index".
        JSObject ret = new JSObject().put("index", watchFace);
        CrpBandPlugin.invokeReplyOnMain(plugin, call, ret, null);
    }
    @Override public void onDeviceFirmwareVersion(String version) {
        JSObject ret = new JSObject().put("version", version);
        CrpBandPlugin.invokeReplyOnMain(plugin, call, ret, null);
    }

    // 新固件版本（已是最新 / 发现新固件）
    @Override public void onLatestVersion() {
        // The "already latest" reply carries only hasNew false and no version fields.
        JSObject ret = new JSObject().put("hasNew", false);
        CrpBandPlugin.invokeReplyOnMain(plugin, call, ret, null);
    }
    @Override public void onNewFirmwareVersion(CRPFirmwareVersionInfo info) {
        JSObject ret = new JSObject().put("hasNew", true);
        // A null info still reports hasNew true, just without version or change notes.
        if (info != null) { ret.put("version", info.getVersion()); ret.put("changeNotes", info.getChangeNotes()); }
        CrpBandPlugin.invokeReplyOnMain(plugin, call, ret, null);
    }
}
