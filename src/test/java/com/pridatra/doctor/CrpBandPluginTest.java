/*
 * Exercises the CrpBand plugin end to end, with WebPage standing in for the web page and host and
 * SimulatedWatch standing in for the band. Each test sets host state (Bluetooth, permissions,
 * location) and watch state through host lines, calls a plugin method, and checks the reply. A
 * call that answers later returns null at once. The test then moves the simulated clock with
 * page.advance and reads the reply through page.last. Listener events arrive as addListener
 * replies in page.replies, and events() collects them in arrival order.
 */
package com.pridatra.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.caltenex.ble.sim.SimulatedWatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/** CrpBand plugin calls (syncHealth: SyncHealthTest) through the web page, the plugin and the simulated watch. */
@RunWith(RobolectricTestRunner.class)
public class CrpBandPluginTest {
    /**
     * Upper case on purpose: the connect test shows that the lower-case form of this address is
     * rejected.
     */
    static final String MAC = "AA:BB:CC:DD:EE:01";
    WebPage page;

    @Before
    public void setUp() throws Exception {
        // SimulatedWatch is used only through static calls, so its state would carry over from the
        // previous test without this reset.
        SimulatedWatch.reset();
        // Page output goes to a null stream, so these tests print nothing.
        page = new WebPage(new PrintStream(OutputStream.nullOutputStream()));
        // Bluetooth starts on for every test; preflightAndScan switches it off itself.
        host("{host:'bluetooth',on:true}");
    }

    /**
     * Returns the plugin's immediate reply, or null while the call is still pending, as the
     * assertNull checks below rely on.
     */
    JSONObject call(String method, String options) throws Exception {
        return page.call("CrpBand", method, new JSONObject(options));
    }

    void host(String line) throws Exception {
        page.step(new JSONObject(line));
    }

    /**
     * Wraps a partial watch state in a host line, e.g. watch("{battery:64}") sends
     * {host:'watch',set:{battery:64}}.
     */
    void watch(String state) throws Exception {
        host("{host:'watch',set:" + state + "}");
    }

    /**
     * A null reply fails the assertion, and the reply text becomes the failure message; a success
     * without data yields an empty object so callers can still chain getters.
     */
    static JSONObject data(JSONObject reply) throws Exception {
        assertTrue(String.valueOf(reply), reply != null && reply.getBoolean("success"));
        return reply.optJSONObject("data") == null ? new JSONObject() : reply.getJSONObject("data");
    }

