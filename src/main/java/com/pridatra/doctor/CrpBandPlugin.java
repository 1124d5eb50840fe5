/*
 * Bridges a JavaScript app to a Bluetooth LE health watch as the Capacitor plugin "CrpBand". Each
 * PluginMethod checks connection, permission and busy state, forwards the request to the watch
 * SDK, and posts every reply or event back through the main-thread Handler. The client, device and
 * conn fields hold the shared connection; connect replaces them and disconnect nulls them.
 * activeMeasurement and healthSyncRunning keep manual measurements and the paged health sync from
 * overlapping. Long operations pair an AtomicBoolean done with a delayed timeout that acts only
 * while done is still false, and listener classes elsewhere reach private state through the static
 * access methods.
 */
package com.pridatra.doctor;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import ble.BleListener;

import com.caltenex.ble.CRPBleClient;
import com.caltenex.ble.conn.CRPBleConnection;
import com.caltenex.ble.conn.CRPBleDevice;
import com.caltenex.ble.conn.bean.CRPAlarmInfo;
import com.caltenex.ble.conn.bean.CRPDrinkWaterPeriodInfo;
import com.caltenex.ble.conn.bean.CRPHeartRateInfo;
import com.caltenex.ble.conn.bean.CRPMessageInfo;
import com.caltenex.ble.conn.bean.CRPTodayWeatherInfo;
import com.caltenex.ble.conn.bean.CRPUserInfo;
import com.caltenex.ble.conn.type.CRPEcgMeasureType;
import com.caltenex.ble.conn.type.CRPHistoryDay;
import com.caltenex.ble.scan.CRPScanRecordParser;
import com.caltenex.ble.scan.bean.CRPScanDevice;
import com.caltenex.ble.scan.bean.CRPScanRecordInfo;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import app.band.sync.Action;
import app.band.sync.BandMeasureCallbacks;
import app.band.sync.CrashReporter;
import crpband.DeviceEventListener;
import app.band.sync.DeviceInfoCallbacks;
import app.band.sync.EcgMeasureListener;
import app.band.sync.HeartRateMeasureListener;
import app.band.sync.ScanFailureCallback;
import app.band.sync.ScanResultCallback;
import app.band.sync.SyncSession;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;

import pairing.BondCallback;

/**
 * CRP 手表原生桥接：扫描、连接、测量、健康同步与手表设置。
 */
@CapacitorPlugin(
    name = "CrpBand",
    permissions = {
        @Permission(strings = { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT }, alias = "bluetooth"),
        @Permission(strings = { Manifest.permission.ACCESS_FINE_LOCATION }, alias = "location")
    }
)
public class CrpBandPlugin extends Plugin {

    /** SDK 线程异常兜底是否已安装（进程内只装一次）。 */
    private static volatile boolean sdkThreadGuardInstalled;

    /** 手表绑定密钥（占位值）。 */
    private static final byte[] QN_BOND_KEY = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

    /** 扫描时用于识别手表的设备名片段。 */
    private static final String[] WATCH_NAME_HINTS = { "LC80", "LC", "QN", "QINUAN", "PANDA", "WATCH", "BAND", "HEALTH",
            "熊猫", "七暖", "健康" };

    // SimpleDateFormat keeps mutable state between calls, so this file formats only through
    // isoUtc, which is synchronized on the class. The static block below pins the zone to UTC, so
    // the literal 'Z' suffix in the pattern matches the formatted time.
    private static final SimpleDateFormat ISO_UTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    /** 小于该值的时间戳按 epoch 秒处理，换算成毫秒。 */
    private static final long EPOCH_MS_THRESHOLD = 1000000000000L; // 1e12

    /** 血压无效哨兵值。 */
    private static final int BP_INVALID = 255;

    /** 当前进行中的测量类型（测量/同步互斥用）。 */
    private volatile String activeMeasurement;
    // MAC address that healthCapabilities and lastMeasuredEcgSession belong to. afterConnected
    // clears both only when a different MAC connects, comparing without regard to case, so
    // reconnecting to the same watch keeps the probed capabilities.
    private String capabilityMac;
    // Created on first use by client() and kept for the plugin's lifetime; code should go through
    // client() instead of reading this field directly.
    private CRPBleClient client;
    // Connection to the current device. It is replaced on every connect attempt and set to null by
    // disconnect. Delayed callbacks compare a captured connection against this field to detect
    // that a reconnect happened in the meantime.
    private CRPBleConnection conn;
    // Device the connection was opened on. requireConn and the probes ask it isConnected() before
    // talking to the watch.
    private CRPBleDevice device;
    /** 健康同步运行标志。 */
    private volatile boolean healthSyncRunning;
    /** 最近一次测量得到的 ECG 会话。 */
    private volatile JSObject lastMeasuredEcgSession;
    // Every reply, listener event and timeout in this class is posted to this main-looper Handler,
    // so Capacitor callbacks always run on the UI thread whatever SDK thread produced the data.
    private final Handler main = new Handler(Looper.getMainLooper());
    /** 上报给 JS 的能力探测结果。 */
    private final Map<String, Boolean> healthCapabilities = new ConcurrentHashMap<>();
    // These three collections are read and written only through the static accessors below, so
    // their contents are kept across syncHealth calls for as long as the plugin instance lives.
    private final List<String> carriedDynamic = new ArrayList<>();
    private final Set<String> issuedDynamicNames = new HashSet<>();
    private final Map<String, Long> dynamicIssuedAt = new HashMap<>();
    // Paging counters for the health sync. They survive between syncHealth calls and change only
    // through setSyncRound and setSyncStallPages.
    private int syncRound = 0;
    private int syncStallPages = 0;

