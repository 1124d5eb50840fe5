// Stand-in for the watch SDK's connection: commands go to the simulated watch (sim.SimulatedWatch), whose
// answers reach the listener or callback the caller registered, on the SDK thread "crp-sdk".
package com.caltenex.ble.conn;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.caltenex.ble.conn.bean.*;
import com.caltenex.ble.conn.callback.*;
import com.caltenex.ble.conn.listener.*;
import com.caltenex.ble.conn.type.*;
import com.caltenex.ble.sim.SimulatedWatch;
import com.caltenex.dfu.DfuUpgrader;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

public class CRPBleConnection {
    private final String mac;
    private volatile int state = CRPBleConnectionStateListener.STATE_DISCONNECTED;
    private int notified = -1;
    private Object notifiedTo;
    private final Object hrToken = new Object(), spo2Token = new Object(), stressToken = new Object(),
            breathToken = new Object(), ecgToken = new Object();
    private volatile CRPBleConnectionStateListener stateListener;
    private volatile CRPStepChangeListener stepListener;
    private volatile CRPStepsCategoryChangeListener stepsCategoryListener;
    private volatile CRPCaloriesCategoryChangeListener caloriesCategoryListener;
    private volatile CRPDistanceCategoryChangeListener distanceCategoryListener;
    private volatile CRPHeartRateChangeListener heartRateListener;
    private volatile CRPBloodOxygenChangeListener bloodOxygenListener;
    private volatile CRPStressListener stressListener;
    private volatile CRPBreathRateChangeListener breathRateListener;
    private volatile CRPSleepChangeListener sleepListener;
    private volatile CRPTrainingChangeListener trainingListener;
    private volatile CRPGpsChangeListener gpsListener;
    private volatile CRPBleECGChangeListener ecgListener;
    private volatile CRPDeviceBatteryListener batteryListener;
    private volatile CRPFindPhoneListener findPhoneListener;
    private volatile CRPMovementStateListener movementListener;
    private volatile JSONObject newFirmware;
    private volatile DfuUpgrader upgrader;
    private volatile CRPBleFirmwareUpgradeListener upgradeListener;

    CRPBleConnection(String mac) {
        this.mac = mac;
    }

    // ---------- link ----------

    void open() {
        state = CRPBleConnectionStateListener.STATE_CONNECTING;
        SimulatedWatch.handler().post(() -> {
            if (state == CRPBleConnectionStateListener.STATE_CONNECTING && SimulatedWatch.accepts(mac)) {
                state = CRPBleConnectionStateListener.STATE_CONNECTED;
                SimulatedWatch.linked(this, mac);
                notifyState();
            }
        });
    }

    /** Drops the link (phone side, or the watch side as a simulation hook); pending answers are discarded. */
    public void close() {
        if (state == CRPBleConnectionStateListener.STATE_DISCONNECTED) return;
        state = CRPBleConnectionStateListener.STATE_DISCONNECTED;
        for (Object token : new Object[] { this, hrToken, spo2Token, stressToken, breathToken, ecgToken })
            SimulatedWatch.handler().removeCallbacksAndMessages(token);
        SimulatedWatch.unlinked(this);
        SimulatedWatch.handler().post(this::notifyState);
    }

    /** Switching the phone's Bluetooth off drops the link. */
    boolean isConnected() {
        if (state == CRPBleConnectionStateListener.STATE_CONNECTED && !SimulatedWatch.bluetoothOn()) close();
        return state == CRPBleConnectionStateListener.STATE_CONNECTED;
    }

    private void notifyState() {
        CRPBleConnectionStateListener l = stateListener;
        int s = state;
        if (l != null && (s != notified || l != notifiedTo) && s != CRPBleConnectionStateListener.STATE_CONNECTING) {
            notified = s;
            notifiedTo = l;
            l.onConnectionStateChange(s);
        }
    }

    public void setConnectionStateListener(CRPBleConnectionStateListener listener) {
        stateListener = listener;
        SimulatedWatch.handler().post(this::notifyState);
    }

