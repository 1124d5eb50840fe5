/*
 * Tests the CrpBand plugin's syncHealth against a simulated watch. setUp turns Bluetooth on,
 * grants the scan and connect permissions, connects to the one listed device and only then loads a
 * fixed history into the watch. Each sync posts the request, advances the simulated clock so the
 * delayed reply can arrive, and reads the latest syncHealth reply. sweep repeats this with the
 * returned cursor until hasMore is false and merges items by key. The tests compare times as UTC
 * ISO strings built from local days-ago times.
 */
package com.pridatra.doctor;

import static com.pridatra.doctor.CrpBandPluginTest.data;
import static com.pridatra.doctor.CrpBandPluginTest.error;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.caltenex.ble.sim.SimulatedWatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/** CrpBand syncHealth through the web page, the plugin and the simulated watch's history. */
@RunWith(RobolectricTestRunner.class)
public class SyncHealthTest {
    /**
     * The address the simulated watch advertises and that connect is called with.
     */
    static final String MAC = "AA:BB:CC:DD:EE:01";
    /**
     * Quoted digit keys and the number before a time give days ago, as the assertions show: '1'
     * steps 8000 start at yesterday midnight. Some entries test edge cases: the 200/200 GPS point
     * is left out of the run's two gpsPoints, and the heart-rate 0 sits between real values.
     */
    static final String HISTORY = "{steps:{'0':{steps:5234,calories:210,distance:3900,time:58},'1':{steps:8000},'3':{steps:9100}},"
            + "stepsCategory:{'1':{timeInterval:60,stepsList:[0,0,0,0,0,0,0,1200,0,0,0,0,0,700]}},"
            + "sleep:{'1':{date:'1 00:00',totalTime:360,restfulTime:120,lightTime:180,remTime:60,details:["
            + "{type:2,startTime:'01:00',endTime:'03:00',totalTime:120},{type:1,startTime:'03:00',endTime:'06:00',totalTime:180},"
            + "{type:3,startTime:'06:00',endTime:'07:00',totalTime:60}]}},napSleep:{'1':[{startTime:'13:00',endTime:'13:40',totalTime:40}]},"
            + "heartRateTiming:{'2':{startTime:'00:00',timeInterval:30,heartRateList:[64,0,66]}},stressTiming:{'1':[0,30,40]},"
            + "spo2History:[{date:'1 09:00',bo:96},{date:'1 15:00',bo:95}],"
            + "spo2Timing:{'0':{startTime:'0 00:00',timeInterval:60,list:[97]}},spo2Last24h:{startTime:'0 00:00',timeInterval:60,list:[98]},"
            + "trainings:[{id:1,type:5,startTime:'1 08:00',endTime:'1 08:30',validTime:1800,hrList:[90,110,120]},"
            + "{id:2,type:3,startTime:'2 17:00',endTime:'2 17:45',validTime:2700,steps:5200,hrList:[100]}],"
            + "movementHeartRate:[{type:3,startTime:'2 17:00',endTime:'2 17:45',validTime:2700,steps:5100}],"
            + "performanceInsights:{maxOxygenIntake:47,currentLoad:85,recoveryTime:240},"
            + "gpsTracks:[{time:'1 08:03',locationList:[{latitude:31.2,longitude:121.5},{latitude:200,longitude:200},"
            + "{latitude:31.21,longitude:121.51}]},{time:'2 17:10',locationList:[{latitude:39.9,longitude:116.4}]}],"
            + "lastEcg:{samples:[1,2,3,4,5],chunk:2,date:'2 19:30'}}";
    /**
     * Rebuilt in setUp for each test, so replies never carry over between tests.
     */
    WebPage page;