    /**
     * A null reply also fails here, because the condition is true for null; returns error.message
     * for comparison.
     */
    static String error(JSONObject reply) throws Exception {
        assertFalse(String.valueOf(reply), reply == null || reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }

    /**
     * Gathers the data of every listener event seen so far, whatever its eventName, so indexes
     * count from the first event of the whole test.
     */
    List<JSONObject> events() throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject r : page.replies) if ("addListener".equals(r.optString("methodName"))) list.add(r.getJSONObject("data"));
        return list;
    }

    /**
     * Grants only the scan and connect permissions; location is granted separately where a test
     * needs it.
     */
    void grant() throws Exception {
        host("{host:'grant',permissions:['android.permission.BLUETOOTH_SCAN','android.permission.BLUETOOTH_CONNECT']}");
    }

    /**
     * Precondition for tests that need a link: with permissions and a known device, connect
     * answers synchronously with connected true.
     */
    void connected() throws Exception {
        grant();
        watch("{devices:[{mac:'" + MAC + "',name:'LC80-AB12'}]}");
        assertTrue(data(call("connect", "{mac:'" + MAC + "'}")).getBoolean("connected"));
    }

    @Test
    public void preflightAndScan() throws Exception {
        host("{host:'bluetooth',on:false}");
        // With Bluetooth off, initSdk still succeeds and reports the state, but startScan is
        // refused synchronously with BT_OFF.
        assertFalse(data(call("initSdk", "{}")).getBoolean("bluetoothEnabled"));
        assertEquals("BT_OFF", call("startScan", "{}").getJSONObject("error").getString("code"));
        host("{host:'bluetooth',on:true}");
        assertFalse(data(call("preflight", "{}")).getBoolean("permissionGranted"));
        // Permissions are missing, so startScan waits on the permission request; the denial below
        // then settles this pending call with PERM_DENIED.
        assertNull(call("startScan", "{}"));
        host("{host:'answerPermissions',grant:false}");
        assertEquals("PERM_DENIED", page.last("startScan").getJSONObject("error").getString("code"));

        grant();
        assertTrue(data(call("preflight", "{}")).getBoolean("permissionGranted"));
        assertNull(call("startScan", "{}"));
        // The scan fails with stack code 2; after 500 simulated ms the pending scan is rejected as
        // BT_STACK_ERROR.
        host("{host:'scanFails',code:2}");
        page.advance(500);
        assertEquals("BT_STACK_ERROR", page.last("startScan").getJSONObject("error").getString("code"));
        // Before Android 12 scanning needs location: switched off, the scan is refused
        org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", android.os.Build.VERSION_CODES.R);
        try {
            // Fine location is granted, so the refusal can come only from location being off, not
            // from a missing permission.
            host("{host:'grant',permissions:['android.permission.ACCESS_FINE_LOCATION']}");
            host("{host:'location',on:false}");
            assertEquals("LOCATION_OFF", call("startScan", "{}").getJSONObject("error").getString("code"));
        } finally {
            org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM);
            host("{host:'location',on:true}");
        }
        // Of these three devices, the scan reports two: the first (RSSI -50) and the nameless
        // third, flagged vendorWatch through its vendor data; the device named Speaker is left
        // out.
        watch("{devices:[{mac:'" + MAC + "',name:'LC80-AB12',rssi:-50},{mac:'AA:BB:CC:DD:EE:02',name:'Speaker'},"
                + "{mac:'AA:BB:CC:DD:EE:03',vendor:{platform:'PLATFORM_SIFLI',chipId:7}}]}");
        // Registered before the scan, so each reported device also raises a scanResult event,
        // giving the two events checked below.
        call("addListener", "{eventName:'scanResult'}");
        call("startScan", "{timeoutMs:1000}");
        // 1500 ms passes the 1000 ms timeoutMs, so the scan ends and its pending call resolves
        // with the device list.
        page.advance(1500);
        JSONArray devices = data(page.last("startScan")).getJSONArray("devices");
        assertEquals(2, devices.length());
        assertEquals(-50, devices.getJSONObject(0).getInt("rssi"));
        assertTrue(devices.getJSONObject(1).getBoolean("vendorWatch"));
        assertEquals(2, events().size());
        // namedOnly drops the nameless vendor watch, leaving only the first device.
        call("startScan", "{timeoutMs:1000,namedOnly:true}");
        page.advance(1500);
        assertEquals(1, data(page.last("startScan")).getJSONArray("devices").length());
        // No device name contains zz, so the list is empty.
        call("startScan", "{timeoutMs:1000,nameFilter:'zz'}");
        page.advance(1500);
        assertEquals(0, data(page.last("startScan")).getJSONArray("devices").length());
    }

    @Test
    public void connectRetriesOnceThenRejects() throws Exception {
        // A missing mac is rejected synchronously, before any permission or device checks.
        assertEquals("缺少 mac", error(call("connect", "{}")));
        grant();
        // connectTimeouts:1 makes the first attempt time out; the retry then succeeds.
        watch("{devices:[{mac:'" + MAC + "',name:'LC80',connectTimeouts:1}]}");
        // The device is marked bonded so the test can check afterwards that connecting cleared the
        // bond.
        BluetoothDevice bonded = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        shadowOf(bonded).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(bonded).setCreatedBond(true);
        assertNull(call("connect", "{mac:'" + MAC + "'}"));
        // Each timed-out attempt is given 11100 ms here: one attempt in this case, and two at
        // 22200 below.
        page.advance(11100);
        assertEquals(BluetoothDevice.BOND_NONE, bonded.getBondState());
        assertEquals(MAC, data(page.last("connect")).getString("mac"));
        assertTrue(data(call("isConnected", "{}")).getBoolean("connected"));
        // After connecting, the plugin has set the watch time and pushed user info; height 170 is
        // what it sends when setUserInfo has not been called.
        assertTrue(((Number) SimulatedWatch.get("timeSyncedAt", -1)).longValue() > 0);
        assertEquals(170, ((JSONObject) SimulatedWatch.get("userInfo", -1)).getInt("height"));

        call("addListener", "{eventName:'findPhone'}");
        // Each findPhone change on the watch raises one event, with active true and then false.
        watch("{findPhone:true}");
        watch("{findPhone:false}");
        assertTrue(events().get(0).getBoolean("active"));
        assertFalse(events().get(1).getBoolean("active"));

        data(call("disconnect", "{}"));
        assertFalse(data(call("isConnected", "{}")).getBoolean("connected"));
        // Two timeouts use up the single retry, so this connect is rejected with the timeout
        // message.
        watch("{devices:[{mac:'" + MAC + "',name:'LC80',connectTimeouts:2}]}");
        call("connect", "{mac:'" + MAC + "'}");
        page.advance(22200);
        assertTrue(error(page.last("connect")).startsWith("连接超时"));
        // A lower-case MAC is refused as getRemoteDevice refuses it: the connect is rejected, no thread dies
        call("connect", "{mac:'" + MAC.toLowerCase() + "'}");
        page.advance(11100);
        assertTrue(error(page.last("connect")).startsWith("连接失败"));
    }

    @Test
    public void heartRateOutcomes() throws Exception {
        // Measurements are refused synchronously while no watch is connected.
        assertEquals("设备未连接", error(call("measureHeartRate", "{}")));
        connected();
        // The watch streams one realtime value, 70, and sends the final result 74 after 1000 ms.
        watch("{heartRate:{realtime:[70],result:74,delayMs:1000}}");
        call("measureHeartRate", "{}");
        // Only one measurement may run at a time: a stress request during the heart-rate
        // measurement is refused, and the message names the running type.
        assertEquals("已有 HEART_RATE 测量正在进行", error(call("measureStress", "{}")));
        page.advance(1100);
        assertEquals(74, data(page.last("measureHeartRate")).getInt("heartRate"));

        // No final result comes, so at the 2000 ms timeout the last realtime value (67 of 66, 67)
        // is returned and marked fromRealtime.
        watch("{heartRate:{realtime:[66,67]}}");
        call("measureHeartRate", "{timeoutMs:2000}");
        page.advance(2100);
        JSONObject fallback = data(page.last("measureHeartRate"));
        assertEquals(67, fallback.getInt("heartRate"));
        assertTrue(fallback.getBoolean("fromRealtime"));

        // A final result of 255 is rejected even though a realtime value of 68 exists, so an
        // invalid result does not fall back to realtime data.
        watch("{heartRate:{realtime:[68],result:255,delayMs:100}}");
        call("measureHeartRate", "{timeoutMs:2000}");
        page.advance(2100);
        assertTrue(error(page.last("measureHeartRate")).startsWith("心率测量返回 255"));
        watch("{heartRate:{result:20,delayMs:100}}");
        call("measureHeartRate", "{timeoutMs:2000}");
        page.advance(2100);
        assertTrue(error(page.last("measureHeartRate")).startsWith("心率测量返回 20（无效）"));
        // With no heart-rate data at all, the timeout ends in the no-data error rather than a
        // fallback.
        watch("{heartRate:null}");
        call("measureHeartRate", "{timeoutMs:2000}");
        page.advance(2100);
        assertTrue(error(page.last("measureHeartRate")).startsWith("手表未回传心率数据"));
    }

    @Test
    public void otherMeasurements() throws Exception {
        connected();
        // Blood oxygen, stress and breathing rate each stream realtime values and send their
        // result after 500 ms; the 600 ms advances cover that delay.
        watch("{spo2:{realtime:[0,40],result:97,delayMs:500},stress:{realtime:[0],result:35,delayMs:500},"
                + "breathRate:{realtime:[2],result:16,delayMs:500}}");
        call("measureBloodOxygen", "{}");
        page.advance(600);
        assertEquals(97, data(page.last("measureBloodOxygen")).getInt("spo2"));
        call("measureStress", "{}");
        page.advance(600);
        assertEquals(35, data(page.last("measureStress")).getInt("stress"));
        call("measureRespiratoryRate", "{}");
        page.advance(600);
        assertEquals(16, data(page.last("measureRespiratoryRate")).getInt("respiratoryRate"));
        // For breathing rate, realtime values alone end in a plain timeout; there is no realtime
        // fallback as with heart rate.
        watch("{breathRate:{realtime:[2]}}");
        call("measureRespiratoryRate", "{timeoutMs:1000}");
        page.advance(1100);
        assertEquals("测量超时", error(page.last("measureRespiratoryRate")));
        // Blood pressure, temperature and HRV are refused synchronously as unsupported by this
        // watch.
        assertEquals("本款手表不支持血压测量", error(call("measureBloodPressure", "{}")));
        assertEquals("本款手表不支持体温测量", error(call("measureTemp", "{}")));
        assertEquals("本款手表不支持 HRV 测量", error(call("measureHrv", "{}")));

        call("addListener", "{eventName:'ecgData'}");
        // Four samples in chunks of two give events [1,2] and [3,4], then a third event with
        // completed true; the call resolves with all four samples.
        watch("{ecg:{samples:[1,2,3,4],chunk:2,end:'complete',delayMs:200}}");
        call("measureEcg", "{}");
        page.advance(300);
        JSONObject session = data(page.last("measureEcg")).getJSONObject("ecgSession");
        assertEquals(4, session.getJSONArray("samples").length());
        assertEquals("[1,2]", events().get(0).getJSONArray("data").toString());
        assertTrue(events().get(2).getBoolean("completed"));
        // With end 'none' the session never completes. At the 1000 ms timeout the call is
        // rejected, and a final event reports the partial session as not completed, with
        // raw.origin 'timeout'.
        watch("{ecg:{samples:[5,6,7],end:'none'}}");
        call("measureEcg", "{timeoutMs:1000}");
        page.advance(1100);
        assertEquals("测量超时", error(page.last("measureEcg")));
        JSONObject partial = events().get(events().size() - 1);
        assertFalse(partial.getJSONObject("session").getBoolean("completed"));
        assertEquals("timeout", partial.getJSONObject("session").getJSONObject("raw").getString("origin"));
    }

    @Test
    public void workoutControl() throws Exception {
        connected();
        call("addListener", "{eventName:'measuring'}");
        // The watch accepts the start and sends ticks 1 and 2 as measuring events; event index 1
        // carries the second tick.
        watch("{workout:{start:true,ticks:[1,2]}}");
        data(call("controlWorkout", "{action:'start',type:5}"));
        assertEquals(2, events().get(1).getInt("value"));
        // Actions are matched case-insensitively ('start', 'PAUSE', 'END'); a pause leaves the
        // watch's movement state at -2.
        data(call("controlWorkout", "{action:'PAUSE'}"));
        assertEquals(-2, ((JSONObject) SimulatedWatch.get("movement", -1)).getInt("state"));
        assertEquals("未知训练动作: JUMP", error(call("controlWorkout", "{action:'JUMP'}")));
        // Type 200 is rejected as invalid, while types 5 and 1 are accepted.
        assertEquals("START 缺少有效 type", error(call("controlWorkout", "{action:'START',type:200}")));
        data(call("controlWorkout", "{action:'END'}"));
        // start:false makes the watch refuse at once, so the failure is synchronous.
        watch("{workout:{start:false}}");
        assertEquals("启动训练失败", error(call("controlWorkout", "{action:'START',type:1}")));
        // With no workout answer, the start stays pending until the roughly six-second timeout
        // that the 6100 ms advance passes.
        watch("{workout:null}");
        call("controlWorkout", "{action:'START',type:1}");
        page.advance(6100);
        assertEquals("启动训练超时", error(page.last("controlWorkout")));
    }

    @Test
    public void capabilitiesFromTheWatch() throws Exception {
        connected();
        // The capability map is built from the watch's function list and its stress and new-ECG
        // flags; the reply is asynchronous and arrives within 3300 ms.
        watch("{functions:[3,7],stressSupport:false,newEcg:false}");
        assertNull(call("queryHealthCapabilities", "{}"));
        page.advance(3300);
        JSONObject caps = data(page.last("queryHealthCapabilities")).getJSONObject("capabilities");
        assertTrue(caps.getBoolean("SLEEP_STAGES"));
        assertTrue(caps.getBoolean("SPO2_HISTORY"));
        // Some keys can be missing rather than false, so HEART_RATE is checked with has().
        assertFalse(caps.has("HEART_RATE"));
        assertFalse(caps.getBoolean("STRESS"));
        assertFalse(caps.getBoolean("ECG_HISTORY"));
        assertTrue(caps.getBoolean("RESPIRATORY_RATE"));
        assertFalse(caps.getBoolean("BLOOD_PRESSURE"));
    }

    @Test
    public void settingsAndSwitches() throws Exception {
        String[] methods = { "syncTime", "setUserInfo", "setGoalSteps", "queryGoalSteps", "setBrightness", "queryAlarms",
                "pushMessage", "findWatch", "shutdown", "queryBattery", "enableTimingHeartRate" };
        // The method name is the assertion message, so a failure shows which call did not reject
        // while disconnected.
        for (String m : methods) assertEquals(m, "设备未连接", error(call(m, "{}")));
        connected();
        data(call("setGoalSteps", "{steps:12000}"));
        assertEquals(12000, data(call("queryGoalSteps", "{}")).getInt("steps"));
        // Each setting is written and then read back through its query method, or checked directly
        // in the watch state.
        data(call("setBrightness", "{value:4}"));
        assertEquals(4, data(call("queryBrightness", "{}")).getInt("level"));
        data(call("setWatchFace", "{index:2}"));
        assertEquals(2, data(call("queryWatchFace", "{}")).getInt("index"));
        data(call("setAlarm", "{id:1,hour:7,minute:30,enable:false}"));
        JSONObject alarm = data(call("queryAlarms", "{}")).getJSONArray("alarms").getJSONObject(0);
        assertEquals(30, alarm.getInt("minute"));
        assertFalse(alarm.getBoolean("enable"));
        data(call("setStepLength", "{cm:200}"));
        assertEquals(200, SimulatedWatch.number("stepLength"));
        data(call("setDrinkWaterReminder", "{period:90,count:5}"));
        assertEquals(90, ((JSONObject) SimulatedWatch.get("drinkWaterReminder", -1)).getInt("period"));
        data(call("setUserInfo", "{height:181,weight:75}"));
        assertEquals(181, ((JSONObject) SimulatedWatch.get("userInfo", -1)).getInt("height"));
        data(call("pushMessage", "{text:'hi',type:1}"));
        assertEquals("hi", ((JSONArray) SimulatedWatch.get("messages", -1)).getJSONObject(0).getString("message"));
        data(call("findWatch", "{}"));
        assertEquals(1, SimulatedWatch.number("findWatchCount"));

        watch("{battery:64}");
        assertEquals(64, data(call("queryBattery", "{}")).getInt("battery"));
        // With battery null the watch does not answer, so the query stays pending until the query
        // timeout, which the 6100 ms advance passes.
        watch("{battery:null}");
        assertNull(call("queryBattery", "{}"));
        page.advance(6100);
        assertEquals("查询超时", error(page.last("queryBattery")));
        data(call("enableTimingHeartRate", "{interval:15}"));
        assertEquals(15, SimulatedWatch.number("timingHeartRate"));
        data(call("enableTimingStress", "{}"));
        assertEquals(Boolean.TRUE, SimulatedWatch.get("timingStress", -1));
        data(call("disableContinuousSpo2", "{}"));
        assertEquals(Boolean.FALSE, SimulatedWatch.get("continuousSpo2", -1));
        // Shutting the watch down also ends the connection that isConnected reports.
        data(call("shutdown", "{}"));
        assertFalse(data(call("isConnected", "{}")).getBoolean("connected"));
    }
}
