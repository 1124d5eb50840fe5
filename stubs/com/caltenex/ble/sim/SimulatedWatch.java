/*
 * Stand-in for the watch itself: the simulated device the SDK replacement (CRPBleClient, CRPBleConnection) talks
 * to. apply(state) merges a JSON object into the watch's state (each key present replaces that part); reset()
 * restores the defaults. Settings the app sends are written into the same state, so queries answer what was set.
 * A key holding JSON null keeps the watch silent on that query; a missing key gives an empty answer.
 *
 * Keys (d = days ago "0".."6"; times are numbers (epoch s or ms) or "[d ]HH:MM[:SS]" local time, which in an int
 * field means minutes of the day; bean objects use the bean's field names):
 *  devices: [{mac, name, rssi, scanRecord (hex) | vendor {platform, chipId, bond, firmwareType}, unreachable
 *            (advertises but takes no connection), connectTimeouts (its first N connects never complete)}] - the
 *            watches in range; a connected watch that leaves them (or turns unreachable) drops the link
 *  findPhone: true|false - the connected watch starts/stops ringing the phone
 *  battery, firmware, functions [ints], newEcg, stressSupport, timingStress, timingBreathRate,
 *  goalSteps, brightness, brightnessMax, watchFace, alarms [{id, hour, minute, repeatMode, enable}] (also written
 *  by the app, like userInfo, stepLength, metricSystem, tempUnit, language, maxHeartRate, sedentaryReminder,
 *  weather, messages, drinkWaterGoal, drinkWaterReminder, timingHeartRate, timingSpo2, timingTemp, continuousBp,
 *  continuousSpo2, timeSyncedAt, findWatchCount, movement, upgrading: the firmware version being received)
 *  heartRate | spo2 | stress | breathRate: {realtime: [..], result: n, delayMs} - what a manual measurement yields
 *  ecg: {samples: [..], chunk, end: complete|fail|cancel|none, delayMs}; lastEcg: {samples, date}
 *  workout: {start: true|false, ticks: [..]}; trainingRealtime, performanceInsights: bean
 *  steps {d: CRPStepInfo}, stepsCategory | caloriesCategory | distanceCategory {d: {timeInterval, <x>List}},
 *  sleep {d: CRPSleepInfo with details}, napSleep {d: [CRPNapSleepInfo]}, heartRateAllDay: CRPHeartRateInfo,
 *  heartRateTiming {d: CRPHeartRateInfo}, heartRateHistory [{date, hr}], movementHeartRate [..],
 *  spo2Timing {"0"|"1": CRPBloodOxygenInfo}, spo2Last24h, spo2History [{date, bo}], stressHistory [{date, stress}],
 *  stressTiming {"0"|"1": [48 values]}, breathRateHistory [{date, breathRate}], breathRateTiming {d: [48 values]},
 *  trainings [CRPTrainingInfo with advancedInfo], gpsTracks [{time, locationList: [{latitude, longitude}]}]
 *  dfu: {bootMode, waitEndMode, replyFrequency, loseLinkAtPacket, failType, failCode, skipImageIds, silent} - how the
 *       watch answers a firmware upgrade over GATT (DfuGattPeer)
 */