    /**
     * The order matters: the device must be listed before connect, and the history is set after
     * the connection so the sync reads it.
     */
    @Before
    public void setUp() throws Exception {
        // Clears the watch state that a previous test left in the static simulator.
        SimulatedWatch.reset();
        // Output is thrown away; assertions read page.replies instead.
        page = new WebPage(new PrintStream(OutputStream.nullOutputStream()));
        host("{host:'bluetooth',on:true}");
        host("{host:'grant',permissions:['android.permission.BLUETOOTH_SCAN','android.permission.BLUETOOTH_CONNECT']}");
        watch("{devices:[{mac:'" + MAC + "',name:'LC80-AB12'}]}");
        // data() comes from CrpBandPluginTest and unwraps a reply's payload; a failed connect
        // stops every test here.
        assertTrue(data(call("connect", "{mac:'" + MAC + "'}")).getBoolean("connected"));
        watch(HISTORY);
    }

    /**
     * Options are lenient JSON text, so the tests can write unquoted keys and single quotes.
     */
    JSONObject call(String method, String options) throws Exception {
        return page.call("CrpBand", method, new JSONObject(options));
    }

    void host(String line) throws Exception {
        page.step(new JSONObject(line));
    }

    /**
     * Wraps a partial watch state in a host line; WebPage hands it to the simulator and settles.
     */
    void watch(String state) throws Exception {
        host("{host:'watch',set:" + state + "}");
    }

    /**
     * The reply to call() may come before the sync finishes, so the clock is advanced by ms and
     * the newest syncHealth reply is read instead of call()'s return value.
     */
    JSONObject sync(String options, long ms) throws Exception {
        call("syncHealth", options);
        page.advance(ms);
        return data(page.last("syncHealth"));
    }

    /** Pages from a fresh sweep until hasMore is false, merging items by key as the page's caller does. */
    JSONObject sweep(String options) throws Exception {
        // all collects one keyed map per list; o holds the options and receives each nextCursor.
        JSONObject all = new JSONObject(), o = new JSONObject(options);
        String[] lists = { "readings", "sleepSessions", "workouts", "ecgSessions" };
        for (String l : lists) all.put(l, new JSONObject());
        // Eight pages is the limit before the sweep is treated as never ending; each page gets
        // 15.1 s of simulated time.
        for (int pages = 1; pages <= 8; pages++) {
            JSONObject p = sync(o.toString(), 15100);
            for (String l : lists) {
                for (int i = 0; i < p.getJSONArray(l).length(); i++) {
                    JSONObject item = p.getJSONArray(l).getJSONObject(i);
                    // Items without a sourceKey are keyed by metric@measuredAt@aggregation, so a
                    // later page replaces an earlier item with the same key rather than adding a
                    // duplicate.
                    all.getJSONObject(l).put(item.optString("sourceKey", item.optString("metric") + "@"
                            + item.optString("measuredAt") + "@" + item.optString("aggregation")), item);
                }
            }
            // pages ends as the number of pages fetched, and last as the final page, which carries
            // debug and the absent nextCursor.
            all.put("pages", pages).put("last", p);
            if (!p.getBoolean("hasMore")) {
                for (String l : lists) {
                    JSONObject m = all.getJSONObject(l);
                    // names() gives null for an empty object, so an empty map becomes an empty
                    // array directly.
                    all.put(l, m.length() == 0 ? new JSONArray() : m.toJSONArray(m.names()));
                }
                return all;
            }
            o.put("cursor", p.getString("nextCursor"));
        }
        throw new AssertionError("hasMore never false");
    }

    /** Epoch ms of HH:MM local time, days ago. */
    static long at(int days, int hour, int minute) {
        // Uses the default time zone, and the result is later formatted in UTC. For example, at(1,
        // 8, 0) is 08:00 local time yesterday, and iso() shows it shifted by the zone's offset.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    static String iso(long ms) {
        // The 'Z' is a literal suffix, and the real UTC zone is set on the next line so the text
        // matches it.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(ms);
    }