    static {
        // Without this the formatter would use the device's default zone while still printing the
        // 'Z' suffix, so times would be labelled UTC but shifted by the local offset.
        ISO_UTC.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    // ========== 供回调与同步会话使用的访问入口 ==========

    public static Map<String, Long> getDynamicIssuedAt(CrpBandPlugin plugin) { return plugin.dynamicIssuedAt; }

    // Each static access method just forwards to the private member it names, so listener and
    // session classes in other packages can use this instance's state. Changing a field's meaning
    // or type here also changes it for all of those callers.
    public static Set<String> getIssuedDynamicNames(CrpBandPlugin plugin) { return plugin.issuedDynamicNames; }

    public static JSObject getLastMeasuredEcgSession(CrpBandPlugin plugin) { return plugin.lastMeasuredEcgSession; }

    public static Handler getMainHandler(CrpBandPlugin plugin) { return plugin.main; }

    public static int getSyncRound(CrpBandPlugin plugin) { return plugin.syncRound; }

    public static int getSyncStallPages(CrpBandPlugin plugin) { return plugin.syncStallPages; }

    public static void clearHealthSyncRunning(CrpBandPlugin plugin) { plugin.healthSyncRunning = false; }

    // Callers store a finished or partial ECG session here. afterConnected discards it when a
    // watch with a different MAC connects.
    public static void setLastMeasuredEcgSession(CrpBandPlugin plugin, JSObject session) {
        plugin.lastMeasuredEcgSession = session;
    }

    public static void setSyncRound(CrpBandPlugin plugin, int syncRound) { plugin.syncRound = syncRound; }

    public static void setSyncStallPages(CrpBandPlugin plugin, int syncStallPages) {
        plugin.syncStallPages = syncStallPages;
    }

    // Lets the connection listener finish a connect call: afterConnected performs the post-connect
    // setup and resolves the call with the MAC.
    public static void accessAfterConnected(CrpBandPlugin plugin, String mac, PluginCall call) {
        plugin.afterConnected(mac, call);
    }

    public static JSObject invokeCreateMeasuredEcgSession(CrpBandPlugin plugin, long startedAt, List<Integer> samples,
            boolean completed, String algorithm, String origin) {
        return plugin.createMeasuredEcgSession(startedAt, samples, completed, algorithm, origin);
    }

    public static void invokeEndMeasurement(CrpBandPlugin plugin, String name) { plugin.endMeasurement(name); }

    public static JSObject invokeHealthCapabilitiesJson(CrpBandPlugin plugin) { return plugin.healthCapabilitiesJson(); }

    public static void invokeMarkHealthCapability(CrpBandPlugin plugin, String key, boolean supported) {
        plugin.markHealthCapability(key, supported);
    }

    public static void invokeNotifyOnMain(CrpBandPlugin plugin, String event, JSObject data) {
        plugin.notifyOnMain(event, data);
    }

    public static void invokeReplyOnMain(CrpBandPlugin plugin, PluginCall call, JSObject data, String error) {
        plugin.replyOnMain(call, data, error);
    }

    public static BluetoothAdapter getAdapter(CrpBandPlugin plugin) { return plugin.sysAdapter(); }

    // Hands out the shared formatter object itself. Formatting through isoUtc instead goes through
    // the class lock.
    public static SimpleDateFormat getIsoUtcFormat() { return ISO_UTC; }

    public static JSArray invokeAlarmsToJson(List<CRPAlarmInfo> list) { return alarmsToJson(list); }

    public static int invokeDaysAgo(CRPHistoryDay day) { return daysAgo(day); }

    public static boolean invokeIsVendorWatch(CRPScanRecordInfo info) { return isVendorWatch(info); }

    public static String invokeIsoUtc(long millis) { return isoUtc(millis); }

    public static Integer invokeLastNonZero(List<Integer> list) { return lastNonZero(list); }

    public static boolean invokeLooksLikeWatchName(String name) { return looksLikeWatchName(name); }

    public static boolean invokeOkHr(int bpm) { return okHr(bpm); }

    public static boolean invokeOkSpo2(int value) { return okSpo2(value); }

    public static CRPScanRecordInfo readVendorScanInfo(CRPScanDevice device) { return parseVendorInfo(device); }

    public static List<String> getCarriedDynamic(CrpBandPlugin plugin) { return plugin.carriedDynamic; }

    public static CRPBleConnection getConn(CrpBandPlugin plugin) { return plugin.conn; }

    public static CRPBleDevice getDevice(CrpBandPlugin plugin) { return plugin.device; }

    // Bodies of the delayed tasks and probes (PluginCallTask, BleCallTask, BandConnectionTask,
    // BleConnectionAction, the find-phone listener); each forwards to what the inline lambda runs.
    public static void runStressTimeout(CrpBandPlugin plugin, AtomicBoolean done, PluginCall call) { plugin.onStressTimeout(done, call); }

    public static void runBloodOxygenTimeout(CrpBandPlugin plugin, AtomicBoolean done, PluginCall call) {
        plugin.onBloodOxygenTimeout(done, call);
    }

    public static void runBatteryTimeout(CrpBandPlugin plugin, AtomicBoolean done, PluginCall call) { plugin.onBatteryTimeout(done, call); }

    public static void runFinishCapabilityQuery(CrpBandPlugin plugin, AtomicBoolean done, PluginCall call) {
        plugin.finishCapabilityQuery(done, call);
    }

    public static void runRespiratoryRateTimeout(CrpBandPlugin plugin, AtomicBoolean done, CRPBleConnection conn, PluginCall call) {
        plugin.onRespiratoryRateTimeout(done, conn, call);
    }

    public static void runWorkoutStartTimeout(CrpBandPlugin plugin, AtomicBoolean done, CRPBleConnection conn, PluginCall call) {
        plugin.onWorkoutStartTimeout(done, conn, call);
    }

    public static void invokeQueryCapabilitiesSync(CrpBandPlugin plugin, CRPBleConnection conn) {
        safe(() -> conn.queryDeviceSupportFunction(new DeviceEventListener(plugin)));
    }

    public static void invokeQueryCapabilitiesStress(CrpBandPlugin plugin, CRPBleConnection conn) { plugin.probeStressSupport(conn); }

    public static void invokeProbeBreathRateState(CrpBandPlugin plugin, CRPBleConnection conn) { plugin.probeBreathRateState(conn); }

    public static void invokeQueryStressSupport(CRPBleConnection conn) { conn.querySupportStress(); }

    public static void invokeQueryTimingBreathRateState(CRPBleConnection conn) { conn.queryTimingBreathRateState(); }

    public static void invokeNotifyListeners(CrpBandPlugin plugin, String event, JSObject data) { plugin.notifyListeners(event, data); }

    // ========== 数值校验 ==========

    /** 心率有效区间 30-240。 */
    private static boolean okHr(int bpm) { return bpm >= 30 && bpm <= 240; }

    /** 血氧有效区间 50-100。 */
    private static boolean okSpo2(int v) { return v >= 50 && v <= 100; }

    /** 体温有效区间。 */
    private static boolean okTemp(float c) { return c >= 30f && c <= 45f; }

    /** 血压有效区间 收缩/舒张。 */
    private static boolean okBp(int s, int d) { return s != BP_INVALID && d != BP_INVALID && s >= 60 && s <= 260 && d >= 30 && d <= 200; }

    // Values strictly between 0 and 1e12 are read as epoch seconds and multiplied by 1000. For
    // example 1,700,000,000 becomes 1,700,000,000,000, while 1,700,000,000,000 is already
    // milliseconds and stays unchanged. Zero and negative values also pass through unchanged.
    private static long toMillis(long time) {
        return time > 0L && time < EPOCH_MS_THRESHOLD ? time * 1000L : time;
    }

    // Static synchronized, so every caller in this class serializes on the class object while
    // using the shared formatter.
    private static synchronized String isoUtc(long millis) {
        return ISO_UTC.format(new Date(millis));
    }

    // ========== 健康数据辅助 ==========

    private static void add24hHr(JSArray array, Set<String> seen, CRPHeartRateInfo info) {
        // The heart-rate list is a series of slots spaced getTimeInterval minutes apart from the
        // start time, and an interval below 1 is raised to 1. With interval 5, index 3 lands 15
        // minutes (900,000 ms) after start. Null or out-of-range readings are skipped, but the
        // index still advances, so later slots keep their correct times.
        if (info != null && info.getHeartRateList() != null) {
            long start = toMillis(info.getStartTime());
            int interval = Math.max(1, info.getTimeInterval());
            List<Integer> heartRateList = info.getHeartRateList();
            for (int i = 0; i < heartRateList.size(); i++) {
                Integer hr = heartRateList.get(i);
                if (hr != null && okHr(hr)) {
                    // i is cast to long before the multiplication so that a long list times a
                    // large interval times 60000 cannot overflow int.
                    addSeries(array, seen, "HEART_RATE", hr.intValue(), (long) i * interval * 60000L + start);
                }
            }
        }
    }

    private static void addSeries(JSArray array, Set<String> seen, String metric, double value, long at) {
        // Only points with a positive timestamp and a positive value are kept. Points more than
        // one day in the future are dropped below, which rejects garbage clocks but tolerates
        // small clock skew.
        if (at > 0L && !(value <= 0.0)) {
            // 丢弃超过当前时间一天以上的点
            if (at > System.currentTimeMillis() + 86400000L) {
                return;
            }
            // De-duplicates on metric plus whole seconds. Two HEART_RATE points at 12,345,678 ms
            // and 12,345,999 ms share the key "HEART_RATE@12345" and only the first is kept. The
            // caller owns seen, so de-duplication spans everything added with the same set.
            if (!seen.add(metric + "@" + at / 1000L)) {
                return;
            }
            JSObject point = new JSObject();
            point.put("metric", metric);
            point.put("value", value);
            point.put("measuredAt", isoUtc(at));
            // Locks the array itself because several SDK callbacks may append to the same result
            // array at once.
            synchronized (array) {
                array.put(point);
            }
        }
    }

    // A null list gives an empty array and null entries are skipped, so the result never contains
    // nulls. The fields are copied one to one with no range checks.
    private static JSArray alarmsToJson(List<CRPAlarmInfo> list) {
        JSArray array = new JSArray();
        if (list != null) {
            for (CRPAlarmInfo info : list) {
                if (info == null) {
                    continue;
                }
                JSObject alarm = new JSObject();
                alarm.put("id", info.getId());
                alarm.put("hour", info.getHour());
                alarm.put("minute", info.getMinute());
                alarm.put("repeatMode", info.getRepeatMode());
                alarm.put("enable", info.isEnable());
                array.put(alarm);
            }
        }
        return array;
    }

    /** 相邻有效 RR 间期差值的均方根。 */
    private static int calculateRmssd(List<Integer> list) {
        // Values that are null, 0 or 255 are ignored, and each difference is taken between
        // consecutive valid values. For [800, 255, 810, 790] the valid values are 800, 810 and
        // 790, the differences are 10 and -20, and the mean square is 250. The square root is
        // about 15.8, which rounds to 16. With fewer than two valid values the result is 0.
        int result = 0;
        if (list != null && list.size() >= 2) {
            double sum = 0.0;
            Integer prev = null;
            int count = 0;
            for (Integer value : list) {
                if (value != null && value.intValue() > 0 && value.intValue() != 255) {
                    if (prev != null) {
                        double diff = value.intValue() - prev.intValue();
                        count++;
                        sum = diff * diff + sum;
                    }
                    prev = value;
                }
            }
            if (count != 0) {
                result = (int) Math.round(Math.sqrt(sum / count));
            }
        }
        return result;
    }

    // Local noon of the day that lies daysAgo days before today, in the device's default zone.
    // Adding to DAY_OF_YEAR lets Calendar roll over month and year boundaries. Noon keeps the
    // instant inside that calendar day even across a daylight-saving shift.
    private static long dayNoonMillis(int daysAgo) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, -daysAgo);
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    // Maps the SDK's history-day enum to a day offset from 1 to 6. Null and any other constant,
    // such as today, map to 0.
    private static int daysAgo(CRPHistoryDay day) {
        if (day == null) {
            return 0;
        }
        switch (day) {
            case YESTERDAY:
                return 1;
            case THE_DAY_BEFORE_YESTERDAY:
                return 2;
            case THREE_DAYS_AGO:
                return 3;
            case FOUR_DAYS_AGO:
                return 4;
            case FIVE_DAYS_AGO:
                return 5;
            case SIX_DAYS_AGO:
                return 6;
            default:
                return 0;
        }
    }

    // Accumulates diagnostics under keys built from the prefix. Size is summed across calls and
    // Max keeps the largest value seen, while Int and Start are overwritten by the latest call.
    // Start is stored as epoch seconds cast to int.
    private static void diagHr(Map<String, Integer> map, String prefix, CRPHeartRateInfo info) {
        if (info == null) {
            return;
        }
        List<Integer> heartRateList = info.getHeartRateList();
        int size = heartRateList == null ? 0 : heartRateList.size();
        int max;
        if (heartRateList != null) {
            max = 0;
            for (Integer hr : heartRateList) {
                if (hr != null && hr.intValue() > max) {
                    max = hr;
                }
            }
        } else {
            max = 0;
        }
        map.merge(prefix + "Size", size, Integer::sum);
        map.merge(prefix + "Max", max, Math::max);
        map.put(prefix + "Int", info.getTimeInterval());
        map.put(prefix + "Start", (int) (toMillis(info.getStartTime()) / 1000L));
    }

    // Scans from the end and returns the latest reading that is non-null, positive and not 255.
    // For [72, 0, 255] it returns 72. A null list, or one with no valid reading, returns null.
    private static Integer lastNonZero(List<Integer> list) {
        if (list == null) {
            return null;
        }
        for (int i = list.size() - 1; i >= 0; i--) {
            Integer value = list.get(i);
            if (value != null && value.intValue() > 0 && value.intValue() != 255) {
                return value;
            }
        }
        return null;
    }

    // Writes heartRate only when the latest valid reading also passes okHr. It locks on out
    // because other callbacks may fill the same object concurrently.
    private static void putLastHr(JSObject out, CRPHeartRateInfo info) {
        if (info == null) {
            return;
        }
        Integer hr = lastNonZero(info.getHeartRateList());
        if (hr != null && okHr(hr)) {
            synchronized (out) {
                out.put("heartRate", hr);
            }
        }
    }