package com.caltenex.ble.sim;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.caltenex.ble.conn.CRPBleConnection;
import com.caltenex.ble.conn.listener.CRPBleFirmwareUpgradeListener;
import com.caltenex.ble.scan.CRPScanRecordParser;
import com.caltenex.ble.scan.bean.CRPScanRecordInfo;
import com.caltenex.ble.sifli.dfu.DFUImagePath;
import com.caltenex.dfu.DfuUpgrader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SimulatedWatch {
    public static Context context;
    private static final String DEFAULTS = "{devices: [], battery: 80, firmware: '1.0.0', functions: [], newEcg: true,"
            + " stressSupport: true, timingStress: false, timingBreathRate: false, goalSteps: 8000, brightness: 3,"
            + " brightnessMax: 5, watchFace: 0, alarms: [], workout: {start: true}, movement: null, lastEcg: null,"
            + " trainingRealtime: null, performanceInsights: null}";
    private static JSONObject state;
    private static final Map<String, Integer> attempts = new HashMap<>();
    private static HandlerThread thread;
    private static Handler handler;
    private static CRPBleConnection link;
    private static String linkMac;

    static {
        reset();
    }

    private SimulatedWatch() {}

    /** Merges state into the watch; a connected watch that left range drops the link. */
    public static void apply(JSONObject s) {
        CRPBleConnection drop = null, ring = null;
        synchronized (SimulatedWatch.class) {
            for (Iterator<String> it = s.keys(); it.hasNext(); ) {
                String key = it.next();
                put(key, s.opt(key));
            }
            if (s.has("devices")) attempts.clear();
            if (link != null && !inRange(linkMac)) drop = link;
            else if (s.has("findPhone")) ring = link;
        }
        if (drop != null) drop.close();
        if (ring != null) ring.findPhone(s.optBoolean("findPhone"));
    }

    public static void reset() {
        CRPBleConnection old;
        synchronized (SimulatedWatch.class) {
            old = link;
            attempts.clear();
            try {
                state = new JSONObject(DEFAULTS);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        if (old != null) old.close();
    }

    /** The SDK thread every answer is delivered on. */
    public static synchronized Handler handler() {
        if (thread == null || !thread.isAlive()) {
            thread = new HandlerThread("crp-sdk");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }

    // ---------- state ----------

    /** What the watch holds under key (and day when >= 0); JSONObject.NULL when silenced, null when absent. */
    public static synchronized Object get(String key, int day) {
        Object v = state.opt(key);
        if (day >= 0 && v instanceof JSONObject) v = ((JSONObject) v).opt(String.valueOf(day));
        return v;
    }

    public static synchronized void put(String key, Object value) {
        try {
            state.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static synchronized void add(String key, Object value) {
        JSONArray old = state.optJSONArray(key), list = new JSONArray();
        for (int i = 0; old != null && i < old.length(); i++) list.put(old.opt(i));
        put(key, list.put(value));
    }

    public static int number(String key) {
        Object v = get(key, -1);
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    /** A JSON object of the given key/value pairs. */
    public static JSONObject obj(Object... pairs) {
        return with(null, pairs);
    }

    /** A copy of v (a JSON object, or none) with the given key/value pairs set. */
    public static JSONObject with(Object v, Object... pairs) {
        try {
            JSONObject copy = new JSONObject();
            if (v instanceof JSONObject) {
                for (Iterator<String> it = ((JSONObject) v).keys(); it.hasNext(); ) {
                    String key = it.next();
                    copy.put(key, ((JSONObject) v).opt(key));
                }
            }
            for (int i = 0; i < pairs.length; i += 2) copy.put((String) pairs[i], pairs[i + 1]);
            return copy;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static int[] ints(JSONArray a) {
        int[] values = new int[a == null ? 0 : a.length()];
        for (int i = 0; i < values.length; i++) values[i] = a.optInt(i);
        return values;
    }

    // ---------- beans from and to state ----------

    /** Builds bean class c from v (a JSON object; none gives an empty bean); day places "HH:MM" times. */
    @SuppressWarnings("unchecked")
    public static <T> T bean(Class<T> c, Object v, int day) {
        return (T) conv(c, v == null ? new JSONObject() : v, day);
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> list(Class<T> c, Object v, int day) {
        List<T> list = new ArrayList<>();
        JSONArray a = v instanceof JSONArray ? (JSONArray) v : new JSONArray();
        for (int i = 0; i < a.length(); i++) list.add((T) conv(c, a.opt(i), day));
        return list;
    }

    private static Object conv(Type t, Object v, int day) {
        if (t instanceof ParameterizedType) {
            Type element = ((ParameterizedType) t).getActualTypeArguments()[0];
            return list((Class<?>) element, v, day);
        }
        Class<?> c = (Class<?>) t;
        try {
            if (v instanceof String && c != String.class && !c.isEnum()) {
                String[] hm = ((String) v).replaceAll(".* ", "").split(":");
                if (c == int.class || c == Integer.class) return Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
                v = at((String) v, day);
            }
            if (c == Date.class) {
                long n = ((Number) v).longValue();
                return new Date(n < 1_000_000_000_000L ? n * 1000 : n);
            }
            if (c == long.class || c == Long.class) {
                long n = ((Number) v).longValue();
                return n >= 1_000_000_000_000L ? n / 1000 : n;
            }
            if (c == int.class || c == Integer.class) return ((Number) v).intValue();
            if (c == float.class || c == Float.class) return ((Number) v).floatValue();
            if (c == double.class || c == Double.class) return ((Number) v).doubleValue();
            if (c == byte.class || c == Byte.class) return ((Number) v).byteValue();
            if (c == String.class) return String.valueOf(v);
            if (c == boolean.class || c == Boolean.class) return v;
            if (c.isEnum()) return enumValue(c, (String) v);
            // A bean: its shortest constructor with default arguments, then every field the JSON gives.
            Constructor<?> constructor = c.getDeclaredConstructors()[0];
            for (Constructor<?> other : c.getDeclaredConstructors())
                if (other.getParameterCount() < constructor.getParameterCount()) constructor = other;
            Object[] args = new Object[constructor.getParameterCount()];
            for (int i = 0; i < args.length; i++) {
                Class<?> p = constructor.getParameterTypes()[i];
                args[i] = p.isPrimitive() ? Array.get(Array.newInstance(p, 1), 0) : null;
            }
            constructor.setAccessible(true);
            Object bean = constructor.newInstance(args);
            JSONObject j = (JSONObject) v;
            for (Field f : c.getDeclaredFields()) {
                Object value = j.opt(f.getName());
                if (Modifier.isStatic(f.getModifiers()) || value == null || value == JSONObject.NULL) continue;
                f.setAccessible(true);
                f.set(bean, conv(f.getGenericType(), value, day));
            }
            return bean;
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IllegalArgumentException("watch state does not fit " + c.getSimpleName() + ": " + v, e);
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object enumValue(Class c, String name) {
        return Enum.valueOf(c, name);
    }

    /** Epoch ms of "[d ]HH:MM[:SS]" local time, d (else day) days ago. */
    private static long at(String time, int day) {
        String[] parts = time.trim().split(" ");
        String[] hm = parts[parts.length - 1].split(":");
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -(parts.length > 1 ? Integer.parseInt(parts[0]) : day));
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
        c.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
        c.set(Calendar.SECOND, hm.length > 2 ? Integer.parseInt(hm[2]) : 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** A bean's fields as JSON, as the watch stores what was sent. */
    public static JSONObject json(Object bean) {
        JSONObject j = new JSONObject();
        try {
            for (Field f : bean.getClass().getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                f.setAccessible(true);
                j.put(f.getName(), f.get(bean));
            }
        } catch (ReflectiveOperationException | JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return j;
    }

    // ---------- radio ----------

    /** The watches in range. */
    public static JSONArray watches() {
        Object v = get("devices", -1);
        return v instanceof JSONArray ? (JSONArray) v : new JSONArray();
    }

    private static JSONObject watch(String mac) {
        JSONArray all = watches();
        for (int i = 0; i < all.length(); i++) {
            JSONObject w = all.optJSONObject(i);
            if (w != null && mac.equalsIgnoreCase(w.optString("mac"))) return w;
        }
        return null;
    }

    private static boolean inRange(String mac) {
        JSONObject w = watch(mac);
        return w != null && !w.optBoolean("unreachable");
    }

    /** The advertisement: scanRecord (hex) as given, else flags, the name and the vendor block CRPScanRecordParser reads. */
    public static byte[] scanRecord(JSONObject w) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String hex = w.optString("scanRecord");
        for (int i = 0; i + 1 < hex.length(); i += 2) out.write(Integer.parseInt(hex.substring(i, i + 2), 16));
        if (!hex.isEmpty()) return out.toByteArray();
        out.write(new byte[] { 2, 1, 6 }, 0, 3);
        byte[] name = w.optString("name").getBytes(StandardCharsets.UTF_8);
        if (name.length > 0) {
            out.write(name.length + 1);
            out.write(ScanRecord.DATA_TYPE_LOCAL_NAME_COMPLETE);
            out.write(name, 0, name.length);
        }
        JSONObject vendor = w.optJSONObject("vendor");
        if (vendor != null) {
            byte[] type = vendor.optString("firmwareType").getBytes(StandardCharsets.US_ASCII);
            int chip = vendor.optInt("chipId");
            out.write(type.length + 7);
            out.write(ScanRecord.DATA_TYPE_MANUFACTURER_SPECIFIC_DATA);
            out.write(CRPScanRecordParser.COMPANY_ID & 0xFF);
            out.write(CRPScanRecordParser.COMPANY_ID >> 8);
            out.write(CRPScanRecordInfo.McuPlatform.valueOf(vendor.optString("platform", "PLATFORM_NONE")).ordinal());
            out.write(chip & 0xFF);
            out.write(chip >> 8 & 0xFF);
            out.write(vendor.optBoolean("bond") ? 1 : 0);
            out.write(type, 0, type.length);
        }
        return out.toByteArray();
    }

    /** The phone's Bluetooth, as Android's adapter reports it. */
    public static boolean bluetoothOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /** One connect attempt: the watch answers when Bluetooth is on, it is in range and its timeouts are used up. */
    public static synchronized boolean accepts(String mac) {
        JSONObject w = watch(mac);
        if (!bluetoothOn() || w == null || w.optBoolean("unreachable")) return false;
        return attempts.merge(mac.toUpperCase(), 1, Integer::sum) > w.optInt("connectTimeouts");
    }

    public static synchronized void linked(CRPBleConnection connection, String mac) {
        link = connection;
        linkMac = mac;
    }

    public static synchronized void unlinked(CRPBleConnection connection) {
        if (link == connection) link = null;
    }

    /** The watch switches off: it leaves range, so the link drops. */
    public static void powerOff(String mac) {
        CRPBleConnection drop;
        synchronized (SimulatedWatch.class) {
            JSONArray all = watches(), kept = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                if (!mac.equalsIgnoreCase(all.optJSONObject(i).optString("mac"))) kept.put(all.opt(i));
            }
            put("devices", kept);
            drop = link;
        }
        if (drop != null) drop.close();
    }

    // ---------- firmware ----------

    /** The firmware source JSON {version, notes, images?, mode?} the url names, with "source" set to the url; null if unreadable. */
    public static JSONObject firmwareSource(String url) {
        try (InputStream in = local(new URL(url)).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).put("source", url);
        } catch (Exception e) {
            return null;
        }
    }

    /** Only a file or a server on this machine stands in for the firmware source. */
    private static URL local(URL url) throws java.io.IOException {
        if (url.getProtocol().equals("file") || url.getHost().equals("127.0.0.1") || url.getHost().equals("localhost")) return url;
        throw new java.io.IOException("not a local firmware source: " + url);
    }

    /** Whether version a is later than b, comparing their numbers in order. */
    public static boolean newer(String a, String b) {
        Matcher x = Pattern.compile("\\d+").matcher(a), y = Pattern.compile("\\d+").matcher(b);
        while (x.find()) {
            if (!y.find()) return true;
            int c = Long.compare(Long.parseLong(x.group()), Long.parseLong(y.group()));
            if (c != 0) return c > 0;
        }
        return false;
    }

    /** The watch has installed the firmware it was receiving (the GATT side of the upgrade calls this). */
    public static synchronized void installed() {
        put("firmware", get("upgrading", -1));
        put("upgrading", JSONObject.NULL);
    }

    /**
     * Fetches the images of the firmware found (images: [{path (relative to the source), imageId}]) and starts
     * DfuUpgrader on them; the listener hears every step and any error.
     */
    public static DfuUpgrader upgrade(String mac, JSONObject firmware, boolean auto, CRPBleFirmwareUpgradeListener listener) {
        if (firmware == null) {
            listener.onError(1, "no new firmware found; check first");
            return null;
        }
        listener.onFirmwareDownloadStarting();
        ArrayList<DFUImagePath> paths = new ArrayList<>();
        try {
            JSONArray images = firmware.optJSONArray("images");
            for (int i = 0; images != null && i < images.length(); i++) {
                JSONObject image = images.getJSONObject(i);
                URL url = new URL(new URL(firmware.getString("source")), image.getString("path"));
                File file = new File(url.getPath());
                if (!"file".equals(url.getProtocol())) {
                    file = new File(context.getCacheDir(), file.getName());
                    try (InputStream in = url.openStream()) {
                        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
                paths.add(new DFUImagePath(file.getPath(), image.optInt("imageId")));
            }
        } catch (Exception e) {
            listener.onError(2, "firmware download failed: " + e.getMessage());
            return null;
        }
        listener.onFirmwareDownloadComplete();
        listener.onUpgradeProgressStarting(auto);
        put("upgrading", firmware.optString("version"));
        if (DfuGattPeer.attach != null) DfuGattPeer.attach.accept(mac);
        DfuUpgrader upgrader = new DfuUpgrader(context);
        if (upgrader.startUpgrade(mac, paths, firmware.optInt("mode", DfuUpgrader.MODE_V2), listener)) return upgrader;
        listener.onError(3, "upgrade could not start");
        return null;
    }
}