    /** The items with key = value (and, given, key2 = value2). */
    static JSONArray all(JSONArray items, String key, Object value, String key2, Object value2) throws Exception {
        JSONArray found = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // The match uses equals, so the value's type must match what opt returns: Integer 8000
            // does not match a Double 8000.0. value2 is only read when key2 is given.
            if (value.equals(item.opt(key)) && (key2 == null || value2.equals(item.opt(key2)))) found.put(item);
        }
        return found;
    }

    static JSONObject find(JSONArray items, String key, Object value, String key2, Object value2) throws Exception {
        JSONArray found = all(items, key, value, key2, value2);
        // Exactly one match is required; the message shows both keys and the whole array when the
        // count differs.
        assertEquals(key + "=" + value + " " + key2 + "=" + value2 + " in " + items, 1, found.length());
        return found.getJSONObject(0);
    }

    @Test
    public void syncReturnsTheWatchHistory() throws Exception {
        JSONObject r = sweep("{scope:'full'}");
        // The full history does not fit in one page.
        assertTrue(r.getInt("pages") >= 3);
        assertNull(r.getJSONObject("last").opt("nextCursor"));
        JSONArray readings = r.getJSONArray("readings");
        assertEquals(iso(at(1, 0, 0)), find(readings, "metric", "STEPS", "value", 8000).getString("periodStartAt"));
        // A day total with no time falls on the last millisecond of its day: 23:59 plus 59,999 ms
        // gives 23:59:59.999.
        assertEquals(iso(at(3, 23, 59) + 59_999), find(readings, "metric", "STEPS", "value", 9100).getString("measuredAt"));
        // Slot 7 of the 60-minute stepsCategory list is 7 × 60 min after midnight, which is 08:00.
        assertEquals(iso(at(1, 8, 0)), find(readings, "metric", "STEPS", "value", 1200).getString("measuredAt"));
        // Slot 2 of the 30-minute heart-rate list is 2 × 30 min, which is 01:00; the zero in slot
        // 1 does not shift it.
        assertEquals(iso(at(2, 1, 0)), find(readings, "metric", "HEART_RATE", "value", 66).getString("measuredAt"));
        assertEquals(iso(at(1, 1, 30)), find(readings, "metric", "STRESS", "value", 40).getString("measuredAt"));
        assertEquals(iso(at(1, 9, 0)), find(readings, "metric", "SPO2", "value", 96).getString("measuredAt"));

        JSONObject night = find(r.getJSONArray("sleepSessions"), "kind", "MAIN", null, null);
        assertEquals(iso(at(1, 1, 0)), night.getString("startedAt"));
        assertEquals(iso(at(1, 7, 0)), night.getString("endedAt"));
        // The third detail has type 3 and comes out as the REM stage.
        assertEquals("REM", night.getJSONArray("stages").getJSONObject(2).getString("stage"));
        assertEquals(iso(at(1, 13, 40)), find(r.getJSONArray("sleepSessions"), "kind", "NAP", null, null).getString("endedAt"));

        JSONObject run = find(r.getJSONArray("workouts"), "vendorWorkoutId", "1", null, null);
        assertEquals(120, run.getInt("maxHeartRate"));
        // Three heart-rate values spread over the 08:00 to 08:30 training put the second one at
        // 08:15.
        assertEquals(iso(at(1, 8, 15)), run.getJSONArray("samples").getJSONObject(1).getString("recordedAt"));
        assertEquals(2, run.getJSONArray("gpsPoints").length());
        assertEquals(31.21, run.getJSONArray("gpsPoints").getJSONObject(1).getDouble("latitude"), 1e-9);
        JSONObject ecg = r.getJSONArray("ecgSessions").getJSONObject(0);
        assertEquals(iso(at(2, 19, 30)), ecg.getString("startedAt"));
        assertEquals("[1,2,3,4,5]", ecg.getJSONArray("samples").toString());
    }

    @Test
    public void pagingByCursor() throws Exception {
        // The listener makes syncProgress events appear among the replies, so the next-to-last
        // reply is that event.
        call("addListener", "{eventName:'syncProgress'}");
        JSONObject first = sync("{scope:'full',domains:['SLEEP'],timeoutMs:2500}", 2600);
        // A full SLEEP sweep has 20 commands; this page stops after 5 because of the 2.5 s
        // timeout, so the cursor points at command 5 in round 1.
        assertEquals(20, first.getJSONObject("debug").getInt("commandTotal"));
        assertEquals("crp3:5:1", first.getString("nextCursor"));
        assertTrue(first.getBoolean("hasMore"));
        JSONObject progress = page.replies.get(page.replies.size() - 2).getJSONObject("data");
        assertEquals(100, progress.getInt("progress"));
        assertEquals(5, progress.getInt("total"));
        // A cursor's round is carried on (+1); a later page of the same sweep never goes below the stored round.
        assertEquals("crp3:10:8", sync("{scope:'full',domains:['sleep'],timeoutMs:2500,cursor:'crp3:5:7'}", 2600).getString("nextCursor"));
        assertEquals("crp3:15:9", sync("{scope:'full',domains:['sleep'],timeoutMs:2500,cursor:'crp3:10:x'}", 2600).getString("nextCursor"));
        // A crp2 cursor has no round and still resumes at command 15, the last page of the 20.
        JSONObject end = sync("{scope:'full',domains:['sleep'],timeoutMs:2500,cursor:'crp2:15'}", 2600);
        assertFalse(end.getBoolean("hasMore"));
        assertFalse(end.has("nextCursor"));
        assertEquals(15, end.getJSONObject("debug").getInt("commandStart"));
        // A cursor past the command total gives an empty page that ends the sweep.
        JSONObject past = sync("{domains:['sleep'],cursor:'crp3:99:2'}", 200);
        assertTrue(past.getJSONObject("debug").getBoolean("emptyPage"));
        assertEquals(0, past.getJSONArray("sleepSessions").length());
        assertFalse(past.getBoolean("hasMore"));
    }

    @Test
    public void watermarkScopesAndDomains() throws Exception {
        // The 'today' scope asks for sleep with 2 commands, and a sleep-only sync returns no
        // readings.
        JSONObject today = sync("{scope:'today',domains:['sleep'],timeoutMs:2500}", 2600);
        assertEquals(2, today.getJSONObject("debug").getInt("commandTotal"));
        assertEquals(0, today.getJSONArray("readings").length());
        // With no scope, metrics take 28 commands and do not reach the steps of three days ago.
        JSONObject recent = sync("{domains:['metrics']}", 15100);
        assertEquals(28, recent.getJSONObject("debug").getInt("commandTotal"));
        assertEquals(0, all(recent.getJSONArray("readings"), "value", 9100, null, null).length());

        // Yesterday noon: days before yesterday are covered (not asked), older items are dropped.
        JSONObject r = sweep("{scope:'full',domains:['metrics','sleep','workouts'],lastSyncAt:" + at(1, 12, 0) + "}");
        // 38 commands across three domains is fewer than a full sweep because only days from
        // yesterday on are asked.
        assertEquals(38, r.getJSONObject("last").getJSONObject("debug").getInt("commandTotal"));
        JSONArray readings = r.getJSONArray("readings");
        // Yesterday's day total stays even though its period starts before noon; the 08:00 slot
        // (1200) and 09:00 SpO2 (96) are dropped, and the 13:00 slot (700) and 15:00 SpO2 (95) are
        // kept.
        assertEquals(1, all(readings, "metric", "STEPS", "value", 8000).length());
        assertEquals(1, all(readings, "metric", "STEPS", "value", 700).length());
        assertEquals(0, all(readings, "metric", "STEPS", "value", 1200).length());
        assertEquals(0, all(readings, "metric", "SPO2", "value", 96).length());
        assertEquals(1, all(readings, "metric", "SPO2", "value", 95).length());
        // Heart rate exists only for two days ago, so nothing is left; the night that ended at
        // 07:00 and both workouts fall before noon too.
        assertEquals(0, all(readings, "metric", "HEART_RATE", null, null).length());
        assertEquals(0, all(r.getJSONArray("sleepSessions"), "kind", "MAIN", null, null).length());
        assertEquals(1, all(r.getJSONArray("sleepSessions"), "kind", "NAP", null, null).length());
        assertEquals(0, r.getJSONArray("workouts").length());
    }

    @Test
    public void mergingRules() throws Exception {
        JSONObject r = sweep("{domains:['sleep','workouts','metrics']}");
        // The REM reply of a night outranks the legacy reply (REM counted as light); one MAIN session per night.
        JSONObject night = find(r.getJSONArray("sleepSessions"), "kind", "MAIN", null, null);
        // 3600 s is the REM detail's 60 minutes.
        assertEquals(3600, night.getInt("remSec"));
        assertEquals(3, night.getJSONArray("stages").length());
        // One reading per metric, time and aggregation: SpO2 at midnight from the timed and the 24 h query.
        JSONArray midnight = all(r.getJSONArray("readings"), "metric", "SPO2", "measuredAt", iso(at(0, 0, 0)));
        assertEquals(1, midnight.length());
        // 98 comes from spo2Last24h and replaces the timed query's 97 at the same time.
        assertEquals(98, midnight.getJSONObject(0).getInt("value"));

        JSONArray workouts = r.getJSONArray("workouts");
        // A training and a movement record starting in the same minute: the training (more detail) wins.
        JSONObject walk = find(workouts, "startedAt", iso(at(2, 17, 0)), null, null);
        assertEquals("training", walk.getJSONObject("raw").getString("source"));
        assertEquals(5200, walk.getInt("steps"));
        // A GPS track joins the workout starting within five minutes of it, else it is a GPS session of its own.
        JSONObject run = find(workouts, "vendorWorkoutId", "1", null, null);
        assertEquals(2, run.getJSONArray("gpsPoints").length());
        // The second track starts at 17:10, ten minutes after the walk, so it becomes its own GPS
        // workout and makes three in all.
        assertEquals(0, walk.getJSONArray("gpsPoints").length());
        assertEquals(iso(at(2, 17, 10)), find(workouts, "type", "GPS", null, null).getString("startedAt"));
        assertEquals(3, workouts.length());
        // Performance insights go to the latest workout.
        assertEquals(85, run.getInt("trainingLoad"));
        // 240 minutes of recovery times 60 gives 14400 s; the run (yesterday) is later than the
        // items of two days ago.
        assertEquals(14400, run.getInt("recoverySec"));
    }

    @Test
    public void syncAgainstMeasurements() throws Exception {
        // The result comes 5 s late while the measurement allows 3 s, so after 3.1 s the
        // measurement answers from the realtime value.
        watch("{heartRate:{realtime:[70],result:74,delayMs:5000}}");
        call("measureHeartRate", "{timeoutMs:3000}");
        call("syncHealth", "{domains:['ecg'],timeoutMs:2500}");
        // During the running sync, another measurement and a second sync are both refused with the
        // errors asserted here.
        assertEquals("健康同步正在进行，请等待本页完成", error(call("measureBloodOxygen", "{}")));
        assertTrue(error(call("syncHealth", "{}")).startsWith("健康同步正在进行"));
        page.advance(3100);
        assertTrue(data(page.last("measureHeartRate")).getBoolean("fromRealtime"));
        JSONObject ecg = data(page.last("syncHealth"));
        // An ecg-only sync issues one command and returns the five samples.
        assertEquals(1, ecg.getJSONObject("debug").getInt("issuedCommands"));
        assertEquals(5, ecg.getJSONArray("ecgSessions").getJSONObject(0).getJSONArray("samples").length());

        call("measureHeartRate", "{}");
        call("syncHealth", "{}");
        // Removing the device mid-sync ends it with a disconnected page, and a new sync then fails
        // with the asserted error.
        watch("{devices:[]}");
        page.advance(500);
        JSONObject empty = data(page.last("syncHealth"));
        assertTrue(empty.getJSONObject("debug").getBoolean("disconnected"));
        assertFalse(empty.getBoolean("hasMore"));
        assertEquals("设备未连接", error(call("syncHealth", "{}")));
    }
}