    /** Asks the phone to bond with the watch; the result follows Android's bond state. */
    public void createBond(byte[] key, CRPBondCallback callback) {
        post(0, () -> {
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
            boolean bonded = device.getBondState() == BluetoothDevice.BOND_BONDED || device.createBond();
            callback.onBondStateChange(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        });
    }

    /** Runs r on the SDK thread after delayMs while the link is up. */
    private void post(long delayMs, Runnable r) {
        post(this, delayMs, r);
    }

    private void post(Object token, long delayMs, Runnable r) {
        SimulatedWatch.handler().postDelayed(() -> {
            if (isConnected()) r.run();
        }, token, delayMs);
    }

    /** Answers from what the watch holds under key (day >= 0: that day's entry); an explicit null keeps it silent. */
    private void answer(String key, int day, Consumer<Object> to) {
        post(0, () -> {
            Object v = SimulatedWatch.get(key, day);
            if (v != JSONObject.NULL) to.accept(v);
        });
    }

    private static <L> void to(L listener, Consumer<L> call) {
        if (listener != null) call.accept(listener);
    }

    private void write(String key, Object value) {
        post(0, () -> SimulatedWatch.put(key, value));
    }

    // ---------- listeners ----------

    public void setStepChangeListener(CRPStepChangeListener l) { stepListener = l; }

    public void setStepsCategoryListener(CRPStepsCategoryChangeListener l) { stepsCategoryListener = l; }

    public void setCaloriesCategoryListener(CRPCaloriesCategoryChangeListener l) { caloriesCategoryListener = l; }

    public void setDistanceCategoryListener(CRPDistanceCategoryChangeListener l) { distanceCategoryListener = l; }

    public void setHeartRateChangeListener(CRPHeartRateChangeListener l) { heartRateListener = l; }

    public void setBloodOxygenChangeListener(CRPBloodOxygenChangeListener l) { bloodOxygenListener = l; }

    public void setStressListener(CRPStressListener l) { stressListener = l; }

    public void setBreathRateListener(CRPBreathRateChangeListener l) { breathRateListener = l; }

    public void setSleepChangeListener(CRPSleepChangeListener l) { sleepListener = l; }

    public void setTrainingListener(CRPTrainingChangeListener l) { trainingListener = l; }

    public void setGpsChangeListener(CRPGpsChangeListener l) { gpsListener = l; }

    public void setECGChangeListener(CRPBleECGChangeListener l, CRPEcgMeasureType type) { ecgListener = l; }

    public void setDeviceBatteryListener(CRPDeviceBatteryListener l) { batteryListener = l; }

    public void setFindPhoneListener(CRPFindPhoneListener l) { findPhoneListener = l; }

    public void setMovementStateListener(CRPMovementStateListener l) { movementListener = l; }

    /** Simulation hook: the watch starts or stops ringing the phone. */
    public void findPhone(boolean start) {
        post(0, () -> to(findPhoneListener, l -> {
            if (start) l.onFindPhone();
            else l.onFindPhoneComplete();
        }));
    }

    // ---------- settings ----------

    public void syncTime() { write("timeSyncedAt", System.currentTimeMillis()); }

    public void sendUserInfo(CRPUserInfo info) {
        write("userInfo", SimulatedWatch.json(info));
    }

    public void sendStepLength(byte cm) { write("stepLength", cm & 0xFF); }

    public void sendGoalSteps(int steps) { write("goalSteps", steps); }

    public void queryGoalStep(CRPDeviceGoalStepCallback cb) { answer("goalSteps", -1, v -> cb.onGoalStep(((Number) v).intValue())); }

    public void sendMetricSystem(byte metric) { write("metricSystem", (int) metric); }

    public void sendTempUnit(byte unit) { write("tempUnit", (int) unit); }

    public void sendDeviceLanguage(byte lang) { write("language", (int) lang); }

    public void setMaxHeartRate(byte bpm, boolean enable) {
        write("maxHeartRate", SimulatedWatch.obj("bpm", bpm & 0xFF, "enable", enable));
    }

    public void sendSedentaryReminder(boolean enable) { write("sedentaryReminder", enable); }

    public void sendBrightness(int level) {
        post(0, () -> SimulatedWatch.put("brightness", Math.max(0, Math.min(level, SimulatedWatch.number("brightnessMax")))));
    }

    public void queryBrightness(CRPDeviceBrightnessCallback cb) {
        answer("brightness", -1, v -> cb.onBrightness(((Number) v).intValue(), SimulatedWatch.number("brightnessMax")));
    }

    public void sendDisplayWatchFace(byte index) { write("watchFace", index & 0xFF); }

    public void queryDisplayWatchFace(CRPDeviceDisplayWatchFaceCallback cb) {
        answer("watchFace", -1, v -> cb.onDisplayWatchFace(((Number) v).intValue()));
    }

    public void sendMessage(CRPMessageInfo info) {
        post(0, () -> SimulatedWatch.add("messages", SimulatedWatch.json(info)));
    }

    public void sendTodayWeather(CRPTodayWeatherInfo info) { write("weather", SimulatedWatch.json(info)); }

    /** Stores the alarm under its id, replacing an alarm with the same id. */
    public void sendAlarm(CRPAlarmInfo info) {
        post(0, () -> {
            JSONArray kept = new JSONArray();
            for (CRPAlarmInfo a : SimulatedWatch.list(CRPAlarmInfo.class, SimulatedWatch.get("alarms", -1), 0))
                if (a.getId() != info.getId()) kept.put(SimulatedWatch.json(a));
            SimulatedWatch.put("alarms", kept.put(SimulatedWatch.json(info)));
        });
    }

    public void queryAllAlarm(CRPAlarmCallback cb) {
        answer("alarms", -1, v -> cb.onAlarmList(SimulatedWatch.list(CRPAlarmInfo.class, v, 0)));
    }

    public void sendDrinkWaterGoals(int ml) { write("drinkWaterGoal", ml); }

    public void sendDrinkWaterReminder(CRPDrinkWaterPeriodInfo info) { write("drinkWaterReminder", SimulatedWatch.json(info)); }

    /** The watch vibrates; it counts how often it was asked. */
    public void findDevice() {
        post(0, () -> SimulatedWatch.put("findWatchCount", SimulatedWatch.number("findWatchCount") + 1));
    }

    /** The watch powers off: it leaves range and the link drops. */
    public void shutDown() {
        post(0, () -> SimulatedWatch.powerOff(mac));
    }

    public void enableTimingMeasureHeartRate(int interval) { write("timingHeartRate", interval); }

    public void disableTimingMeasureHeartRate() { write("timingHeartRate", 0); }

    public void enableTimingMeasureBloodOxygen(int interval) { write("timingSpo2", interval); }

    public void disableTimingMeasureBloodOxygen() { write("timingSpo2", 0); }

    public void enableTimingStress() { write("timingStress", true); }

    public void disableTimingStress() { write("timingStress", false); }

    public void enableTimingMeasureTemp() { write("timingTemp", true); }

    public void disableTimingMeasureTemp() { write("timingTemp", false); }

    public void enableContinueBloodPressure() { write("continuousBp", true); }

    public void disableContinueBloodPressure() { write("continuousBp", false); }

    public void enableContinueBloodOxygen() { continuousSpo2(true); }

    public void disableContinueBloodOxygen() { continuousSpo2(false); }

    private void continuousSpo2(boolean on) {
        write("continuousSpo2", on);
        post(0, () -> to(bloodOxygenListener, l -> l.onContinueState(on)));
    }

    // ---------- device info ----------

    public void queryDeviceBattery() {
        answer("battery", -1, v -> to(batteryListener, l -> l.onDeviceBattery(((Number) v).intValue())));
    }

    public void queryFrimwareVersion(CRPDeviceFirmwareVersionCallback cb) {
        answer("firmware", -1, v -> cb.onDeviceFirmwareVersion(String.valueOf(v)));
    }

    public void queryDeviceSupportFunction(CRPDeviceFunctionCallback cb) {
        answer("functions", -1, v -> cb.onFunctionChenge(SimulatedWatch.bean(CRPFunctionInfo.class, SimulatedWatch.obj("functionList", v), 0)));
    }

    public boolean isNewECGMeasurementVersion() {
        return Boolean.TRUE.equals(SimulatedWatch.get("newEcg", -1));
    }

    // ---------- manual measurements ----------

    /** Yields what the watch is set to measure under key: {"realtime": [..], "result": n, "delayMs": d}; else nothing. */
    private void measure(String key, Object token, IntConsumer realtime, IntConsumer result) {
        post(token, 0, () -> {
            Object v = SimulatedWatch.get(key, -1);
            if (!(v instanceof JSONObject)) return;
            JSONObject m = (JSONObject) v;
            JSONArray values = m.optJSONArray("realtime");
            for (int i = 0; values != null && i < values.length(); i++) realtime.accept(values.optInt(i));
            if (m.has("result")) post(token, m.optLong("delayMs"), () -> result.accept(m.optInt("result")));
        });
    }

    private static void stop(Object token) {
        SimulatedWatch.handler().removeCallbacksAndMessages(token);
    }

    public void startMeasureOnceHeartRate() {
        measure("heartRate", hrToken, v -> to(heartRateListener, l -> l.onMeasuring(v)),
                v -> to(heartRateListener, l -> l.onOnceMeasureComplete(v)));
    }

    public void stopMeasureOnceHeartRate() { stop(hrToken); }

    public void startMeasureBloodOxygen() {
        IntConsumer c = v -> to(bloodOxygenListener, l -> l.onBloodOxygen(v));
        measure("spo2", spo2Token, c, c);
    }

    public void stopMeasureBloodOxygen() { stop(spo2Token); }

    public void startMeasureStress() {
        IntConsumer c = v -> to(stressListener, l -> l.onStressChange(v));
        measure("stress", stressToken, c, c);
    }

    public void stopMeasureStress() { stop(stressToken); }

    public void startMeatureBreathRate() {
        IntConsumer c = v -> to(breathRateListener, l -> l.onBreathRate(v));
        measure("breathRate", breathToken, c, c);
    }

    public void stopMeatureBreathRate() { stop(breathToken); }

    /** The watch measures none of these; there is nothing to stop. */
    public void stopMeasureBloodPressure() {}

    public void stopMeasureTemp() {}

    public void stopMeasureHrv() {}

    public void stopMeasureNewHrv() {}

    /**
     * ECG as the watch is set under "ecg": {"samples": [..], "chunk": n, "end": "complete"|"fail"|"cancel"|"none",
     * "delayMs": d}. A completed measurement becomes the watch's last ECG.
     */
    public void startECGMeasure() {
        post(ecgToken, 0, () -> {
            Object v = SimulatedWatch.get("ecg", -1);
            if (!(v instanceof JSONObject)) return;
            JSONObject m = (JSONObject) v;
            int[] samples = SimulatedWatch.ints(m.optJSONArray("samples"));
            sendEcg(samples, m.optInt("chunk", 100));
            post(ecgToken, m.optLong("delayMs"), () -> {
                String end = m.optString("end", "complete");
                if ("complete".equals(end)) {
                    SimulatedWatch.put("lastEcg", SimulatedWatch.obj("samples", new JSONArray(Arrays.asList(box(samples))),
                            "date", System.currentTimeMillis()));
                    to(ecgListener, CRPBleECGChangeListener::onMeasureComplete);
                } else if ("fail".equals(end)) {
                    to(ecgListener, CRPBleECGChangeListener::onFail);
                } else if ("cancel".equals(end)) {
                    to(ecgListener, CRPBleECGChangeListener::onCancel);
                }
            });
        });
    }

    private static Integer[] box(int[] values) {
        Integer[] boxed = new Integer[values.length];
        for (int i = 0; i < values.length; i++) boxed[i] = values[i];
        return boxed;
    }

    private void sendEcg(int[] samples, int chunk) {
        for (int i = 0; i < samples.length; i += Math.max(1, chunk)) {
            int[] part = Arrays.copyOfRange(samples, i, Math.min(samples.length, i + Math.max(1, chunk)));
            to(ecgListener, l -> l.onECGChange(part));
        }
    }

    public void stopECGMeasure() { stop(ecgToken); }

    /** The watch's last ECG ("lastEcg": {"samples": [..], "date": t}); nothing when it holds none. */
    public void queryLastMeasureECGData() {
        answer("lastEcg", -1, v -> {
            JSONObject m = (JSONObject) v;
            sendEcg(SimulatedWatch.ints(m.optJSONArray("samples")), m.optInt("chunk", 100));
            Date date = m.has("date") ? SimulatedWatch.bean(Date.class, m.opt("date"), 0) : null;
            to(ecgListener, l -> l.onTransCpmplete(date));
        });
    }

    // ---------- workouts ----------

    /** Starts a workout as the watch is set under "workout": {"start": true|false, "ticks": [..]}; null: no answer. */
    public void startMovement(byte type) {
        answer("workout", -1, v -> {
            JSONObject m = (JSONObject) v;
            if (!m.optBoolean("start", true)) {
                to(movementListener, CRPMovementStateListener::onStartFailed);
                return;
            }
            SimulatedWatch.put("movement", SimulatedWatch.obj("type", (int) type, "state", 1));
            to(movementListener, l -> l.onStartSuccess(type));
            JSONArray ticks = m.optJSONArray("ticks");
            for (int i = 0; ticks != null && i < ticks.length(); i++) {
                int tick = ticks.optInt(i);
                to(movementListener, l -> l.onMeasuring(tick));
            }
        });
    }

    /** -1 ends, -2 pauses, -3 resumes the running workout; the watch echoes the state. */
    public void setMovementState(byte state) {
        post(0, () -> {
            Object movement = SimulatedWatch.get("movement", -1);
            if (!(movement instanceof JSONObject)) return;
            SimulatedWatch.put("movement", state == -1 ? JSONObject.NULL
                    : SimulatedWatch.obj("type", ((JSONObject) movement).optInt("type"), "state", (int) state));
            to(movementListener, l -> l.onMeasureState(state));
        });
    }

    public void queryHistoryTraining() {
        answer("trainings", -1, v -> {
            List<CRPHistoryTrainingInfo> list = new ArrayList<>();
            for (CRPTrainingInfo t : SimulatedWatch.list(CRPTrainingInfo.class, v, 0))
                list.add(new CRPHistoryTrainingInfo(t.getId(), t.getStartTime(), t.getType()));
            to(trainingListener, l -> l.onHistoryTrainingChange(list));
        });
    }

    public void queryTraining(int id) {
        answer("trainings", -1, v -> {
            for (CRPTrainingInfo t : SimulatedWatch.list(CRPTrainingInfo.class, v, 0))
                if (t.getId() == id) to(trainingListener, l -> l.onTrainingChange(t));
        });
    }

    public void queryTrainingRealtimeData() {
        answer("trainingRealtime", -1, v -> to(trainingListener,
                l -> l.onRealtimeTrainingChange(SimulatedWatch.bean(CRPTrainingRealtimeInfo.class, v, 0))));
    }

    public void queryPerformanceInsights() {
        answer("performanceInsights", -1, v -> to(trainingListener,
                l -> l.onPerformanceInsightsChange(SimulatedWatch.bean(CRPPerformanceInsightsInfo.class, v, 0))));
    }

    public void queryMovementHeartRate() {
        answer("movementHeartRate", -1, v -> to(heartRateListener,
                l -> l.onMovementMeasureResult(SimulatedWatch.list(CRPMovementHeartRateInfo.class, v, 0))));
    }

    public void queryHistoryGps() {
        answer("gpsTracks", -1, v -> {
            List<Integer> starts = new ArrayList<>();
            for (CRPGpsPathInfo p : SimulatedWatch.list(CRPGpsPathInfo.class, v, 0)) starts.add((int) p.getTime());
            to(gpsListener, l -> l.onHistoryGpsPathChange(starts));
        });
    }

    public void queryGpsDetail(int startTime) {
        answer("gpsTracks", -1, v -> {
            for (CRPGpsPathInfo p : SimulatedWatch.list(CRPGpsPathInfo.class, v, 0))
                if ((int) p.getTime() == startTime) to(gpsListener, l -> l.onGpsPathChange(p));
        });
    }

    // ---------- history: steps ----------

    public void syncStep() {
        answer("steps", 0, v -> to(stepListener, l -> l.onStepChange(SimulatedWatch.bean(CRPStepInfo.class, v, 0))));
    }

    public void queryHistoryStep(CRPHistoryDay day) {
        int d = day.ordinal();
        answer("steps", d, v -> to(stepListener, l -> l.onHistoryStepChange(day, SimulatedWatch.bean(CRPStepInfo.class, v, d))));
    }

    public void queryStepsCategory(CRPCategoryHistoryDay day) {
        answer("stepsCategory", day.ordinal(), v -> to(stepsCategoryListener, l -> l.onStepsCategoryChange(
                SimulatedWatch.bean(CRPStepsCategoryInfo.class, SimulatedWatch.with(v, "dateType", day.name()), day.ordinal()))));
    }

    public void queryCaloriesCategory(CRPCategoryHistoryDay day) {
        answer("caloriesCategory", day.ordinal(), v -> to(caloriesCategoryListener, l -> l.onCaloriesCategoryChange(
                SimulatedWatch.bean(CRPCaloriesCategoryInfo.class, SimulatedWatch.with(v, "historyDay", day.name()), day.ordinal()))));
    }

    public void queryDistanceCategory(CRPCategoryHistoryDay day) {
        answer("distanceCategory", day.ordinal(), v -> to(distanceCategoryListener, l -> l.onDistanceCategoryChange(
                SimulatedWatch.bean(CRPDistanceCategoryInfo.class, SimulatedWatch.with(v, "historyDay", day.name()), day.ordinal()))));
    }

    // ---------- history: sleep ----------

    public void syncRemSleep() {
        answer("sleep", 0, v -> to(sleepListener, l -> l.onSleepChange(sleep(v, 0, true))));
    }

    public void syncSleep() {
        answer("sleep", 0, v -> to(sleepListener, l -> l.onSleepChange(sleep(v, 0, false))));
    }

    public void queryHistoryRemSleep(CRPHistoryDay day) {
        answer("sleep", day.ordinal(), v -> to(sleepListener, l -> l.onHistorySleepChange(day, sleep(v, day.ordinal(), true))));
    }

    public void queryHistorySleep(CRPHistoryDay day) {
        answer("sleep", day.ordinal(), v -> to(sleepListener, l -> l.onHistorySleepChange(day, sleep(v, day.ordinal(), false))));
    }

    /** The legacy (non-REM) sleep query counts REM as light sleep. */
    private static CRPSleepInfo sleep(Object v, int day, boolean rem) {
        if (!rem && v instanceof JSONObject) {
            JSONObject j = (JSONObject) v;
            JSONArray details = new JSONArray();
            JSONArray all = j.optJSONArray("details");
            for (int i = 0; all != null && i < all.length(); i++) {
                JSONObject d = all.optJSONObject(i);
                details.put(d.optInt("type") == 3 ? SimulatedWatch.with(d, "type", 1) : d);
            }
            v = SimulatedWatch.with(SimulatedWatch.with(SimulatedWatch.with(j, "lightTime", j.optInt("lightTime") + j.optInt("remTime")),
                    "remTime", 0), "details", details);
        }
        return SimulatedWatch.bean(CRPSleepInfo.class, v, day);
    }

    public void queryHistoryNapSleep(CRPHistoryDay day) {
        int d = day.ordinal();
        answer("napSleep", d, v -> to(sleepListener, l -> l.onHistoryNapSleepChange(day, SimulatedWatch.list(CRPNapSleepInfo.class, v, d))));
    }

    // ---------- history: heart rate ----------

    /** type 2: today's all-day series ("heartRateAllDay"); otherwise today's timed series ("heartRateTiming"). */
    public void queryTodayHeartRate(int type) {
        if (type == 2) {
            answer("heartRateAllDay", -1, v -> to(heartRateListener, l -> l.on24HourMeasureResult(
                    SimulatedWatch.bean(CRPHeartRateInfo.class, SimulatedWatch.with(v, "allDay", true), 0))));
        } else {
            queryHistoryTimingHeartRate(CRPHistoryDay.TODAY);
        }
    }

    public void queryHistoryTimingHeartRate(CRPHistoryDay day) {
        int d = day.ordinal();
        answer("heartRateTiming", d, v -> to(heartRateListener, l -> l.onMeasureComplete(
                CRPHistoryDynamicRateType.FIRST_HEART_RATE, SimulatedWatch.bean(CRPHeartRateInfo.class, v, d))));
    }

    public void queryHistoryHeartRate() {
        answer("heartRateHistory", -1, v -> to(heartRateListener,
                l -> l.onHistoryHeartRate(SimulatedWatch.list(CRPHistoryHeartRateInfo.class, v, 0))));
    }

    // ---------- history: SpO2, stress, breath rate ----------

    public void queryTimingBloodOxygen(CRPBloodOxygenTimeType day) {
        int d = day.ordinal();
        answer("spo2Timing", d, v -> to(bloodOxygenListener,
                l -> l.onContinueBloodOxygen(SimulatedWatch.bean(CRPBloodOxygenInfo.class, v, d))));
    }

    public void queryLast24HourBloodOxygen() {
        answer("spo2Last24h", -1, v -> to(bloodOxygenListener,
                l -> l.onContinueBloodOxygen(SimulatedWatch.bean(CRPBloodOxygenInfo.class, v, 0))));
    }

    public void queryHistoryBloodOxygen() {
        answer("spo2History", -1, v -> to(bloodOxygenListener,
                l -> l.onHistoryBloodOxygen(SimulatedWatch.list(CRPHistoryBloodOxygenInfo.class, v, 0))));
    }

    public void querySupportStress() {
        answer("stressSupport", -1, v -> to(stressListener, l -> l.onSupportStress(Boolean.TRUE.equals(v))));
    }

    public void queryHistoryStress() {
        answer("stressHistory", -1, v -> to(stressListener,
                l -> l.onHistoryStressChange(SimulatedWatch.list(CRPHistoryStressInfo.class, v, 0))));
    }

    public void queryTimingStress(CRPStressDate date) {
        int d = date.ordinal();
        answer("stressTiming", d, v -> to(stressListener, l -> l.onTimingStressChange(SimulatedWatch.bean(CRPTimingStressInfo.class,
                SimulatedWatch.obj("date", date.name(), "list", v == null ? new JSONArray() : v), d))));
    }

    public void queryTimingStressState() {
        answer("timingStress", -1, v -> to(stressListener, l -> l.onTimingStressStateChange(Boolean.TRUE.equals(v))));
    }

    public void queryHistoryBreathRate() {
        answer("breathRateHistory", -1, v -> to(breathRateListener,
                l -> l.onHistoryBreathRate(SimulatedWatch.list(CRPHistoryBreathRateInfo.class, v, 0))));
    }

    public void queryTimingBreathRate(CRPHistoryDay day) {
        int d = day.ordinal();
        answer("breathRateTiming", d, v -> to(breathRateListener, l -> l.onTimingBreathRate(SimulatedWatch.bean(CRPBreathRateInfo.class,
                SimulatedWatch.obj("historyDay", day.name(), "breathRateList", v == null ? new JSONArray() : v), d))));
    }

    public void queryTimingBreathRateState() {
        answer("timingBreathRate", -1, v -> to(breathRateListener, l -> l.onTimingBreathRateState(Boolean.TRUE.equals(v))));
    }

    // ---------- firmware ----------

    /**
     * Reads the firmware source the url names (file: or loopback http, JSON {version, notes, images?}) and
     * compares its version with the watch's; a source that cannot be read offers nothing newer.
     */
    public void checkFirmwareVersion(CRPDeviceNewFirmwareVersionCallback cb, String url, int type) {
        post(0, () -> {
            JSONObject source = SimulatedWatch.firmwareSource(url);
            if (source != null && SimulatedWatch.newer(source.optString("version"), String.valueOf(SimulatedWatch.get("firmware", -1)))) {
                newFirmware = source;
                cb.onNewFirmwareVersion(new CRPFirmwareVersionInfo(source.optString("version"), source.optString("notes")));
            } else {
                newFirmware = null;
                cb.onLatestVersion();
            }
        });
    }

    /** Upgrades to the firmware the last check found: fetches its images and hands them to DfuUpgrader. */
    public void startFirmwareUpgrade(boolean auto, CRPBleFirmwareUpgradeListener listener) {
        post(0, () -> {
            upgradeListener = listener;
            upgrader = SimulatedWatch.upgrade(mac, newFirmware, auto, listener);
        });
    }

    public void abortFirmwareUpgrade() {
        post(0, () -> {
            DfuUpgrader running = upgrader;
            upgrader = null;
            if (running == null) return;
            running.disconnect();
            upgradeListener.onUpgradeAborted();
        });
    }
}