    // Any platform value other than PLATFORM_NONE counts as a vendor watch. A null info, or an
    // exception from the SDK accessor, yields false.
    private static boolean isVendorWatch(CRPScanRecordInfo info) {
        boolean vendor = false;
        if (info == null) {
            return false;
        }
        try {
            CRPScanRecordInfo.McuPlatform platform = info.getPlatform();
            if (platform != null && platform != CRPScanRecordInfo.McuPlatform.PLATFORM_NONE) {
                vendor = true;
            }
        } catch (Throwable ignored) {}
        return vendor;
    }

    // Parses the raw advertisement bytes with the SDK parser. A null or empty record, a null
    // device, or a parser exception all give null, which isVendorWatch treats as not a vendor
    // watch.
    private static CRPScanRecordInfo parseVendorInfo(CRPScanDevice device) {
        try {
            byte[] scanRecord = device.getScanRecord();
            if (scanRecord != null && scanRecord.length != 0) {
                return CRPScanRecordParser.parseScanRecord(scanRecord);
            }
        } catch (Throwable ignored) {}
        return null;
    }

    // Matches a case-insensitive substring against every hint. Upper-casing uses Locale.US so the
    // result does not depend on the phone's language; for example, the Turkish dotless-i rules
    // would otherwise change "lc" matching. The Chinese hints are unaffected by upper-casing.
    // "Lc80-AB12" matches through "LC80", and because "LC" is also a hint, any name containing
    // those two letters matches.
    private static boolean looksLikeWatchName(String name) {
        if (name == null) {
            return false;
        }
        String upper = name.toUpperCase(Locale.US);
        for (String hint : WATCH_NAME_HINTS) {
            if (upper.contains(hint.toUpperCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    // ========== 生命周期与 SDK 线程兜底 ==========

    @Override public void load() {
        // Capacitor calls load once when it creates the plugin; initSdk installs the guard again
        // in case load ran before the JS side was ready.
        installSdkThreadGuard();
    }

    /** 一次性装 SDK 线程异常兜底。重复调用安全（仅首次生效）。 */
    private void installSdkThreadGuard() {
        // The static flag makes only the first call across all plugin instances wrap the default
        // handler. The previous handler is captured so that errors this guard does not absorb
        // still reach it.
        try {
            if (sdkThreadGuardInstalled) return;
            sdkThreadGuardInstalled = true;
            final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
            // A recoverable error on an SDK thread is only logged and the handler returns, so that
            // thread ends but the process keeps running. Every other case goes to the previous
            // handler; if there is none, the process is killed and exits with code 2, the same
            // outcome as an unhandled crash.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
                // SDK 线程上的可恢复异常：只记录，不结束进程
                if (t != null && isSdkThread(t) && isRecoverableSdkError(e)) {
                    try {
                        Log.w("CrpBandPlugin",
                                "[SDK线程兜底] " + t.getName() + " 捕获异常: " + e, e);
                        CrashReporter.log("SDK 线程异常兜底: " + e);
                    } catch (Throwable ignored) {}
                    return;
                }
                if (prev != null) prev.uncaughtException(t, e);
                else { android.os.Process.killProcess(android.os.Process.myPid()); System.exit(2); }
            });
        } catch (Throwable ignored) {}
    }

    // Walks the cause chain and returns true as soon as any link is a RuntimeException; the named
    // subclasses are all RuntimeExceptions too. An IOException wrapping an IllegalStateException
    // therefore counts as recoverable, while a lone OutOfMemoryError does not. The self-cause
    // check stops a chain that points back to itself.
    private static boolean isRecoverableSdkError(Throwable e) {
        for (; e != null; e = e.getCause()) {
            if (e instanceof SecurityException) {
                return true;
            }
            if (e instanceof IllegalStateException) {
                return true;
            }
            if (e instanceof IllegalArgumentException) {
                return true;
            }
            if (e instanceof NullPointerException) {
                return true;
            }
            if (e instanceof RuntimeException) {
                return true;
            }
            if (e.getCause() == e) {
                break;
            }
        }
        return false;
    }

    /** 主线程与名称含 "capacitor" 的线程属于 App 自己，其它线程都视为 SDK 线程。 */
    private static boolean isSdkThread(Thread t) {
        if (t == null) return false;
        try {
            if (t == Looper.getMainLooper().getThread()) return false;
            final String n = t.getName();
            if (n != null && n.toLowerCase(Locale.US).contains("capacitor")) return false;
        } catch (Throwable ignored) {}
        return true;
    }

    /** 把会抛异常的 SDK 调用包一层，单项失败不影响整体流程。 */
    private static void safe(Action action) {
        // Swallows everything, including Errors, so a probe that fails gives no signal other than
        // a capability that stays unset.
        try { action.run(); } catch (Throwable ignored) {}
    }

    // ========== 基础工具 ==========

    private CRPBleClient client() {
        // Uses the application context so that the long-lived client does not keep an Activity
        // alive.
        if (client == null) {
            client = CRPBleClient.create(getContext().getApplicationContext());
        }
        return client;
    }

    private BluetoothAdapter sysAdapter() {
        try {
            // If the manager has no adapter, the code falls back to the legacy default adapter, and
            // any failure returns null, which every caller checks.
            BluetoothManager manager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
            if (manager != null && manager.getAdapter() != null) {
                return manager.getAdapter();
            }
            return BluetoothAdapter.getDefaultAdapter();
        } catch (Throwable t) {
            return null;
        }
    }

    private boolean bluetoothOn() {
        // Asks the SDK client rather than the system adapter; if creating or querying the client
        // fails, Bluetooth is reported as off.
        try { return client().isBluetoothEnable(); } catch (Throwable t) { return false; }
    }

    private boolean hasBlePerm() {
        // Checks only the alias that applies to the running Android version, which is bluetooth on
        // 12 and later and location before that.
        return getPermissionState(blePermAlias()) == PermissionState.GRANTED;
    }

    /** Android 12 起用蓝牙权限，之前用定位权限。 */
    private String blePermAlias() {
        // These alias strings must match the aliases declared in the @CapacitorPlugin annotation,
        // or requestPermissionForAlias will not find them.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? "bluetooth" : "location";
    }

    // Returns true only when location must be on for BLE scanning and is off. From API 31 it is
    // never needed. API 28 to 30 use isLocationEnabled. Older versions count location as off only
    // when both the gps and network providers are disabled. A missing LocationManager or any error
    // returns false, so scanning is not blocked.
    private boolean locationNeededButOff() {
        int sdk = Build.VERSION.SDK_INT;
        boolean off = false;
        if (sdk >= Build.VERSION_CODES.S) {
            return false;
        }
        try {
            LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            if (manager == null) {
                return false;
            }
            if (sdk >= Build.VERSION_CODES.P) {
                return !manager.isLocationEnabled();
            }
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                off = true;
            }
        } catch (Throwable ignored) {}
        return off;
    }

    // Any failure, a null adapter or a null MAC all report "not bonded". getRemoteDevice throws on
    // a malformed address, and that exception is swallowed here.
    private boolean isSystemBonded(String mac) {
        boolean bonded = false;
        try {
            BluetoothAdapter adapter = sysAdapter();
            if (adapter != null && mac != null) {
                BluetoothDevice remoteDevice = adapter.getRemoteDevice(mac);
                if (remoteDevice != null && remoteDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                    bonded = true;
                }
            }
        } catch (Throwable ignored) {}
        return bonded;
    }

    /** 通过隐藏 API removeBond 删除系统配对记录；无配对记录也算成功。 */
    private boolean removeSystemBond(String mac) {
        try {
            BluetoothAdapter adapter = sysAdapter();
            if (adapter != null && mac != null) {
                BluetoothDevice remoteDevice = adapter.getRemoteDevice(mac);
                if (remoteDevice != null && remoteDevice.getBondState() != BluetoothDevice.BOND_NONE) {
                    Object result = remoteDevice.getClass().getMethod("removeBond").invoke(remoteDevice);
                    if (result instanceof Boolean && !(Boolean) result) {
                        return false;
                    }
                    return true;
                }
                return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    // Does not check for an existing measurement; callers run requireMeasurementConn first.
    private void beginMeasurement(String name) { activeMeasurement = name; }

    // Clears the flag only when the name matches, so a late timeout from an earlier heart-rate run
    // cannot release a newer SPO2 measurement.
    private void endMeasurement(String name) {
        if (name != null && name.equals(activeMeasurement)) activeMeasurement = null;
    }

    /** 能力为 true 直接写入；为 false 只在尚未探测到时写入。 */
    private void markHealthCapability(String key, boolean supported) {
        if (supported) healthCapabilities.put(key, Boolean.TRUE);
        else healthCapabilities.putIfAbsent(key, Boolean.FALSE);
    }

    // Builds a fresh snapshot on each call, so callers can change the returned object without
    // touching the live map.
    private JSObject healthCapabilitiesJson() {
        JSObject caps = new JSObject();
        for (Map.Entry<String, Boolean> e : healthCapabilities.entrySet()) caps.put(e.getKey(), e.getValue().booleanValue());
        return caps;
    }

    // On false this method has already answered the call, so callers just return. With a connected
    // device but no permission, it requests permission; measurePermsCallback then tells the user
    // to tap again and never re-runs the original operation.
    private boolean requireConn(PluginCall call) {
        if (conn != null) {
            CRPBleDevice device = this.device;
            if (device != null && device.isConnected()) {
                if (!hasBlePerm()) {
                    requestPermissionForAlias(blePermAlias(), call, "measurePermsCallback");
                    return false;
                }
                return true;
            }
        }
        replyOnMain(call, null, "设备未连接");
        return false;
    }

    // Checks happen in a fixed order: connection and permission first, then a running health sync,
    // then another measurement. Only one error message is returned, and it comes from the first
    // check that fails.
    private boolean requireMeasurementConn(PluginCall call) {
        if (!requireConn(call)) return false;
        if (healthSyncRunning) { replyOnMain(call, null, "健康同步正在进行，请等待本页完成"); return false; }
        if (activeMeasurement != null) { replyOnMain(call, null, "已有 " + activeMeasurement + " 测量正在进行"); return false; }
        return true;
    }

    /** 停止当前测量；有测量被停止时返回 true。 */
    private boolean stopActiveMeasurement(CRPBleConnection connection) {
        String activeMeasurement = this.activeMeasurement;
        if (connection != null && activeMeasurement != null) {
            this.activeMeasurement = null;
            try {
                switch (activeMeasurement) {
                    case "HEART_RATE":
                        connection.stopMeasureOnceHeartRate();
                        break;
                    case "SPO2":
                        connection.stopMeasureBloodOxygen();
                        break;
                    case "BLOOD_PRESSURE":
                        connection.stopMeasureBloodPressure();
                        break;
                    case "TEMPERATURE":
                        connection.stopMeasureTemp();
                        break;
                    case "ECG":
                        connection.stopECGMeasure();
                        break;
                    case "STRESS":
                        connection.stopMeasureStress();
                        break;
                    case "HRV":
                        // The stop for the newer HRV variant may be missing on some firmware, so
                        // its failure is ignored and the classic HRV stop is still sent.
                        try {
                            connection.stopMeasureNewHrv();
                        } catch (Throwable ignored) {}
                        connection.stopMeasureHrv();
                        break;
                    case "RESPIRATORY_RATE":
                        connection.stopMeatureBreathRate();
                        break;
                    default:
                        return false;
                }
            } catch (Throwable ignored) {}
            return true;
        }
        return false;
    }

    private void notifyOnMain(String event) {
        notifyOnMain(event, new JSObject());
    }

    // The data object is posted as-is and read later on the main thread, so callers should not
    // change it after notifying. Errors from posting or from notifyListeners are dropped.
    private void notifyOnMain(String event, JSObject data) {
        try {
            main.post(() -> {
                try {
                    notifyListeners(event, data);
                } catch (Throwable ignored) {}
            });
        } catch (Throwable ignored) {}
    }

    private void replyOnMain(PluginCall call, JSObject data, String error) {
        replyOnMain(call, data, error, null);
    }

    // A null call is ignored, which lets callers pass through an optional call without checking
    // it.
    private void replyOnMain(PluginCall call, JSObject data, String error, String code) {
        if (call == null) {
            return;
        }
        try {
            main.post(() -> deliverReply(error, code, call, data));
        } catch (Throwable ignored) {}
    }

    // Precedence is error, then data, then an empty resolve. A non-null error rejects even when
    // data is also given. If resolve or reject throws, a second reject carries that exception's
    // message, and any failure of that second reject is dropped.
    private static void deliverReply(String error, String code, PluginCall call, JSObject data) {
        try {
            if (error != null) {
                if (code != null) {
                    call.reject(error, code);
                } else {
                    call.reject(error);
                }
            } else if (data != null) {
                call.resolve(data);
            } else {
                call.resolve();
            }
        } catch (Throwable e) {
            try {
                call.reject("回包失败: " + e.getMessage());
            } catch (Throwable ignored) {}
        }
    }

    // The PERM_RETRY code lets JS tell "permission just granted, tap again" apart from a real
    // denial, which uses PERM_DENIED with a message chosen by Android version.
    @PermissionCallback
    private void measurePermsCallback(PluginCall call) {
        if (hasBlePerm()) {
            replyOnMain(call, null, "蓝牙权限已授权，请重新点击测量", "PERM_RETRY");
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            replyOnMain(call, null,
                    "需要「附近的设备/蓝牙」权限才能操作手表。请在「设置 → 应用 → 熊猫健康 → 权限」中开启后重试。",
                    "PERM_DENIED");
        } else {
            replyOnMain(call, null,
                    "受系统限制，操作蓝牙手表需要「位置信息」权限（仅用于发现设备，不收集位置）。请在「设置 → 应用 → 熊猫健康 → 权限」中允许定位后重试。",
                    "PERM_DENIED");
        }
    }

    // Unlike the measure callback, a grant here continues straight into doScan, so the original
    // startScan call is answered by the scan itself.
    @PermissionCallback
    private void scanPermsCallback(PluginCall call) {
        if (hasBlePerm()) {
            doScan(call);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            replyOnMain(call, null,
                    "需要「附近的设备/蓝牙」权限才能扫描手表。请在「设置 → 应用 → 熊猫健康 → 权限」中开启后重试。",
                    "PERM_DENIED");
        } else {
            replyOnMain(call, null,
                    "受系统限制，扫描蓝牙手表需要「位置信息」权限（仅用于发现设备，不收集位置）。请在「设置 → 应用 → 熊猫健康 → 权限」中允许定位后重试。",
                    "PERM_DENIED");
        }
    }

    // Reports false when the SDK client cannot be created, instead of rejecting, so JS can still
    // show the Bluetooth toggle.
    @PluginMethod public void initSdk(PluginCall call) {
        JSObject out = new JSObject();
        installSdkThreadGuard();
        try { out.put("bluetoothEnabled", client().isBluetoothEnable()); }
        catch (Throwable t) { out.put("bluetoothEnabled", false); }
        replyOnMain(call, out, null);
    }

    // Reaches conn only after requireConn has confirmed a connected device.
    @PluginMethod public void shutdown(PluginCall call) {
        if (!requireConn(call)) return;
        try { conn.shutDown(); replyOnMain(call, null, null); }
        catch (Throwable t) { replyOnMain(call, null, t.getMessage()); }
    }

    // locationEnabled is the inverse of locationNeededButOff, so it is always true on API 31 and
    // later, where location does not matter.
    @PluginMethod public void preflight(PluginCall call) {
        JSObject out = new JSObject();
        out.put("bluetoothEnabled", bluetoothOn());
        int sdk = Build.VERSION.SDK_INT;
        out.put("locationRequired", sdk < Build.VERSION_CODES.S);
        out.put("locationEnabled", !locationNeededButOff());
        out.put("permissionGranted", hasBlePerm());
        out.put("sdkInt", sdk);
        replyOnMain(call, out, null);
    }

    // ========== 扫描 ==========

    @PluginMethod public void startScan(PluginCall call) {
        // Checks run in order: Bluetooth off, then missing permission (which defers to
        // scanPermsCallback), then doScan's location check, so the user sees the most basic
        // problem first.
        if (!bluetoothOn()) {
            replyOnMain(call, null, "手机蓝牙未开启。请下拉快捷开关或到「设置 → 蓝牙」打开后重试。", "BT_OFF");
            return;
        }
        if (!hasBlePerm()) {
            requestPermissionForAlias(blePermAlias(), call, "scanPermsCallback");
            return;
        }
        doScan(call);
    }

    @PluginMethod public void stopScan(PluginCall call) {
        // Always resolves, even if no scan was running or cancelling failed.
        try { client().cancelScan(); } catch (Throwable ignored) {}
        replyOnMain(call, null, null);
    }

    /** 先用系统扫描器试扫 400ms，确认扫描通道可用后再走 SDK 扫描。 */
    private void doScan(PluginCall call) {
        // If the system LE scanner cannot be obtained, or its startScan throws, the probe is
        // skipped and the SDK scan runs directly. Otherwise scanFailed is given to
        // ScanFailureCallback and read 400 ms later to decide whether the scan stack accepted
        // registration.
        BluetoothLeScanner scanner = null;
        if (locationNeededButOff()) {
            replyOnMain(call, null,
                    "受系统限制，扫描蓝牙设备需打开手机「位置信息」总开关（仅用于发现附近设备，App 不会记录您的位置）。请下拉打开定位后重试。",
                    "LOCATION_OFF");
            return;
        }
        try {
            BluetoothAdapter adapter = sysAdapter();
            if (adapter != null) {
                scanner = adapter.getBluetoothLeScanner();
            }
        } catch (Throwable ignored) {}
        if (scanner == null) {
            proceedScan(call);
            return;
        }
        AtomicBoolean scanFailed = new AtomicBoolean(false);
        ScanFailureCallback probe = new ScanFailureCallback(scanFailed);
        try {
            scanner.startScan(probe);
        } catch (Throwable t) {
            proceedScan(call);
            return;
        }
        final BluetoothLeScanner probeScanner = scanner;
        new Handler(Looper.getMainLooper()).postDelayed(() -> finishScanProbe(probeScanner, probe, scanFailed, call), 400L);
    }

    // The probe scan is stopped first whatever the outcome. A set flag rejects with BT_STACK_ERROR
    // and no SDK scan starts; a clear flag hands off to proceedScan.
    private void finishScanProbe(BluetoothLeScanner scanner, ScanCallback callback, AtomicBoolean scanFailed, PluginCall call) {
        try {
            scanner.stopScan(callback);
        } catch (Throwable ignored) {}
        if (scanFailed.get()) {
            replyOnMain(call, null,
                    "手机蓝牙服务异常（扫描通道注册被系统拒绝，常见于刚重装 App 后）。请下拉快捷开关把蓝牙关闭再打开，然后重试；若仍无效请重启手机。",
                    "BT_STACK_ERROR");
        } else {
            proceedScan(call);
        }
    }

    // Defaults are a 12000 ms timeout, namedOnly false and an empty name filter. The
    // insertion-ordered map collects devices in discovery order, and ScanResultCallback both fills
    // it and answers the call.
    private void proceedScan(PluginCall call) {
        long timeoutMs = call.getData().optLong("timeoutMs", 12000L);
        boolean namedOnly = call.getBoolean("namedOnly", false);
        String nameFilter = call.getString("nameFilter", "");
        LinkedHashMap found = new LinkedHashMap<>();
        try {
            client().scanDevice(new ScanResultCallback(this, nameFilter, found, namedOnly, call), timeoutMs);
        } catch (Throwable t) {
            replyOnMain(call, null, "扫描失败: " + t.getMessage());
        }
    }

    // ========== 连接面 ==========

    @PluginMethod public void connect(PluginCall call) {
        // attempts and attempt are one-element arrays so the lambdas can update the counter and
        // call the same Runnable again for the retry. The shared done flag ensures the call is
        // settled only once across both attempts.
        String mac = call.getString("mac");
        if (mac != null && !mac.isEmpty()) {
            AtomicBoolean done = new AtomicBoolean(false);
            int[] attempts = { 0 };
            Runnable[] attempt = new Runnable[1];
            attempt[0] = () -> connectAttempt(attempts, mac, done, call, attempt);
            attempt[0].run();
            return;
        }
        replyOnMain(call, null, "缺少 mac");
    }

    private void connectAttempt(int[] attempts, String mac, AtomicBoolean done, PluginCall call, Runnable[] attempt) {
        // The attempt number is captured per run, so each timeout knows whether it belongs to the
        // first or the second try.
        int attemptNo = attempts[0] + 1;
        attempts[0] = attemptNo;
        try {
            // Any scan is cancelled and the previous device is disconnected before a new device
            // and connection replace the fields; otherwise the old link could keep the watch busy.
            client().cancelScan();
            try {
                CRPBleDevice device = this.device;
                if (device != null) {
                    device.disconnect();
                }
            } catch (Throwable ignored) {}
            this.device = client().getBleDevice(mac);
            conn = this.device.connect();
            conn.setConnectionStateListener(new BleListener(this, mac, done, call));
        } catch (Throwable t) {
            // A failure on the first attempt is not reported, because the timeout posted below
            // still runs and starts the retry. Only a failure on the second attempt rejects
            // immediately.
            if (attemptNo >= 2 && !done.get()) {
                done.set(true);
                replyOnMain(call, null, "连接失败: " + t.getMessage());
            }
        }
        // Every attempt schedules its own 11 s timeout, even after an exception, so in the worst
        // case the call fails about 22 s after connect.
        main.postDelayed(() -> onConnectTimeout(done, attemptNo, mac, attempt, call), 11000L);
    }

    /** 首次超时清掉系统配对记录再重试一次，第二次超时才报错。 */
    private void onConnectTimeout(AtomicBoolean done, int attemptNo, String mac, Runnable[] attempt, PluginCall call) {
        if (done.get()) {
            return;
        }
        if (attemptNo < 2) {
            if (isSystemBonded(mac)) {
                removeSystemBond(mac);
            }
            attempt[0].run();
        } else {
            done.set(true);
            replyOnMain(call, null,
                    "连接超时，请确保手表已开机、靠近手机（30cm 内）且未被其它手机连接后重试；若手表刚恢复过出厂设置，请到手机「设置 → 蓝牙」删除原配对记录后再试");
        }
    }

    // Capabilities and the stored ECG session are reset only when the MAC changes. After that,
    // time sync, a default profile (170, 60, 30, 0), the find-phone listener and bonding each run
    // in their own try, so one failing step does not block the others. The call resolves
    // connected=true whatever those steps return.
    private void afterConnected(String mac, PluginCall call) {
        String previousMac = this.capabilityMac;
        if (previousMac == null || !previousMac.equalsIgnoreCase(mac)) {
            healthCapabilities.clear();
            lastMeasuredEcgSession = null;
            this.capabilityMac = mac;
        }
        try {
            conn.syncTime();
        } catch (Throwable ignored) {}
        try {
            CRPUserInfo info = new CRPUserInfo(170, 60, 30, 0);
            info.setHeight(170);
            info.setWeight(60);
            info.setAge(30);
            info.setGender(0);
            conn.sendUserInfo(info);
        } catch (Throwable ignored) {}
        try {
            conn.setFindPhoneListener(new DeviceEventListener(this));
        } catch (Throwable ignored) {}
        try {
            // Bonding reports through BondCallback, which receives this plugin, the MAC and the
            // value 23; the connect reply below is sent without waiting for it.
            conn.createBond(QN_BOND_KEY, new BondCallback(this, mac, 23));
        } catch (Throwable ignored) {}
        JSObject out = new JSObject();
        out.put("connected", true);
        out.put("mac", mac);
        replyOnMain(call, out, null);
    }

    // The fields are cleared even if disconnect throws. activeMeasurement is reset locally only
    // and no stop command is sent to the watch.
    @PluginMethod public void disconnect(PluginCall call) {
        try {
            CRPBleDevice device = this.device;
            if (device != null) device.disconnect();
        } catch (Throwable ignored) {}
        conn = null;
        this.device = null;
        activeMeasurement = null;
        replyOnMain(call, null, null);
    }

    // Reads the device field once into a local so the null check and isConnected use the same
    // object.
    @PluginMethod public void isConnected(PluginCall call) {
        JSObject out = new JSObject();
        CRPBleDevice device = this.device;
        out.put("connected", device != null && device.isConnected());
        replyOnMain(call, out, null);
    }

    // Each entry is turned into text with String.valueOf. Only MACs that were bonded and whose
    // bond removal succeeded end up in cleared. Empty strings and entries that throw are skipped,
    // and the call always resolves.
    @PluginMethod public void clearStaleBond(PluginCall call) {
        JSONArray macs = call.getArray("macs");
        JSONArray cleared = new JSArray();
        if (macs != null) {
            for (int i = 0; i < macs.length(); i++) {
                try {
                    String mac = String.valueOf(macs.get(i));
                    if (!mac.isEmpty() && isSystemBonded(mac) && removeSystemBond(mac)) {
                        cleared.put(mac);
                    }
                } catch (Throwable ignored) {}
            }
        }
        JSObject out = new JSObject();
        out.put("cleared", cleared);
        replyOnMain(call, out, null);
    }

    // ========== 测量面（手动） ==========

    @PluginMethod public void measureHeartRate(PluginCall call) {
        // The one-element arrays are mutable cells shared between the listener and the timeout
        // below. The listener is installed before beginMeasurement, so a failed install leaves no
        // measurement marked. The default timeout is 36 s.
        if (!requireMeasurementConn(call)) return;
        long timeoutMs = call.getData().optLong("timeoutMs", 36000L);
        AtomicBoolean done = new AtomicBoolean(false);
        int[] resultCode = { -1 };
        int[] started = { 0 };
        CRPBleConnection conn = this.conn;
        int[] realtimeHr = { -1 };
        long[] realtimeAt = { 0L };
        try {
            conn.setHeartRateChangeListener(new HeartRateMeasureListener(this, done, conn, call,
                    realtimeHr, realtimeAt, resultCode, started));
        } catch (Throwable t) {
            endMeasurement("HEART_RATE");
            replyOnMain(call, null, "启动失败: " + t.getMessage());
            return;
        }
        started[0] = 1;
        beginMeasurement("HEART_RATE");
        try {
            this.conn.startMeasureOnceHeartRate();
        } catch (Throwable t) {
            endMeasurement("HEART_RATE");
            replyOnMain(call, null, "启动失败: " + t.getMessage());
            return;
        }
        // This timeout is the only place in this method that can resolve from a realtime value; it
        // does nothing if done is already set.
        main.postDelayed(() -> onHeartRateTimeout(done, realtimeHr, resultCode, call), timeoutMs);
    }

    /** 超时：没有测量结果但收到过实时心率时用实时值作答，否则按结果码报错。 */
    private void onHeartRateTimeout(AtomicBoolean done, int[] realtimeHr, int[] resultCode, PluginCall call) {
        if (done.get()) {
            return;
        }
        done.set(true);
        try {
            conn.stopMeasureOnceHeartRate();
        } catch (Throwable ignored) {}
        endMeasurement("HEART_RATE");
        if (realtimeHr[0] > 0 && resultCode[0] < 0) {
            replyOnMain(call, new JSObject().put("heartRate", realtimeHr[0]).put("fromRealtime", true), null);
            return;
        }
        int code = resultCode[0];
        if (code == 255) {
            replyOnMain(call, null,
                    "心率测量返回 255（未检测到信号）：请把表带收紧、表背紧贴手腕皮肤，静止 20 秒后重试");
        } else if (code >= 0) {
            replyOnMain(call, null, "心率测量返回 " + resultCode[0] + "（无效），请贴紧手腕重试");
        } else {
            replyOnMain(call, null, "手表未回传心率数据（连接正常但无测量回包），请重试或重连");
        }
    }

    // Same pattern as heart rate: listener first, then the start command, then a timeout that
    // defaults to 40 s.
    @PluginMethod public void measureBloodOxygen(PluginCall call) {
        if (!requireMeasurementConn(call)) return;
        long timeoutMs = call.getData().optLong("timeoutMs", 40000L);
        AtomicBoolean done = new AtomicBoolean(false);
        try {
            conn.setBloodOxygenChangeListener(new BandMeasureCallbacks(this, done, call));
        } catch (Throwable t) {
            endMeasurement("SPO2");
            replyOnMain(call, null, "启动失败: " + t.getMessage());
            return;
        }
        beginMeasurement("SPO2");
        try {
            conn.startMeasureBloodOxygen();
        } catch (Throwable t) {
            endMeasurement("SPO2");
            replyOnMain(call, null, "启动失败: " + t.getMessage());
            return;
        }
        main.postDelayed(() -> onBloodOxygenTimeout(done, call), timeoutMs);
    }

    // Stops the measurement on whatever connection is current when the timeout fires, then
    // releases the SPO2 slot.
    private void onBloodOxygenTimeout(AtomicBoolean done, PluginCall call) {
        if (!done.get()) {
            done.set(true);
            try {
                conn.stopMeasureBloodOxygen();
            } catch (Throwable ignored) {}
            endMeasurement("SPO2");
            replyOnMain(call, null, "测量超时");
        }
    }

    // Rejects at once without touching the watch; queryHealthCapabilities also reports blood
    // pressure, temperature and HRV as unsupported.
    @PluginMethod public void measureBloodPressure(PluginCall call) {
        replyOnMain(call, null, "本款手表不支持血压测量");
    }

    @PluginMethod public void measureTemp(PluginCall call) {
        replyOnMain(call, null, "本款手表不支持体温测量");
    }

    @PluginMethod public void measureHrv(PluginCall call) {
        replyOnMain(call, null, "本款手表不支持 HRV 测量");
    }

    @PluginMethod public void measureEcg(PluginCall call) {
        if (!requireMeasurementConn(call)) return;
        // algo must exactly match an enum constant name such as "TI"; anything else falls back to
        // TI. Samples go into a synchronized list because the listener appends from an SDK thread
        // while the timeout may read them. The default timeout is 70 s.
        long timeoutMs = call.getData().optLong("timeoutMs", 70000L);
        AtomicBoolean done = new AtomicBoolean(false);
        long startedAt = System.currentTimeMillis();
        List<Integer> samples = Collections.synchronizedList(new ArrayList<>());
        CRPBleConnection conn = this.conn;
        CRPEcgMeasureType type;
        try {
            type = CRPEcgMeasureType.valueOf(call.getString("algo", "TI"));
        } catch (Throwable t) {
            type = CRPEcgMeasureType.TI;
        }
        String algorithm = type.name();
        try {
            this.conn.setECGChangeListener(new EcgMeasureListener(startedAt, conn, call, this, algorithm, samples, done), type);
        } catch (Throwable t) {
            endMeasurement("ECG");
            replyOnMain(call, null, "启动失败: " + t.getMessage());
            return;
        }
        beginMeasurement("ECG");
        try {
            this.conn.startECGMeasure();
        } catch (Throwable t) {
            endMeasurement("ECG");
            replyOnMain(call, null, "启动失败: " + t.getMessage());
            return;
        }
        main.postDelayed(() -> onEcgTimeout(done, conn, samples, startedAt, algorithm, call), timeoutMs);
    }

    /** 超时：已有采样时仍生成一份未完成的 ECG 会话并通知前端。 */
    private void onEcgTimeout(AtomicBoolean done, CRPBleConnection connection, List<Integer> samples, long startedAt,
            String algorithm, PluginCall call) {
        if (done.get()) {
            return;
        }
        done.set(true);
        try {
            connection.stopECGMeasure();
        } catch (Throwable ignored) {}
        endMeasurement("ECG");
        if (!samples.isEmpty()) {
            JSObject session = lastMeasuredEcgSession = createMeasuredEcgSession(startedAt, samples, false, algorithm, "timeout");
            notifyOnMain("ecgData",
                    new JSObject().put("data", new JSArray()).put("completed", false).put("session", session));
        }
        replyOnMain(call, null, "测量超时");
    }

    // Copies samples under the list's own lock, as a synchronizedList requires for iteration. With
    // startedAt 1,700,000,000,123 ms and 2500 samples, sourceKey is "crp:ecg:1700000000:2500".
    // endedAt is clamped to startedAt if the clock moved backwards. As a side effect, ECG is
    // marked supported.
    private JSObject createMeasuredEcgSession(long startedAt, List<Integer> samples, boolean completed, String algorithm,
            String origin) {
        JSONArray array = new JSArray();
        synchronized (samples) {
            for (Integer sample : samples) {
                if (sample != null) {
                    array.put(sample);
                }
            }
        }
        long now = System.currentTimeMillis();
        long endedAt = now < startedAt ? startedAt : now;
        String sourceKey = "crp:ecg:" + startedAt / 1000L + ":" + array.length();
        markHealthCapability("ECG", true);
        return new JSObject().put("sourceKey", sourceKey).put("startedAt", isoUtc(startedAt)).put("endedAt", isoUtc(endedAt))
                .put("algorithm", algorithm).put("completed", completed).put("samples", array)
                .put("raw", new JSObject().put("origin", origin));
    }

    // Posted by a sync's ECG listener 300 ms after the watch reports an ECG measurement complete:
    // takes the watch out of ECG mode and frees the ECG slot, as a manual measurement's end does.
    public void cleanupSyncResources() {
        try {
            if (conn != null) conn.stopECGMeasure();
        } catch (Throwable ignored) {}
        endMeasurement("ECG");
    }

    // Shares BandMeasureCallbacks with SPO2; the done flag and the call decide which operation the
    // callback answers. The default timeout is 40 s.
    @PluginMethod public void measureStress(PluginCall call) {
        if (!requireMeasurementConn(call)) return;
        long timeoutMs = call.getData().optLong("timeoutMs", 40000L);
        AtomicBoolean done = new AtomicBoolean(false);
        try {
            conn.setStressListener(new BandMeasureCallbacks(this, done, call));
        } catch (Throwable t) {
            endMeasurement("STRESS");
            replyOnMain(call, null, "启动失败: " + t.getMessage());
            return;
        }
        beginMeasurement("STRESS");
        try {
            conn.startMeasureStress();
        } catch (Throwable t) {
            endMeasurement("STRESS");
            replyOnMain(call, null, "启动失败: " + t.getMessage());
            return;
        }
        main.postDelayed(() -> onStressTimeout(done, call), timeoutMs);
    }

    // Uses the connection current at firing time, like the SPO2 timeout.
    private void onStressTimeout(AtomicBoolean done, PluginCall call) {
        if (!done.get()) {
            done.set(true);
            try {
                conn.stopMeasureStress();
            } catch (Throwable ignored) {}
            endMeasurement("STRESS");
            replyOnMain(call, null, "测量超时");
        }
    }

    // Captures conn locally so the timeout stops breathing-rate measurement on the same connection
    // it was started on, even after a reconnect. The default timeout is 45 s.
    @PluginMethod public void measureRespiratoryRate(PluginCall call) {
        if (!requireMeasurementConn(call)) return;
        long timeoutMs = call.getData().optLong("timeoutMs", 45000L);
        AtomicBoolean done = new AtomicBoolean(false);
        CRPBleConnection conn = this.conn;
        try {
            conn.setBreathRateListener(new BleListener(this, done, conn, call));
        } catch (Throwable t) {
            endMeasurement("RESPIRATORY_RATE");
            replyOnMain(call, null, "启动失败: " + t.getMessage());
            return;
        }
        beginMeasurement("RESPIRATORY_RATE");
        try {
            conn.startMeatureBreathRate();
        } catch (Throwable t) {
            endMeasurement("RESPIRATORY_RATE");
            replyOnMain(call, null, "启动失败: " + t.getMessage());
            return;
        }
        main.postDelayed(() -> onRespiratoryRateTimeout(done, conn, call), timeoutMs);
    }

    // Releases RESPIRATORY_RATE only when it is still the active measurement, because
    // endMeasurement compares names.
    private void onRespiratoryRateTimeout(AtomicBoolean done, CRPBleConnection connection, PluginCall call) {
        if (done.get()) {
            return;
        }
        done.set(true);
        try {
            connection.stopMeatureBreathRate();
        } catch (Throwable ignored) {}
        endMeasurement("RESPIRATORY_RATE");
        replyOnMain(call, null, "测量超时");
    }

    /** 训练控制：START 需要 type（0-127）；PAUSE/RESUME/END 对应运动状态 -2/-3/-1。 */
    @PluginMethod public void controlWorkout(PluginCall call) {
        // The action is upper-cased, so "pause" works. START needs a type from 0 to 127, which
        // fits a signed byte, and waits up to 6 s for the movement-state listener. PAUSE sends -2,
        // RESUME -3 and END keeps the initial -1, and these resolve immediately. Workouts pass the
        // busy checks but never mark activeMeasurement.
        if (!requireMeasurementConn(call)) return;
        String action = call.getString("action", "").toUpperCase(Locale.US);
        CRPBleConnection conn = this.conn;
        AtomicBoolean done = new AtomicBoolean(false);
        conn.setMovementStateListener(new BandMeasureCallbacks(this, done, call));
        try {
            int state = -1;
            if ("START".equals(action)) {
                int type = call.getInt("type", -1);
                if (type >= 0 && type <= 127) {
                    conn.startMovement((byte) type);
                    main.postDelayed(() -> onWorkoutStartTimeout(done, conn, call), 6000L);
                    return;
                }
                replyOnMain(call, null, "START 缺少有效 type");
                return;
            }
            if ("PAUSE".equals(action)) {
                state = -2;
            } else if ("RESUME".equals(action)) {
                state = -3;
            } else if (!"END".equals(action)) {
                replyOnMain(call, null, "未知训练动作: " + action);
                return;
            }
            conn.setMovementState((byte) state);
            done.set(true);
            replyOnMain(call, null, null);
        } catch (Throwable t) {
            if (!done.get()) {
                done.set(true);
                replyOnMain(call, null, "训练控制失败: " + t.getMessage());
            }
        }
    }

    // If the watch does not confirm the start within 6 s, state -1 (END) is sent to cancel it
    // before the call is rejected.
    private void onWorkoutStartTimeout(AtomicBoolean done, CRPBleConnection connection, PluginCall call) {
        if (done.get()) {
            return;
        }
        done.set(true);
        try {
            connection.setMovementState((byte) -1);
        } catch (Throwable ignored) {}
        replyOnMain(call, null, "启动训练超时");
    }

    // ========== 健康同步与能力探测 ==========

    @PluginMethod public void syncHealth(PluginCall call) {
        // The check-and-set happens under the instance lock so two concurrent syncHealth calls
        // cannot both start a session. The flag is cleared by the session through
        // clearHealthSyncRunning, or by the failure paths below.
        if (!requireConn(call)) return;
        synchronized (this) {
            if (healthSyncRunning) {
                replyOnMain(call, null, "健康同步正在进行，请使用当前调用返回的 cursor 继续");
                return;
            }
            healthSyncRunning = true;
        }
        CRPBleConnection conn = this.conn;
        // 先停掉进行中的测量，稍等再开始同步
        if (stopActiveMeasurement(conn)) {
            main.postDelayed(() -> syncHealthAfterStop(conn, call), 400L);
        } else {
            launchHealthSync(call, conn);
        }
    }

    // The link may change during the 400 ms wait. If conn was replaced or the device dropped, the
    // flag is released and the call resolves, not rejects, with an empty payload marked
    // disconnected.
    private void syncHealthAfterStop(CRPBleConnection connection, PluginCall call) {
        if (connection == conn) {
            CRPBleDevice device = this.device;
            if (device != null && device.isConnected()) {
                launchHealthSync(call, connection);
                return;
            }
        }
        synchronized (this) {
            healthSyncRunning = false;
        }
        replyOnMain(call, emptyDisconnectedSync(), null);
    }

    // If the session cannot be created or started, the running flag is released and the call
    // resolves with the empty payload plus the setup error under debug.setupError.
    private void launchHealthSync(PluginCall call, CRPBleConnection connection) {
        try {
            new SyncSession(connection, call, this).start();
        } catch (Throwable t) {
            synchronized (this) {
                healthSyncRunning = false;
            }
            JSObject out = emptyDisconnectedSync();
            out.put("debug", new JSObject().put("setupError", String.valueOf(t.getMessage())));
            replyOnMain(call, out, null);
        }
    }

    // hasMore is false so a paging loop in JS stops, and schemaVersion 2 plus the empty arrays
    // keep the payload shape the same as a real sync page.
    private JSObject emptyDisconnectedSync() {
        return new JSObject().put("schemaVersion", 2).put("capabilities", healthCapabilitiesJson())
                .put("hasMore", false).put("device", new JSObject()).put("snapshot", new JSObject())
                .put("readings", new JSArray()).put("readingsCount", 0).put("sleepSessions", new JSArray())
                .put("workouts", new JSArray()).put("ecgSessions", new JSArray())
                .put("debug", new JSObject().put("disconnected", true));
    }

    /** 空闲且已连接时分批向手表查询能力，3.2 秒后返回结果；否则直接返回已知能力。 */
    @PluginMethod public void queryHealthCapabilities(PluginCall call) {
        if (this.conn != null) {
            CRPBleDevice device = this.device;
            if (device != null && device.isConnected()) {
                if (activeMeasurement == null && !healthSyncRunning) {
                    CRPBleConnection conn = this.conn;
                    AtomicBoolean done = new AtomicBoolean(false);
                    try {
                        conn.setStressListener(new DeviceEventListener(this));
                        conn.setBreathRateListener(new DeviceEventListener(this));
                    } catch (Throwable ignored) {}
                    try {
                        markHealthCapability("ECG_HISTORY", conn.isNewECGMeasurementVersion());
                    } catch (Throwable ignored) {}
                    main.post(() -> safe(() -> conn.queryDeviceSupportFunction(new DeviceEventListener(this))));
                    markHealthCapability("BLOOD_PRESSURE", false);
                    markHealthCapability("BLOOD_PRESSURE_HISTORY", false);
                    markHealthCapability("TEMPERATURE", false);
                    markHealthCapability("TEMPERATURE_HISTORY", false);
                    markHealthCapability("HRV", false);
                    markHealthCapability("HRV_HISTORY", false);
                    main.postDelayed(() -> probeStressSupport(conn), 650L);
                    main.postDelayed(() -> probeBreathRateState(conn), 2600L);
                    main.postDelayed(() -> finishCapabilityQuery(done, call), 3200L);
                    return;
                }
                replyOnMain(call, new JSObject().put("capabilities", healthCapabilitiesJson()), null);
                return;
            }
        }
        replyOnMain(call, new JSObject().put("capabilities", healthCapabilitiesJson()), null);
    }

    // Skips the probe when the connection was replaced or dropped during the delay, so an old
    // connection is never queried.
    private void probeStressSupport(CRPBleConnection connection) {
        if (connection == conn) {
            CRPBleDevice device = this.device;
            if (device != null && device.isConnected()) {
                safe(() -> connection.querySupportStress());
            }
        }
    }

    // Same guard as probeStressSupport, run 2600 ms after the query starts.
    private void probeBreathRateState(CRPBleConnection connection) {
        if (connection == conn) {
            CRPBleDevice device = this.device;
            if (device != null && device.isConnected()) {
                safe(() -> connection.queryTimingBreathRateState());
            }
        }
    }

    // The check-and-set on done is synchronized on the flag itself, so only the first path that
    // reaches it replies.
    private void finishCapabilityQuery(AtomicBoolean done, PluginCall call) {
        synchronized (done) {
            if (done.get()) {
                return;
            }
            done.set(true);
        }
        replyOnMain(call, new JSObject().put("capabilities", healthCapabilitiesJson()), null);
    }

    // ========== 手表设置 ==========

    @PluginMethod public void syncTime(PluginCall call) {
        // The same time sync that afterConnected sends, exposed for manual use.
        if (!requireConn(call)) return;
        try { conn.syncTime(); replyOnMain(call, null, null); }
        catch (Throwable t) { replyOnMain(call, null, t.getMessage()); }
    }

    /** 连接上手表后发一组用户画像字段。 */
    @PluginMethod public void setUserInfo(PluginCall call) {
        // Defaults are 170 height, 60 weight, 30 age and 0 gender. The values go both into the
        // constructor and into the setters before sending.
        if (!requireConn(call)) return;
        int h = call.getInt("height", 170), w = call.getInt("weight", 60), a = call.getInt("age", 30), g = call.getInt("gender", 0);
        try {
            CRPUserInfo info = new CRPUserInfo(h, w, a, g);
            info.setHeight(h);
            info.setWeight(w);
            info.setAge(a);
            info.setGender(g);
            conn.sendUserInfo(info);
            replyOnMain(call, null, null);
        }
        catch (Throwable t) { replyOnMain(call, null, t.getMessage()); }
    }

    @PluginMethod public void setStepLength(PluginCall call) {
        if (!requireConn(call)) return;
        // The byte cast keeps only the low 8 bits, so 200 is sent as the signed byte -56, which
        // has the same bit pattern. The default step length is 70.
        try { conn.sendStepLength((byte) call.getInt("cm", 70).intValue()); replyOnMain(call, null, null); }
        catch (Throwable t) { replyOnMain(call, null, t.getMessage()); }
    }

    @PluginMethod public void setGoalSteps(PluginCall call) {
        if (!requireConn(call)) return;
        // Sent as an int with no byte cast; the default is 8000.
        try { conn.sendGoalSteps(call.getInt("steps", 8000)); replyOnMain(call, null, null); }
        catch (Throwable t) { replyOnMain(call, null, t.getMessage()); }
    }

    @PluginMethod public void queryGoalSteps(PluginCall call) {
        if (!requireConn(call)) return;
        // The reply comes only from DeviceInfoCallbacks. There is no timeout here, unlike
        // queryBattery, so a silent watch leaves the call pending.
        try { conn.queryGoalStep(new DeviceInfoCallbacks(this, call)); }
        catch (Throwable t) { replyOnMain(call, null, t.getMessage()); }
    }

    @PluginMethod public void setMetricSystem(PluginCall call) {
        if (!requireConn(call)) return;
        // Same byte cast as step length; the default is 0.
        try { conn.sendMetricSystem((byte) call.getInt("metric", 0).intValue()); replyOnMain(call, null, null); }
        catch (Throwable t) { replyOnMain(call, null, t.getMessage()); }
    }

    @PluginMethod public void setTempUnit(PluginCall call) {
        if (!requireConn(call)) return;
        // The value is sent as a byte with a default of 0; the mapping of values to units belongs
        // to the SDK.
        try { conn.sendTempUnit((byte) call.getInt("unit", 0).intValue()); replyOnMain(call, null, null); }
        catch (Throwable t) { replyOnMain(call, null, t.getMessage()); }
    }

    @PluginMethod public void setLanguage(PluginCall call) {
        if (!requireConn(call)) return;
        // Language code cast to byte with a default of 0.
        try { conn.sendDeviceLanguage((byte) call.getInt("lang", 0).intValue()); replyOnMain(call, null, null); }
        catch (Throwable t) { replyOnMain(call, null, t.getMessage()); }
    }

    @PluginMethod public void setMaxHeartRate(PluginCall call) {
        if (!requireConn(call)) return;
        try {
            // The bpm is cast to a byte, so values above 127 go out as negative bytes with the
            // same low 8 bits; the default is 160 and alarm is enabled.
            conn.setMaxHeartRate((byte) call.getInt("bpm", 160).intValue(), call.getBoolean("enable", true));
            replyOnMain(call, null, null);
        }
        catch (Throwable t) { replyOnMain(call, null, t.getMessage()); }
    }

    // ========== 手表与通知 ==========

    @PluginMethod public void findWatch(PluginCall call) {
        if (!requireConn(call)) return;
        // Resolves once the command has been issued, without waiting for the watch to react.
        try { conn.findDevice(); replyOnMain(call, null, null); }
        catch (Throwable t) { replyOnMain(call, null, t.getMessage()); }
    }

    /** 开关久坐提醒。 */
    @PluginMethod public void setSedentaryReminder(PluginCall call) {
        if (!requireConn(call)) return;
        // Only the on/off flag is sent; the default is on.
        try { conn.sendSedentaryReminder(call.getBoolean("enable", true)); replyOnMain(call, null, null); }
        catch (Throwable t) { replyOnMain(call, null, t.getMessage()); }
    }

    @PluginMethod public void setBrightness(PluginCall call) {
        if (!requireConn(call)) return;
        // Sent as an int with a default of 50; no range is enforced here.
        try { conn.sendBrightness(call.getInt("value", 50)); replyOnMain(call, null, null); }
        catch (Throwable t) { replyOnMain(call, null, t.getMessage()); }
    }

    @PluginMethod public void queryBrightness(PluginCall call) {
        if (!requireConn(call)) return;
        // Like the other queries, this has no timeout; DeviceInfoCallbacks answers the call.
        try { conn.queryBrightness(new DeviceInfoCallbacks(this, call)); }
        catch (Throwable t) { replyOnMain(call, null, t.getMessage()); }
    }

    @PluginMethod public void setWatchFace(PluginCall call) {
        if (!requireConn(call)) return;
        // The watch-face index is sent as a byte with a default of 0.
        try { conn.sendDisplayWatchFace((byte) call.getInt("index", 0).intValue()); replyOnMain(call, null, null); }
        catch (Throwable t) { replyOnMain(call, null, t.getMessage()); }
    }

    @PluginMethod public void queryWatchFace(PluginCall call) {
        if (!requireConn(call)) return;
        // The answer arrives through DeviceInfoCallbacks.
        try { conn.queryDisplayWatchFace(new DeviceInfoCallbacks(this, call)); }
        catch (Throwable t) { replyOnMain(call, null, t.getMessage()); }
    }

    @PluginMethod public void pushMessage(PluginCall call) {
        if (!requireConn(call)) return;
        // An empty text and type 0 are sent as they are when JS omits them; the version code is
        // always 0.
        String text = call.getString("text", "");
        int type = call.getInt("type", 0);
        try {
            CRPMessageInfo info = new CRPMessageInfo();
            info.setMessage(text);
            info.setType(type);
            info.setVersionCode(0);
            conn.sendMessage(info);
            replyOnMain(call, null, null);
        }
        catch (Throwable t) { replyOnMain(call, null, t.getMessage()); }
    }

    @PluginMethod public void sendWeather(PluginCall call) {
        if (!requireConn(call)) return;
        try {
            // A missing city becomes an empty string, and temp defaults to 25 while weatherId and
            // pm25 default to 0.
            CRPTodayWeatherInfo info = new CRPTodayWeatherInfo();
            info.setCity(call.getString("city", ""));
            info.setTemp(call.getInt("temp", 25));
            info.setWeatherId(call.getInt("weatherId", 0));
            info.setPm25(call.getInt("pm25", 0));
            conn.sendTodayWeather(info);
            replyOnMain(call, null, null);
        }
        catch (Throwable t) { replyOnMain(call, null, t.getMessage()); }
    }

    @PluginMethod public void setAlarm(PluginCall call) {
        if (!requireConn(call)) return;
        // Defaults are id 0, 08:00, repeatMode 127 and enabled. The values are passed to the SDK
        // unchanged, with no range checks.
        int id = call.getInt("id", 0);
        int hour = call.getInt("hour", 8);
        int minute = call.getInt("minute", 0);
        int repeatMode = call.getInt("repeatMode", 127);
        boolean enable = call.getBoolean("enable", true);
        try { conn.sendAlarm(new CRPAlarmInfo(id, hour, minute, repeatMode, enable)); replyOnMain(call, null, null); }
        catch (Throwable t) { replyOnMain(call, null, t.getMessage()); }
    }

    @PluginMethod public void queryAlarms(PluginCall call) {
        if (!requireConn(call)) return;
        // The alarm list returned by the watch can be turned into JSON with alarmsToJson through
        // its accessor.
        try { conn.queryAllAlarm(new DeviceInfoCallbacks(this, call)); }
        catch (Throwable t) { replyOnMain(call, null, t.getMessage()); }
    }

    @PluginMethod public void setDrinkWaterGoal(PluginCall call) {
        if (!requireConn(call)) return;
        // The daily goal in ml defaults to 2000.
        try { conn.sendDrinkWaterGoals(call.getInt("ml", 2000)); replyOnMain(call, null, null); }
        catch (Throwable t) { replyOnMain(call, null, t.getMessage()); }
    }

    @PluginMethod public void setDrinkWaterReminder(PluginCall call) {
        if (!requireConn(call)) return;
        // The constructor takes count before period, the reverse of the order the values are read
        // here. The setters then assign each field again by name.
        boolean enable = call.getBoolean("enable", true);
        int startHour = call.getInt("startHour", 9);
        int startMinute = call.getInt("startMinute", 0);
        int period = call.getInt("period", 60);
        int count = call.getInt("count", 8);
        try {
            CRPDrinkWaterPeriodInfo info = new CRPDrinkWaterPeriodInfo(enable, startHour, startMinute, count, period);
            info.setEnable(enable);
            info.setStartHour(startHour);
            info.setStartMinute(startMinute);
            info.setCount(count);
            info.setPeriod(period);
            conn.sendDrinkWaterReminder(info);
            replyOnMain(call, null, null);
        }
        catch (Throwable t) { replyOnMain(call, null, t.getMessage()); }
    }

    @PluginMethod public void queryBattery(PluginCall call) {
        if (!requireConn(call)) return;
        AtomicBoolean done = new AtomicBoolean(false);
        // The listener is set before the query so an immediate reply is not lost. If the watch is
        // silent, the call rejects after 6 s.
        conn.setDeviceBatteryListener(new BandMeasureCallbacks(this, done, call));
        try {
            conn.queryDeviceBattery();
        } catch (Throwable t) {
            replyOnMain(call, null, t.getMessage());
            return;
        }
        main.postDelayed(() -> onBatteryTimeout(done, call), 6000L);
    }

    // Only rejects if the battery listener has not already set done.
    private void onBatteryTimeout(AtomicBoolean done, PluginCall call) {
        if (!done.get()) {
            done.set(true);
            replyOnMain(call, null, "查询超时");
        }
    }

    // ========== 定时 / 连续测量开关 ==========

    @PluginMethod public void enableTimingHeartRate(PluginCall call) {
        if (!requireConn(call)) return;
        // The interval defaults to 10 and is passed to the SDK as given.
        try { conn.enableTimingMeasureHeartRate(call.getInt("interval", 10)); replyOnMain(call, null, null); }
        catch (Throwable t) { replyOnMain(call, null, t.getMessage()); }
    }

    @PluginMethod public void disableTimingHeartRate(PluginCall call) {
        if (!requireConn(call)) return;
        // No interval is needed to turn timing measurement off.
        try { conn.disableTimingMeasureHeartRate(); replyOnMain(call, null, null); }
        catch (Throwable t) { replyOnMain(call, null, t.getMessage()); }
    }

    @PluginMethod public void enableTimingSpo2(PluginCall call) {
        if (!requireConn(call)) return;
        // The interval defaults to 30 and is passed through unchanged.
        try { conn.enableTimingMeasureBloodOxygen(call.getInt("interval", 30)); replyOnMain(call, null, null); }
        catch (Throwable t) { replyOnMain(call, null, t.getMessage()); }
    }

    @PluginMethod public void disableTimingSpo2(PluginCall call) {
        if (!requireConn(call)) return;
        try { conn.disableTimingMeasureBloodOxygen(); replyOnMain(call, null, null); }
        catch (Throwable t) { replyOnMain(call, null, t.getMessage()); }
    }

    @PluginMethod public void enableTimingStress(PluginCall call) {
        if (!requireConn(call)) return;
        // Timed stress takes no parameters.
        try { conn.enableTimingStress(); replyOnMain(call, null, null); }
        catch (Throwable t) { replyOnMain(call, null, t.getMessage()); }
    }

    @PluginMethod public void disableTimingStress(PluginCall call) {
        if (!requireConn(call)) return;
        try { conn.disableTimingStress(); replyOnMain(call, null, null); }
        catch (Throwable t) { replyOnMain(call, null, t.getMessage()); }
    }

    @PluginMethod public void enableTimingTemp(PluginCall call) {
        if (!requireConn(call)) return;
        // Timed temperature is toggled even though measureTemp itself always rejects.
        try { conn.enableTimingMeasureTemp(); replyOnMain(call, null, null); }
        catch (Throwable t) { replyOnMain(call, null, t.getMessage()); }
    }

    @PluginMethod public void disableTimingTemp(PluginCall call) {
        if (!requireConn(call)) return;
        try { conn.disableTimingMeasureTemp(); replyOnMain(call, null, null); }
        catch (Throwable t) { replyOnMain(call, null, t.getMessage()); }
    }

    @PluginMethod public void enableContinuousBp(PluginCall call) {
        if (!requireConn(call)) return;
        // The continuous blood-pressure switch is sent even though manual blood pressure is
        // reported unsupported.
        try { conn.enableContinueBloodPressure(); replyOnMain(call, null, null); }
        catch (Throwable t) { replyOnMain(call, null, t.getMessage()); }
    }

    @PluginMethod public void disableContinuousBp(PluginCall call) {
        if (!requireConn(call)) return;
        try { conn.disableContinueBloodPressure(); replyOnMain(call, null, null); }
        catch (Throwable t) { replyOnMain(call, null, t.getMessage()); }
    }

    @PluginMethod public void enableContinuousSpo2(PluginCall call) {
        if (!requireConn(call)) return;
        // Toggles continuous SpO2 without touching the manual measurement slot.
        try { conn.enableContinueBloodOxygen(); replyOnMain(call, null, null); }
        catch (Throwable t) { replyOnMain(call, null, t.getMessage()); }
    }

    @PluginMethod public void disableContinuousSpo2(PluginCall call) {
        if (!requireConn(call)) return;
        try { conn.disableContinueBloodOxygen(); replyOnMain(call, null, null); }
        catch (Throwable t) { replyOnMain(call, null, t.getMessage()); }
    }

    // ========== 固件升级 ==========

    @PluginMethod public void queryFirmwareVersion(PluginCall call) {
        if (!requireConn(call)) return;
        // The version reply arrives through DeviceInfoCallbacks.
        try { conn.queryFrimwareVersion(new DeviceInfoCallbacks(this, call)); }
        catch (Throwable t) { replyOnMain(call, null, t.getMessage()); }
    }

    @PluginMethod public void checkFirmware(PluginCall call) {
        if (!requireConn(call)) return;
        // The URL defaults to an empty string and type to 0; both go to the SDK unchanged, and the
        // result is delivered through DeviceInfoCallbacks.
        String url = call.getString("url", "");
        int type = call.getInt("type", 0);
        try { conn.checkFirmwareVersion(new DeviceInfoCallbacks(this, call), url, type); }
        catch (Throwable t) { replyOnMain(call, null, t.getMessage()); }
    }

    @PluginMethod public void startOta(PluginCall call) {
        if (!requireConn(call)) return;
        // Progress and the final result go through BandMeasureCallbacks. There is no timeout, so
        // this method replies only if starting the upgrade throws.
        boolean auto = call.getBoolean("auto", true);
        AtomicBoolean done = new AtomicBoolean(false);
        try { conn.startFirmwareUpgrade(auto, new BandMeasureCallbacks(this, done, call)); }
        catch (Throwable t) { replyOnMain(call, null, t.getMessage()); }
    }

    @PluginMethod public void abortOta(PluginCall call) {
        if (!requireConn(call)) return;
        // Resolves once the abort command is issued; how the running upgrade call ends is left to
        // its callbacks.
        try { conn.abortFirmwareUpgrade(); replyOnMain(call, null, null); }
        catch (Throwable t) { replyOnMain(call, null, t.getMessage()); }
    }
}
