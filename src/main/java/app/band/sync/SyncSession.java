/*
 * Runs one paged health sync for a Capacitor plugin call against a band connection. The
 * constructor reads the call's watermark, time budget, scope, cursor and domains, and advances the
 * round counter kept on the plugin. start() registers listeners, builds an ordered command list
 * filtered by scope and watermark, and queues one page of it plus detail reads carried from
 * earlier calls. It then hands the queue to the runner and arms a timeout task. Listener callbacks
 * feed the add* and put* methods, which keep keyed maps where a later or richer entry replaces an
 * earlier one. finish() proceeds once: it merges GPS tracks and insights, emits each map sorted by
 * key, and returns a crp3 cursor while work remains; cross-call state lives on the plugin under
 * its lock.
 */
package app.band.sync;

import com.caltenex.ble.conn.CRPBleConnection;
import com.caltenex.ble.conn.bean.CRPGpsPathInfo;
import com.caltenex.ble.conn.bean.CRPHeartRateInfo;
import com.caltenex.ble.conn.bean.CRPSleepInfo;
import com.caltenex.ble.conn.bean.CRPStepInfo;
import com.caltenex.ble.conn.type.CRPCategoryHistoryDay;
import com.caltenex.ble.conn.type.CRPEcgMeasureType;
import com.caltenex.ble.conn.type.CRPHistoryDay;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.pridatra.doctor.CrpBandPlugin;
import util.TimeUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;

/**
 * Holds the state of a single sync call; each map is guarded by its own monitor, and state that
 * outlives the call is kept on the plugin and guarded by the plugin monitor.
 */
public final class SyncSession {
    public final PluginCall call;
    public final CrpBandPlugin plugin;
    public final CRPBleConnection connection;

    /**
     * Captured once so every day boundary computed in this call uses the same zone, even if the
     * device zone changes mid-sync.
     */
    public final TimeZone timeZone = TimeZone.getDefault();
    /**
     * Anchor for "today": every startOfDay and isCovered computation is relative to this instant,
     * not to the time a callback arrives.
     */
    public final long startMs = System.currentTimeMillis();
    // Watermark of the previous sync; anything at or before it is skipped.
    public final long lastSyncAt;
    // Time budget of one call; also sizes the command page.
    public final long timeoutMs;
    // The page's budget as start() sets it; the queue runner stops issuing before it runs out.
    public long effectiveTimeout;
    // "today", "recent" or "full": how many past days are requested.
    public final String scope;
    /**
     * Command offset taken from the cursor; 0 when there is no cursor or it cannot be parsed.
     */
    public final int startCursor;
    /**
     * Round number carried in the next cursor; it rises on every call of a sweep and restarts from
     * 1 on a call without a cursor.
     */
    public final int syncRound;
    /**
     * Holds only "metrics", "sleep", "workouts" or "ecg"; the constructor fills in all four when
     * none valid is requested.
     */
    public final HashSet<String> domains = new HashSet<>();
    /**
     * Full ordered command list. The cursor stores an index into it, so for the same scope,
     * domains and watermark it must come out in the same order on every call, or a resumed page
     * would skip or repeat commands.
     */
    public final ArrayList<NamedTask> commands = new ArrayList<>();
    /**
     * FIFO of page commands followed by detail reads; it is accessed under its own monitor.
     */
    public final ArrayDeque<NamedTask> queue = new ArrayDeque<>();
    /**
     * Detail keys already queued in this call, so the same detail read is not queued twice.
     */
    public final HashSet<String> queued = new HashSet<>();
    /**
     * Readings keyed "metric@measuredAt@aggregation"; see addMetric.
     */
    public final LinkedHashMap<String, JSObject> readings = new LinkedHashMap<>();
    /**
     * Main sleep sessions keyed "crp:sleep:MAIN:<localDate>", one per night.
     */
    public final LinkedHashMap<String, JSObject> sleepSessions = new LinkedHashMap<>();
    /**
     * Priority of the entry stored for each sleep key, read and written under the sleepSessions
     * lock.
     */
    public final HashMap<String, Integer> sleepPriority = new HashMap<>();
    /**
     * Workout sessions keyed by source key; entries carry a temporary _startMs until
     * attachGpsPoints strips it.
     */
    public final LinkedHashMap<String, JSObject> workoutSessions = new LinkedHashMap<>();
    /**
     * Raw metadata per workout key, kept apart so attachGpsPoints can add performance insights to
     * it.
     */
    public final HashMap<String, JSObject> workoutRaw = new HashMap<>();
    /**
     * workoutRaw and workoutPriority are guarded by the workoutSessions lock.
     */
    public final HashMap<String, Integer> workoutPriority = new HashMap<>();
    /**
     * GPS tracks keyed by track start in epoch milliseconds; they are matched to workouts only in
     * finish().
     */
    public final LinkedHashMap<Long, JSArray> gpsTrackBuckets = new LinkedHashMap<>();
    /**
     * ECG sessions keyed by sourceKey; filled by flushEcg and by the last measured session in
     * start().
     */
    public final LinkedHashMap<String, JSObject> ecgSessions = new LinkedHashMap<>();
    /**
     * Buffered ECG samples awaiting flushEcg, which drains them under this list's lock.
     */
    public final java.util.ArrayList<Integer> ecgSamples = new java.util.ArrayList<>();
    /**
     * Latest values for the top-level response fields, written through putStat.
     */
    public final JSObject snapshot = new JSObject();
    public final JSObject device = new JSObject();
    public final JSObject debug = new JSObject();

    /**
     * Callback count from recordCallback, reported in debug.
     */
    public int callbacks;
    /**
     * Acknowledgements, compared in checkEarlyFinish with the number of page commands.
     */
    public int acks;
    /**
     * Commands completed so far; drives the progress percentage.
     */
    public int completed;
    /**
     * Detail reads queued in this call, both restored and new; enqueueDetail stops adding at 10.
     */
    public int dynamicCount;
    /**
     * Start time used by flushEcg when the SDK date is unusable; reset to 0 after each flush.
     */
    public long pendingEcgTime;
    /**
     * Performance insights, attached to the latest workout in attachGpsPoints.
     */
    public JSObject insights;
    /**
     * Set once under this object's lock in finish(); enqueueDetail stops queuing once it is set.
     */
    public boolean finished;
    /**
     * Makes checkEarlyFinish schedule its finishing task at most once.
     */
    public boolean earlyFinished;
    // When set, the next cursor repeats this page instead of advancing past it.
    public boolean resumeFromStart;
    // Range of commands executed by this call.
    public int pageStart;
    /**
     * Exclusive end of the page inside commands.
     */
    public int pageEnd;
    /**
     * Refreshed by recordCallback; checkEarlyFinish waits for 1200 ms without a callback.
     */
    public volatile long lastActivityMs = System.currentTimeMillis();
    /**
     * checkEarlyFinish also waits for 2500 ms without progress before finishing early.
     */
    public volatile long lastProgressMs = System.currentTimeMillis();

    public final SyncQueueRunner queueRunner = new SyncQueueRunner(this);

    public SyncSession(CRPBleConnection connection, PluginCall call, CrpBandPlugin plugin) {
        this.call = call;
        this.plugin = plugin;
        this.connection = connection;
        // A missing or negative watermark becomes 0, which turns off isCovered and leaves only the
        // plausibility check in addMetric.
        this.lastSyncAt = Math.max(0L, call.getLong("lastSyncAt", 0L));

        // maxItems is validated but not applied.
        Math.max(1, Math.min(2000, call.getInt("maxItems", 500)));

        // Clamped to 2.5 to 30 seconds: 1000 becomes 2500, 60000 becomes 30000, and an absent
        // value gives 15000.
        timeoutMs = Math.max(2500L, Math.min(30000L, call.getData().optLong("timeoutMs", 15000L)));

        String requestedScope = call.getString("scope", "");
        // Anything other than "today" or "full", including an empty string, is treated as
        // "recent".
        this.scope = "today".equals(requestedScope) || "full".equals(requestedScope)
            ? requestedScope
            : "recent";

        String rawCursor = call.getString("cursor", "");
        int parsedStart = 0;
        int parsedRound = -1;
        // Example: "crp3:28:3" gives offset 28 and round 3, and "crp3:28" gives round 0. With
        // "crp3:28:x", the offset is set before the round fails to parse, so the round stays -1.
        if (rawCursor != null && rawCursor.startsWith("crp3:")) {
            // crp3:<commandOffset>[:<round>]
            try {
                String[] parts = rawCursor.split(":");
                parsedStart = Math.max(0, Integer.parseInt(parts[1]));
                parsedRound = parts.length > 2 ? Math.max(0, Integer.parseInt(parts[2])) : 0;
            } catch (Throwable ignored) {
            }
        } else if (rawCursor != null && rawCursor.startsWith("crp2:")) {
            // Older cursor form: crp2:<commandOffset>
            try { parsedStart = Math.max(0, Integer.parseInt(rawCursor.split(":")[1])); } catch (Throwable ignored) {}
        }
        this.startCursor = parsedStart;
        // A call without a cursor starts a fresh sweep and drops carried detail reads.
        if (rawCursor == null || rawCursor.trim().isEmpty()) {
            synchronized (plugin) {
                CrpBandPlugin.getCarriedDynamic(plugin).clear();
                CrpBandPlugin.getIssuedDynamicNames(plugin).clear();
                CrpBandPlugin.setSyncRound(plugin, 0);
                CrpBandPlugin.setSyncStallPages(plugin, 0);
            }
        }
        // Cursor round 3 gives 4; no round, or a round of 40 or more, gives 0. The max with the
        // plugin counter + 1 keeps rounds rising: cursor round 3 with plugin round 7 gives 8, and
        // a fresh sweep gives max(0, 1) = 1.
        int nextRound = (parsedRound >= 0 && parsedRound < 40) ? parsedRound + 1 : 0;
        synchronized (plugin) {
            CrpBandPlugin.setSyncRound(plugin, Math.max(nextRound, CrpBandPlugin.getSyncRound(plugin) + 1));
            nextRound = CrpBandPlugin.getSyncRound(plugin);
        }
        this.syncRound = nextRound;

        // Entries are lowercased with Locale.US, unknown names and unreadable entries are skipped,
        // and duplicates merge in the set.
        JSONArray requestedDomains = call.getArray("domains");
        if (requestedDomains != null) {
            for (int i = 0; i < requestedDomains.length(); i++) {
                try {
                    String value = String.valueOf(requestedDomains.get(i)).toLowerCase(java.util.Locale.US);
                    if ("metrics".equals(value) || "sleep".equals(value) || "workouts".equals(value) || "ecg".equals(value)) {
                        domains.add(value);
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        if (domains.isEmpty()) {
            domains.add("metrics"); domains.add("sleep"); domains.add("workouts"); domains.add("ecg");
        }
    }

    public final void start() {
        // Battery events are listened for in every domain, because finish() reports the battery
        // percentage whenever the device object holds one.
        connection.setDeviceBatteryListener(new BandEventListener(this));
        if (domains.contains("metrics")) {
            connection.setStepChangeListener(new BandEventListener(this));
            connection.setStepsCategoryListener(new BandEventListener(this));
            connection.setCaloriesCategoryListener(new BandEventListener(this));
            connection.setDistanceCategoryListener(new BandEventListener(this));
            connection.setHeartRateChangeListener(new BandEventListener(this));
            connection.setBloodOxygenChangeListener(new BandEventListener(this));
            connection.setStressListener(new BandEventListener(this));
            connection.setBreathRateListener(new BandEventListener(this));
        }
        if (domains.contains("sleep")) connection.setSleepChangeListener(new BandEventListener(this));
        if (domains.contains("workouts")) {
            // The heart-rate listener is registered for workouts as well, so it is also present
            // when only workouts are requested.
            connection.setHeartRateChangeListener(new BandEventListener(this));
            connection.setTrainingListener(new BandEventListener(this));
            connection.setGpsChangeListener(new GpsPathListener(this));
        }
        if (domains.contains("ecg")) connection.setECGChangeListener(new BandEventListener(this), CRPEcgMeasureType.TI);

        // From here on the order of addCommand calls defines the command indices used by cursors;
        // inserting or reordering shifts every saved cursor.
        if (domains.contains("metrics")) {
            addCommand("battery", new QueryTask(this, 3));
            addCommand("firmware", new QueryTask(this, 13));
            addCommand("steps.today", new QueryTask(this, 18));
            for (CRPHistoryDay day : CRPHistoryDay.values()) {
                // A past day is requested only when scope allows it and the watermark has not
                // already passed that day's end.
                if (inScope(CrpBandPlugin.invokeDaysAgo(day)) && !isCovered(CrpBandPlugin.invokeDaysAgo(day))) addCommand("steps." + day.name(), new HistoryDayQueryTask(this, day, 4));
            }
            for (CRPCategoryHistoryDay day : CRPCategoryHistoryDay.values()) {
                // YESTERDAY counts as one day ago and every other category day as today, so only
                // YESTERDAY can be dropped by scope or watermark.
                if (inScope(day == CRPCategoryHistoryDay.YESTERDAY ? 1 : 0) && !isCovered(day == CRPCategoryHistoryDay.YESTERDAY ? 1 : 0)) {
                    addCommand("stepsCategory." + day.name(), new CategoryHistoryQueryTask(this, day, 0));
                    addCommand("caloriesCategory." + day.name(), new CategoryHistoryQueryTask(this, day, 1));
                    addCommand("distanceCategory." + day.name(), new CategoryHistoryQueryTask(this, day, 2));
                }
            }

            addCommand("heartRate.allDay.today", new QueryTask(this, 19));
            addCommand("heartRate.timing.today", new QueryTask(this, 20));
            // Once-history reads are skipped in "today" scope; the same rule applies to the other
            // onceHistory and history commands below.
            if (!isTodayScope()) addCommand("heartRate.onceHistory", new QueryTask(this, 21));
            for (CRPHistoryDay day : CRPHistoryDay.values()) {
                if (day != CRPHistoryDay.TODAY && inScope(CrpBandPlugin.invokeDaysAgo(day)) && !isCovered(CrpBandPlugin.invokeDaysAgo(day))) addCommand("heartRate.timing." + day.name(), new HistoryDayQueryTask(this, day, 3));
            }

            addCommand("spo2.timing.today", new QueryTask(this, 4));
            if (inScope(1) && !isCovered(1)) addCommand("spo2.timing.yesterday", new QueryTask(this, 5));
            if (!isTodayScope()) addCommand("spo2.onceHistory", new QueryTask(this, 6));
            addCommand("spo2.continuous24h", new QueryTask(this, 7));

            addCommand("stress.support", new QueryTask(this, 8));
            if (!isTodayScope()) addCommand("stress.onceHistory", new QueryTask(this, 9));
            addCommand("stress.timing.today", new QueryTask(this, 10));
            if (inScope(1) && !isCovered(1)) addCommand("stress.timing.yesterday", new QueryTask(this, 11));
            addCommand("stress.timingState", new QueryTask(this, 12));

            if (!isTodayScope()) addCommand("respiratory.onceHistory", new QueryTask(this, 14));
            addCommand("respiratory.timing.today", new QueryTask(this, 15));
            if (inScope(1) && !isCovered(1)) addCommand("respiratory.timing.yesterday", new QueryTask(this, 16));
            addCommand("respiratory.timingState", new QueryTask(this, 17));
        }

        if (domains.contains("sleep")) {
            addCommand("sleep.rem.today", new QueryTask(this, 0));
            addCommand("sleep.legacy.today", new QueryTask(this, 1));
            for (CRPHistoryDay day : CRPHistoryDay.values()) {
                if (day != CRPHistoryDay.TODAY && inScope(CrpBandPlugin.invokeDaysAgo(day)) && !isCovered(CrpBandPlugin.invokeDaysAgo(day))) {
                    addCommand("sleep.rem." + day.name(), new HistoryDayQueryTask(this, day, 0));
                    addCommand("sleep.legacy." + day.name(), new HistoryDayQueryTask(this, day, 1));
                }
            }
            for (CRPHistoryDay day : CRPHistoryDay.values()) {
                if (day != CRPHistoryDay.TODAY && inScope(CrpBandPlugin.invokeDaysAgo(day)) && !isCovered(CrpBandPlugin.invokeDaysAgo(day))) addCommand("sleep.nap." + day.name(), new HistoryDayQueryTask(this, day, 2));
            }
        }

        if (domains.contains("workouts")) {
            addCommand("workout.legacy", new QueryTask(this, 22));
            if (!isTodayScope()) addCommand("workout.history", new QueryTask(this, 23));
            addCommand("workout.realtime", new QueryTask(this, 24));
            if (!isTodayScope()) addCommand("workout.performance", new QueryTask(this, 25));
            if (!isTodayScope()) addCommand("gps.history", new QueryTask(this, 26));
        }
        if (domains.contains("ecg")) {
            addCommand("ecg.history", new QueryTask(this, 2));
        }
        // A cursor past the end of the list yields an empty page; only carried detail reads can
        // then still run.
        pageStart = Math.min(startCursor, commands.size());
        // Commands per page scale with the budget at 260 ms each after 1 s of reserve: 15000 ms
        // gives 53, capped at 28; 2500 ms gives 5; the result is never below 1.
        int pageSize = Math.min(28, Math.max(1, (int)((timeoutMs - 1000L) / 260L)));
        pageEnd = Math.min(commands.size(), pageStart + pageSize);
        // Page commands are queued before restoreDynamic, so carried detail reads run after them.
        for (int i = pageStart; i < pageEnd; i++) queue.addLast(commands.get(i));
        // Include the last measured ECG session if it is newer than the watermark.
        if (domains.contains("ecg") && CrpBandPlugin.getLastMeasuredEcgSession(plugin) != null) {
            try {
                String id = CrpBandPlugin.getLastMeasuredEcgSession(plugin).getString("sourceKey");
                if (parseIsoTime(CrpBandPlugin.getLastMeasuredEcgSession(plugin).getString("startedAt")) > lastSyncAt)
                    ecgSessions.put(id, CrpBandPlugin.getLastMeasuredEcgSession(plugin));
            } catch (Throwable ignored) {
            }
        }
        // Must run after the page is queued so that carried reads go to the tail of the queue.
        restoreDynamic();
        debug.put("commandStart", pageStart);
        debug.put("commandEnd", pageEnd);
        debug.put("commandTotal", commands.size());
        debug.put("scope", scope);
        // Nothing to run: finish right away. An empty page with restored reads
        // still runs, but with a shorter budget.
        boolean emptyPage = pageEnd <= pageStart;
        boolean queueEmpty;
        synchronized (queue) { queueEmpty = queue.isEmpty(); }
        // With no command and no restored read there is nothing to wait for, so the finishing task
        // is posted after 50 ms.
        if (emptyPage && queueEmpty) {
            debug.put("emptyPage", true);
            CrpBandPlugin.getMainHandler(plugin).postDelayed(new ConnectionQueueTask(this, 0), 50L);
            return;
        }
        // Example: a 15000 ms budget becomes 9000 ms on a page with only restored reads and stays
        // 15000 on a normal page.
        effectiveTimeout = emptyPage ? Math.min(timeoutMs, 9000L) : timeoutMs;
        CrpBandPlugin.getMainHandler(plugin).post(queueRunner);
        // The timeout task fires once the budget has passed, whatever the runner is still doing.
        CrpBandPlugin.getMainHandler(plugin).postDelayed(new ConnectionQueueTask(this, 1), effectiveTimeout);
    }

    public final boolean isTodayScope() { return "today".equals(scope); }
    /**
     * Today (daysAgo <= 0) is always in scope; "today" excludes every past day, "recent" allows
     * only yesterday, and "full" allows all.
     */
    public final boolean inScope(int daysAgo) { return daysAgo <= 0 || ("today".equals(scope) ? false : !"recent".equals(scope) || daysAgo <= 1); }
    /**
     * Static commands are marked non-dynamic, unlike the detail reads queued by enqueueDetail and
     * restoreDynamic.
     */
    public final void addCommand(String name, Action action) { commands.add(new NamedTask(name, action, false)); }

    // A past day is already covered when the watermark lies at or after its end.
    public final boolean isCovered(int daysAgo) {
        if (lastSyncAt <= 0L || daysAgo <= 0) return false;
        return lastSyncAt >= TimeUtils.nextDay(TimeUtils.startOfDay(startMs, daysAgo, timeZone), timeZone);
    }

    // Detail reads are keyed "workout.detail.<id>" or "gps.detail.<id>".
    public final ViewActionTask parseDetailKey(String detailKey) {
        try {
            if (detailKey.startsWith("workout.detail.")) {
                return new ViewActionTask(Integer.parseInt(detailKey.substring(15)), 0, this);
            }
            if (detailKey.startsWith("gps.detail.")) {
                return new ViewActionTask(Integer.parseInt(detailKey.substring(11)), 1, this);
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    public final void finish() {
        // Timeout, early finish and an empty page can all reach here; only the first caller builds
        // the reply.
        synchronized (this) {
            if (finished) return;
            finished = true;
        }
        synchronized (plugin) { CrpBandPlugin.clearHealthSyncRunning(plugin); }
        // Samples still buffered are emitted as an incomplete session rather than lost.
        if (!ecgSamples.isEmpty()) flushEcg(null, false, "partial");
        // Must precede collectSorted, because it adds GPS-only sessions and removes the internal
        // _startMs fields.
        attachGpsPoints();
        // Pruned first so aged carried reads do not count toward hasDynamicPending below.
        pruneDynamic();
        JSObject response = new JSObject();
        response.put("schemaVersion", 3);
        response.put("capabilities", CrpBandPlugin.invokeHealthCapabilitiesJson(plugin));
        response.put("device", device);
        response.put("snapshot", snapshot);
        response.put("hasMore", false);

        JSONArray readingsOut = new JSArray();
        JSONArray sleepOut = new JSArray();
        JSONArray workoutsOut = new JSArray();
        JSONArray ecgOut = new JSArray();
        ArrayList<PendingEvent> pending = new ArrayList<>();
        // Keys sort as strings. Plausible times are all 13 digits, so readings order by metric and
        // then by time.
        collectSorted(pending, 0, readings);
        collectSorted(pending, 1, sleepSessions);
        collectSorted(pending, 2, workoutSessions);
        collectSorted(pending, 3, ecgSessions);
        for (PendingEvent event : pending) {
            switch (event.listIndex) {
                case 0 -> readingsOut.put(event.payload);
                case 1 -> sleepOut.put(event.payload);
                case 2 -> workoutsOut.put(event.payload);
                default -> ecgOut.put(event.payload);
            }
        }
        debug.put("emittedItems", pending.size());
        // Commands remain beyond this page.
        boolean hasMore = pageEnd < commands.size();
        boolean dynamicHasMore = hasDynamicPending();
        // Example: the first and second pages with only carried reads left raise the count to 1
        // and 2; the third makes it 3, which clears the carried reads and stops paging.
        if (dynamicHasMore && !hasMore) {
            // Only carried reads are left; after more than two such pages they are dropped.
            synchronized (plugin) {
                CrpBandPlugin.setSyncStallPages(plugin, CrpBandPlugin.getSyncStallPages(plugin) + 1);
                if (CrpBandPlugin.getSyncStallPages(plugin) > 2) { CrpBandPlugin.getCarriedDynamic(plugin).clear(); CrpBandPlugin.getIssuedDynamicNames(plugin).clear(); }
            }
            if (CrpBandPlugin.getSyncStallPages(plugin) > 2) { debug.put("dynamicStalled", true); dynamicHasMore = false; }
        } else if (hasMore) {
            synchronized (plugin) { CrpBandPlugin.setSyncStallPages(plugin, 0); }
        }
        // Carried reads are given up after 40 rounds.
        if (dynamicHasMore && syncRound >= 40) {
            synchronized (plugin) {
                CrpBandPlugin.getCarriedDynamic(plugin).clear();
                CrpBandPlugin.getIssuedDynamicNames(plugin).clear();
            }
            debug.put("dynamicAbandoned", true);
            dynamicHasMore = false;
        }
        // A page marked for repeat keeps paging even when nothing else is pending.
        hasMore = hasMore || dynamicHasMore || resumeFromStart;
        if (hasMore) {
            // Example: pageEnd 28 in round 2 gives "crp3:28:2"; with resumeFromStart set, the
            // offset is pageStart instead, so the same page runs again.
            int nextStart = resumeFromStart ? pageStart : pageEnd;
            response.put("nextCursor", "crp3:" + nextStart + ":" + syncRound);
        } else {
            // The whole command list has been walked; nothing is carried further.
            synchronized (plugin) {
                CrpBandPlugin.getCarriedDynamic(plugin).clear();
                CrpBandPlugin.getIssuedDynamicNames(plugin).clear();
            }
        }
        response.put("hasMore", hasMore);
        response.put("readings", readingsOut);
        response.put("readingsCount", readingsOut.length());
        response.put("sleepSessions", sleepOut);
        response.put("workouts", workoutsOut);
        response.put("ecgSessions", ecgOut);
        // Snapshot values are copied to top-level response fields under the same names; keys the
        // snapshot lacks are omitted.
        String[][] topKeys = {{"heartRate","heartRate"},{"spo2","spo2"},{"bpSys","bpSys"},{"bpDia","bpDia"},
                {"steps","steps"},{"calories","calories"},{"sleepMinutes","sleepMinutes"},
                {"temp","temp"},{"stress","stress"},{"hrv","hrv"}};
        for (String[] keys : topKeys) {
            try { if (snapshot.has(keys[0])) response.put(keys[1], snapshot.get(keys[0])); } catch (Throwable ignored) {}
        }
        // Copied only when the battery listener stored a percentage.
        if (device.has("batteryPercent")) { try { response.put("battery", device.getInt("batteryPercent")); } catch (Throwable ignored) {} }
        debug.put("callbacks", callbacks);
        debug.put("issuedCommands", completed);
        debug.put("dynamicCommands", dynamicCount);
        debug.put("connAtEnd", CrpBandPlugin.getDevice(plugin) != null && CrpBandPlugin.getDevice(plugin).isConnected());
        debug.put("lastSyncAtApplied", lastSyncAt > 0L);
        response.put("debug", debug);
        // Only here is 100 sent; reportProgress caps at 99. The total is at least the completed
        // count.
        CrpBandPlugin.invokeNotifyOnMain(plugin, "syncProgress", new JSObject()
            .put("progress", 100).put("task", "complete")
            .put("completed", completed)
            .put("total", Math.max(completed, pageEnd - pageStart)));
        CrpBandPlugin.invokeReplyOnMain(plugin, call, response, null);
    }

    // Queues at most ten detail reads per call and carries them to later calls.
    public static void enqueueDetail(SyncSession session, String detailKey) {
        ViewActionTask action = session.parseDetailKey(detailKey);
        if (action != null) {
            synchronized (session.plugin) {
                if (CrpBandPlugin.getIssuedDynamicNames(session.plugin).contains(detailKey)) return;
            }
            synchronized (session.queue) {
                // The finished check and the cap are taken under the queue lock, so no read joins
                // a session that has finished.
                if (session.finished || session.dynamicCount >= 10 || !session.queued.add(detailKey)) return;
                session.dynamicCount++;
                session.queue.addLast(new NamedTask(detailKey, action, true));
            }
            synchronized (session.plugin) {
                if (!CrpBandPlugin.getIssuedDynamicNames(session.plugin).contains(detailKey) && !CrpBandPlugin.getCarriedDynamic(session.plugin).contains(detailKey)) CrpBandPlugin.getCarriedDynamic(session.plugin).add(detailKey);
            }
        }
    }

    /**
     * The counter feeds debug and the timestamp feeds checkEarlyFinish's quiet-period test.
     */
    public static void recordCallback(SyncSession session) { session.callbacks++; session.lastActivityMs = System.currentTimeMillis(); }

    /**
     * Issued names stop enqueueDetail from queuing the read again, and the timestamp is what
     * pruneDynamic measures age from.
     */
    public static void markRequested(SyncSession session, String commandName) {
        synchronized (session.plugin) {
            CrpBandPlugin.getIssuedDynamicNames(session.plugin).add(commandName);
            CrpBandPlugin.getDynamicIssuedAt(session.plugin).put(commandName, System.currentTimeMillis());
        }
    }

    /**
     * Example: a 20-command page plus 5 detail reads gives a total of 25, and 10 completed gives
     * 40. The value is capped at 99, and an empty total counts as 1.
     */
    public static void reportProgress(SyncSession session, String task) {
        int totalCommands = Math.max(1, session.pageEnd - session.pageStart + session.dynamicCount);
        int progress = Math.min(99, (int)Math.round((session.completed * 100.0) / totalCommands));
        CrpBandPlugin.invokeNotifyOnMain(session.plugin, "syncProgress", new JSObject()
            .put("progress", progress)
            .put("task", task)
            .put("completed", session.completed)
            .put("total", totalCommands));
    }

    /**
     * Early finish needs an empty queue, acks for at least every page command, and quiet periods
     * of 1200 ms since the last callback and 2500 ms since the last progress. Detail reads do not
     * count toward the acks target.
     */
    public static void checkEarlyFinish(SyncSession session) {
        if (session.earlyFinished) return;
        boolean queueDrained; synchronized (session.queue) { queueDrained = session.queue.isEmpty(); }
        if (!queueDrained || session.acks < Math.max(0, session.pageEnd - session.pageStart)) return;
        long now = System.currentTimeMillis();
        if (now - session.lastActivityMs < 1200L || now - session.lastProgressMs < 2500L) return;
        session.earlyFinished = true;
        session.debug.put("earlyFinish", true);
        // Short grace period for late SDK callbacks.
        CrpBandPlugin.getMainHandler(session.plugin).postDelayed(new ConnectionQueueTask(session, 2), 60L);
    }

    // Requeues detail reads carried over from earlier calls; keys that are no
    // detail read are dropped.
    public final void restoreDynamic() {
        ArrayList<String> carried;
        // Works on a copy, because the loop removes entries from the shared carried set.
        synchronized (plugin) { carried = new ArrayList<>(CrpBandPlugin.getCarriedDynamic(plugin)); }
        for (String detailKey : carried) {
            if (queued.contains(detailKey)) continue;
            synchronized (plugin) {
                // Forgets the issued mark, so the read counts as not yet issued in this call.
                if (CrpBandPlugin.getIssuedDynamicNames(plugin).contains(detailKey)) CrpBandPlugin.getIssuedDynamicNames(plugin).remove(detailKey);
            }
            ViewActionTask action = parseDetailKey(detailKey);
            if (action == null) {
                synchronized (plugin) { CrpBandPlugin.getCarriedDynamic(plugin).remove(detailKey); }
                continue;
            }
            // Not capped at ten, unlike enqueueDetail, but still counted in dynamicCount.
            queued.add(detailKey);
            dynamicCount++;
            synchronized (queue) { queue.addLast(new NamedTask(detailKey, action, true)); }
            debug.put("restoredDynamic", detailKey);
        }
    }

    /**
     * Drops carried reads that were issued before the last callback and are
     * older than MAX_CARRIED_AGE_MS.
     */
    public final void pruneDynamic() {
        // Read once, so every entry is judged against the same callback time.
        long lastActivity = lastActivityMs;
        synchronized (plugin) {
            Iterator<String> it = CrpBandPlugin.getCarriedDynamic(plugin).iterator();
            final long now = System.currentTimeMillis();
            while (it.hasNext()) {
                String name = it.next();
                Long issued = CrpBandPlugin.getDynamicIssuedAt(plugin).get(name);
                // Entries without an issue timestamp, never requested, are kept. Example: issued
                // at t, last callback at t+100 and finish at t+900 gives an age of 900 > 800, so
                // the entry is removed.
                if (issued != null && lastActivity > issued && now - issued > MAX_CARRIED_AGE_MS) {
                    it.remove();
                    CrpBandPlugin.getDynamicIssuedAt(plugin).remove(name);
                }
            }
        }
    }

    public final boolean hasDynamicPending() {
        // Non-empty carried set means detail reads still await a later call.
        synchronized (plugin) { return !CrpBandPlugin.getCarriedDynamic(plugin).isEmpty(); }
    }

    public final void attachGpsPoints() {
        LinkedHashMap<Long, JSArray> tracks;
        // Works on a copy of the tracks; workoutSessions is then locked for the whole merge.
        synchronized (gpsTrackBuckets) { tracks = new LinkedHashMap<>(gpsTrackBuckets); }
        synchronized (workoutSessions) {
            // Each GPS track goes to the session starting closest to it (within
            // five minutes), else it becomes a GPS session of its own.
            for (Map.Entry<Long, JSArray> bucket : tracks.entrySet()) {
                String nearest = null; long best = Long.MAX_VALUE;
                for (Map.Entry<String, JSObject> session : workoutSessions.entrySet()) {
                    try {
                        // Sessions whose _startMs cannot be read are skipped; on ties the first
                        // session in insertion order wins because of the strict comparison.
                        long diff = Math.abs(session.getValue().getLong("_startMs") - bucket.getKey());
                        if (diff < best) { best = diff; nearest = session.getKey(); }
                    } catch (Throwable ignored) {}
                }
                // Example: a workout starting 10:00:00 and a track at 10:03:00 differ by 180000
                // ms, within 300000, so they attach; a track at 10:06:00 becomes its own session.
                // Several tracks near one workout overwrite its points in turn.
                if (nearest != null && best <= 5L * 60L * 1000L) {
                    workoutSessions.get(nearest).put("gpsPoints", bucket.getValue());
                } else {
                    long startedMs = bucket.getKey();
                    // GPS-only sessions are keyed by start second and carry _startMs, so a later
                    // track in this loop can attach to them.
                    String id = "crp:gps:" + (startedMs / 1000L);
                    JSObject metadata = new JSObject().put("source", "gps");
                    JSObject session = newSession(id, "GPS", startedMs, startedMs, 0, metadata);
                    session.put("gpsPoints", bucket.getValue()); workoutSessions.put(id, session); workoutRaw.put(id, metadata);
                }
            }
            // Performance insights carry no timestamp; they go to the latest session.
            if (insights != null && !workoutSessions.isEmpty()) {
                // The latest session is the one with the largest _startMs.
                String latest = null; long time = Long.MIN_VALUE;
                for (Map.Entry<String, JSObject> session : workoutSessions.entrySet()) {
                    try { long value = session.getValue().getLong("_startMs"); if (value > time) { time = value; latest = session.getKey(); } } catch (Throwable ignored) {}
                }
                if (latest != null) {
                    JSObject target = workoutSessions.get(latest); JSObject raw = workoutRaw.get(latest); if (raw == null) raw = new JSObject();
                    raw.put("performanceInsights", insights); target.put("raw", raw);
                    // VO2 max must lie strictly between 0 and 100, and load and recovery must be
                    // positive and not 255; recovery minutes become seconds, so 30 gives 1800. One
                    // failed read inside the block skips the fields after it.
                    try { double vo2 = insights.getDouble("maxOxygenIntake"); if (vo2 > 0 && vo2 < 100) target.put("vo2Max", vo2); int load = insights.getInt("currentLoad"); if (load > 0 && load != 255) target.put("trainingLoad", load); int recovery = insights.getInt("recoveryTime"); if (recovery > 0 && recovery != 255) target.put("recoverySec", recovery * 60); } catch (Throwable ignored) {}
                }
            }
            // _startMs is internal only and is removed before output, so this merge must run once
            // at the end.
            for (JSObject session : workoutSessions.values()) session.remove("_startMs");
        }
    }

    public final void flushEcg(java.util.Date date, boolean completed, String origin) {
        ArrayList<Integer> samples;
        // Samples are taken and the buffer cleared in one lock, so concurrent appends go to the
        // next flush.
        synchronized (ecgSamples) {
            if (ecgSamples.isEmpty()) return;
            samples = new ArrayList<>(ecgSamples);
            ecgSamples.clear();
        }
        // Start at the SDK date when plausible, else at the recorded start time.
        long start = date != null && isPlausibleTime(date.getTime())
                ? date.getTime() : pendingEcgTime > 0L ? pendingEcgTime : System.currentTimeMillis();
        // The end is the flush time, or the start if that is later.
        long end = Math.max(System.currentTimeMillis(), start);
        pendingEcgTime = 0L;
        // Samples older than the watermark are already drained, so they are dropped and not
        // emitted later.
        if (end <= lastSyncAt) return;
        JSArray trace = new JSArray();
        for (Integer sample : samples) trace.put(sample);
        // Start second plus sample count, so two flushes in the same second with different lengths
        // stay separate.
        String id = "crp:ecg:" + (start / 1000L) + ":" + samples.size();
        JSObject object = new JSObject()
                .put("sourceKey", id).put("startedAt", CrpBandPlugin.invokeIsoUtc(start))
                .put("endedAt", CrpBandPlugin.invokeIsoUtc(end)).put("algorithm", "TI")
                .put("completed", completed).put("samples", trace)
                .put("raw", new JSObject().put("origin", origin));
        synchronized (ecgSessions) { ecgSessions.put(id, object); }
        CrpBandPlugin.invokeMarkHealthCapability(plugin, "ECG", true);
        // ECG_HISTORY is marked only for flushes whose origin is "history".
        if ("history".equals(origin)) CrpBandPlugin.invokeMarkHealthCapability(plugin, "ECG_HISTORY", true);
    }

    /**
     * Copies keys under the lock, sorts them in natural string order, and fetches each payload
     * under the lock again; a key removed in between is skipped by the null check.
     */
    public static void collectSorted(ArrayList<PendingEvent> output, int listIndex, LinkedHashMap<String, JSObject> source) {
        ArrayList<String> keys;
        synchronized (source) { keys = new ArrayList<>(source.keySet()); }
        Collections.sort(keys);
        for (String key : keys) {
            JSObject payload;
            synchronized (source) { payload = source.get(key); }
            if (payload != null) output.add(new PendingEvent(listIndex, payload));
        }
    }

    public final void putStat(String key, double value) {
        // The value 255 marks an empty SDK field; later valid writes replace earlier ones.
        if (!Double.isNaN(value) && !Double.isInfinite(value) && value != 255.0) synchronized (snapshot) { snapshot.put(key, value); }
    }

    public static void addIntervals(SyncSession session, String metric, String unit, List<Integer> values, int interval, int daysAgo) {
        // A non-positive interval falls back to 30 minutes.
        if (values == null || values.isEmpty()) return; if (interval <= 0) interval = 30;
        long dayStart = TimeUtils.startOfDay(session.startMs, daysAgo, session.timeZone);
        int added = 0;
        for (int i = 0; i < values.size(); i++) {
            Integer value = values.get(i);
            // Zero and 255 mark an empty slot; a value is stamped at its slot end.
            if (value == null || value <= 0 || value == 255) continue;
            // Example: interval 30, slot 3 gives a period from 01:30 to 02:00 of the day, with
            // measuredAt at 02:00.
            long start = dayStart + i * interval * 60_000L;
            long end = start + interval * 60_000L;
            JSObject raw = new JSObject().put("intervalMinute", interval).put("sequence", i).put("historyDaysAgo", daysAgo);
            session.addMetric(metric, value, unit, end, "INTERVAL", start, end, raw);
            added++;
        }
        if (added > 0) CrpBandPlugin.invokeMarkHealthCapability(session.plugin, "ACTIVITY_INTERVALS", true);
    }

    public static void addStepSummary(SyncSession session, CRPStepInfo info, int daysAgo) {
        if (info == null) return;
        long dayStart = TimeUtils.startOfDay(session.startMs, daysAgo, session.timeZone);
        long dayEnd = TimeUtils.nextDay(dayStart, session.timeZone);
        // Past days are stamped one millisecond before their end, today at the session start.
        long observed = daysAgo != 0 ? dayEnd - 1L : session.startMs;
        JSObject raw = new JSObject().put("distance", info.getDistance()).put("time", info.getTime())
            .put("historyDaysAgo", daysAgo);
        // The same raw object is attached to all four readings; zero steps or calories pass
        // addMetric's ranges.
        session.addMetric("STEPS", info.getSteps(), "steps", observed, "DAILY_TOTAL", dayStart, dayEnd, raw);
        session.addMetric("CALORIES", info.getCalories(), "kcal", observed, "DAILY_TOTAL", dayStart, dayEnd, raw);
        session.addMetric("DISTANCE_M", info.getDistance(), "m", observed, "DAILY_TOTAL", dayStart, dayEnd, raw);
        // Active time is recorded only when positive.
        if (info.getTime() > 0) session.addMetric("ACTIVITY_DURATION_MIN", info.getTime(), "min", observed, "DAILY_TOTAL", dayStart, dayEnd, raw);
        // Snapshot values are taken from today only.
        if (daysAgo == 0) {
            if (info.getSteps() >= 0 && info.getSteps() != 255) session.putStat("steps", info.getSteps());
            if (info.getCalories() >= 0 && info.getCalories() != 255) session.putStat("calories", info.getCalories());
            if (info.getDistance() >= 0 && info.getDistance() != 255) session.putStat("distance", info.getDistance());
        }
        CrpBandPlugin.invokeMarkHealthCapability(session.plugin, "ACTIVITY_SUMMARY", true);
    }

    public final void addMetric(String metric, double value, String unit, long measuredAt, String aggregation, long start, long end, JSObject raw) {
        // Normalised by TimeUtils before the checks, so the watermark comparison and the key use
        // the same units.
        measuredAt = TimeUtils.toMillis(measuredAt);
        // Drops implausible times, anything at or before the watermark, non-finite values and 255
        // before the range check.
        if (!isPlausibleTime(measuredAt) || measuredAt <= lastSyncAt || Double.isNaN(value) || Double.isInfinite(value) || value == 255.0) return;
        // Per-metric bounds, for example HEART_RATE 25 is rejected and SPO2 100 kept; metrics not
        // listed only need a non-zero value.
        boolean ok = "HEART_RATE".equals(metric) ? value >= 30 && value <= 240 :
            "SPO2".equals(metric) ? value >= 50 && value <= 100 :
            "BLOOD_PRESSURE_SYS".equals(metric) ? value >= 60 && value <= 260 :
            "BLOOD_PRESSURE_DIA".equals(metric) ? value >= 30 && value <= 200 :
            "TEMPERATURE".equals(metric) ? value >= 30 && value <= 45 :
            "STRESS".equals(metric) ? value > 0 && value <= 100 :
            "HRV".equals(metric) ? value > 0 && value <= 400 :
            "RESPIRATORY_RATE".equals(metric) ? value >= 4 && value <= 80 :
            "STEPS".equals(metric) ? value >= 0 && value <= 200_000 :
            "CALORIES".equals(metric) ? value >= 0 && value <= 30_000 :
            "DISTANCE_M".equals(metric) ? value >= 0 && value <= 1_000_000 :
            "ACTIVITY_DURATION_MIN".equals(metric) ? value >= 0 && value <= 1_440 :
            "SLEEP_DURATION_MIN".equals(metric) ? value > 0 && value <= 1_440 :
            value != 0;
        if (!ok) return;
        // One reading per metric, time and aggregation; later ones replace earlier ones.
        String key = metric + "@" + measuredAt + "@" + aggregation;
        JSObject payload = new JSObject().put("metric", metric).put("value", value).put("unit", unit)
            .put("measuredAt", CrpBandPlugin.invokeIsoUtc(measuredAt)).put("aggregation", aggregation);
        // Callers pass 0 for points, which fails isPlausibleTime, so point readings carry no
        // period fields.
        if (isPlausibleTime(start)) payload.put("periodStartAt", CrpBandPlugin.invokeIsoUtc(start));
        if (isPlausibleTime(end)) payload.put("periodEndAt", CrpBandPlugin.invokeIsoUtc(end));
        if (raw != null) payload.put("raw", raw);
        synchronized (readings) { readings.put(key, payload); }
    }

    public static void addHeartRates(SyncSession session, CRPHeartRateInfo info) {
        if (info == null || info.getHeartRateList() == null) return;
        long start = TimeUtils.toMillis(info.getStartTime());
        // Without a usable start, samples are laid out from today's midnight.
        if (!isPlausibleTime(start)) start = TimeUtils.startOfDay(session.startMs, 0, session.timeZone);
        int interval = Math.max(1, info.getTimeInterval());
        int added = 0;
        List<Integer> heartRates = info.getHeartRateList();
        for (int i = 0; i < heartRates.size(); i++) {
            Integer bpm = heartRates.get(i);
            if (bpm == null || !CrpBandPlugin.invokeOkHr(bpm)) continue;
            // Example: interval 5, index 12 is stamped 60 minutes after the start.
            session.addMetric("HEART_RATE", bpm, "bpm", start + (long) i * interval * 60_000L, "POINT",
                0L, 0L, new JSObject().put("intervalMinute", interval).put("allDay", info.isAllDay()));
            // The snapshot takes each accepted sample in list order, so it ends with the last one,
            // even if addMetric dropped it as older than the watermark.
            session.putStat("heartRate", bpm); added++;
        }
        if (added > 0) { CrpBandPlugin.invokeMarkHealthCapability(session.plugin, "HEART_RATE", true); CrpBandPlugin.invokeMarkHealthCapability(session.plugin, "HEART_RATE_HISTORY", true); }
    }

    // The night is keyed by the SDK date when plausible, else by the requested day.
    public static void addSleep(SyncSession session, CRPSleepInfo info, CRPHistoryDay requestedDay) {
        // A night is accepted only with a total of 1 to 1440 minutes.
        if (info == null || info.getTotalTime() <= 0 || info.getTotalTime() > 1_440) return;
        long dayStart = info.getDate() != null && isPlausibleTime(info.getDate().getTime())
                ? TimeUtils.startOfDay(info.getDate().getTime(), 0, session.timeZone)
            : TimeUtils.startOfDay(session.startMs, CrpBandPlugin.invokeDaysAgo(requestedDay), session.timeZone);
        // Without a usable SDK date, a sync from 20:00 on counts the night as the next day.
        if (info.getDate() == null || !isPlausibleTime(info.getDate().getTime())) {
            Calendar syncStart = Calendar.getInstance(session.timeZone);
            syncStart.setTimeInMillis(session.startMs);
            // Example: a sync at 21:30 that asks for yesterday without an SDK date gets today's
            // midnight, and the night is labelled with today's date.
            if (syncStart.get(Calendar.HOUR_OF_DAY) >= 20) dayStart = TimeUtils.nextDay(dayStart, session.timeZone);
        }
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        dateFormat.setTimeZone(session.timeZone);
        String localDate = dateFormat.format(new Date(dayStart));

        JSArray details = new JSArray();
        long first = Long.MAX_VALUE;
        long last = 0L;
        int detailSequence = 0;
        List<CRPSleepInfo.DetailBean> sdkDetails = info.getDetails();
        if (sdkDetails != null) for (CRPSleepInfo.DetailBean detail : sdkDetails) {
            // Stages with a total outside 1 to 1440 minutes are skipped.
            if (detail == null || detail.getTotalTime() <= 0 || detail.getTotalTime() > 1_440) continue;
            int startMinute = detail.getStartTime();
            int endMinute = detail.getEndTime();
            int total = detail.getTotalTime();
            long detailStart = TimeUtils.atMinute(dayStart, startMinute, session.timeZone);
            long detailEnd = TimeUtils.atMinute(dayStart, endMinute, session.timeZone);
            // An end at or before the start crossed midnight; if the span then
            // disagrees with the reported duration by more than five minutes,
            // the duration wins.
            while (detailEnd <= detailStart) detailEnd = TimeUtils.nextDay(detailEnd, session.timeZone);
            long reportedDuration = total > 0 ? total * 60_000L : 0L;
            // Example: a stage from 23:00 to 07:00 spans 480 minutes; a reported total of 400
            // differs by 80 minutes, so the end becomes 23:00 plus 400 minutes.
            if (reportedDuration > 0 && Math.abs(detailStart + reportedDuration - detailEnd) > 300_000L) {
                detailEnd = detailStart + reportedDuration;
            }
            if (!isPlausibleTime(detailStart) || !isPlausibleTime(detailEnd) || detailEnd <= detailStart) continue;
            JSObject raw = new JSObject().put("sdkType", detail.getType())
                .put("startMinute", detail.getStartTime()).put("endMinute", detail.getEndTime());
            details.put(new JSObject()
                .put("sequence", detailSequence++)
                .put("stage", switch (detail.getType()) {
                    // SDK stage codes 0 to 3 map to these names, and any other code gives UNKNOWN.
                    case 0 -> "AWAKE"; case 1 -> "LIGHT"; case 2 -> "DEEP"; case 3 -> "REM"; default -> "UNKNOWN";
                })
                .put("startedAt", CrpBandPlugin.invokeIsoUtc(detailStart))
                .put("endedAt", CrpBandPlugin.invokeIsoUtc(detailEnd))
                .put("durationSec", detail.getTotalTime() * 60)
                .put("raw", raw));
            first = Math.min(first, detailStart); last = Math.max(last, detailEnd);
        }
        // Without usable details the night ends at 08:00 local time.
        if (first == Long.MAX_VALUE || last <= first) {
            Calendar fallback = Calendar.getInstance(session.timeZone);
            fallback.setTimeInMillis(dayStart);
            fallback.set(Calendar.HOUR_OF_DAY, 8);
            last = fallback.getTimeInMillis();
            first = last - info.getTotalTime() * 60_000L;
        }
        // A night ending at or before the watermark is dropped before any state is changed.
        if (last <= session.lastSyncAt) return;

        JSObject raw = new JSObject()
                .put("sdkDate", info.getDate() == null ? "" : CrpBandPlugin.invokeIsoUtc(info.getDate().getTime()))
                .put("detailCount", details.length());
        int detailCount = details.length();
        // Replies with more detail, and with REM data, replace poorer ones for the same night.
        int priority = detailCount * 10 + (info.getRemTime() > 0 ? 1_000 : 0);
        String key = "crp:sleep:MAIN:" + localDate;
        JSObject sleepSession = new JSObject()
            .put("sourceKey", key)
            .put("kind", "MAIN")
            .put("localDate", localDate)
            .put("startedAt", CrpBandPlugin.invokeIsoUtc(first))
            .put("endedAt", CrpBandPlugin.invokeIsoUtc(last))
            .put("timezoneOffsetMin", session.timeZone.getOffset(first) / 60_000)
            .put("totalSec", info.getTotalTime() * 60)
            .put("deepSec", Math.max(0, info.getRestfulTime()) * 60)
            .put("lightSec", Math.max(0, info.getLightTime()) * 60)
            .put("remSec", Math.max(0, info.getRemTime()) * 60)
            .put("awakeSec", Math.max(0, info.getSoberTime()) * 60)
            .put("stages", details)
            .put("raw", raw);
        synchronized (session.sleepSessions) {
            Integer old = session.sleepPriority.get(key);
            if (old == null || priority >= old) { session.sleepSessions.put(key, sleepSession); session.sleepPriority.put(key, priority); }
        }
        // The snapshot and the duration reading are written even when a richer stored night keeps
        // its place.
        session.putStat("sleepMinutes", info.getTotalTime());
        // The reading is stamped at the night's end and reuses the session key, so it points back
        // to the session.
        session.addMetric("SLEEP_DURATION_MIN", info.getTotalTime(), "min", last, "INTERVAL", first, last,
            new JSObject().put("sourceKey", key));
        CrpBandPlugin.invokeMarkHealthCapability(session.plugin, "SLEEP", true);
        if (details.length() > 0) CrpBandPlugin.invokeMarkHealthCapability(session.plugin, "SLEEP_STAGES", true);
        if (info.getRemTime() > 0) CrpBandPlugin.invokeMarkHealthCapability(session.plugin, "REM_SLEEP", true);
    }

    public static void addSamples(JSArray output, String kind, String unit, List<Integer> values, long start, int durationSec) {
        // Input is skipped only when the list itself is null.
        if (values == null) return;
        for (int i = 0; i < values.size(); i++) {
            Integer value = values.get(i); if (value == null) continue;
            double numeric = value;
            if (Double.isNaN(numeric) || Double.isInfinite(numeric) || value == 255) continue;
            // Heart rate must be 30 to 240 and altitude -500 to 10000; every other kind must be
            // positive.
            boolean ok = "HEART_RATE".equals(kind) ? value >= 30 && value <= 240 : "ALTITUDE".equals(kind) ? value >= -500 && value <= 10_000 : value > 0;
            // Passes the index in the full list, so skipped entries keep their slots and later
            // samples keep their offsets.
            if (ok) addSample(output, kind, unit, value, i, values.size(), start, durationSec);
        }
    }

    // Samples are spread evenly over the duration.
    public static void addSample(JSArray output, String kind, String unit, double value, int index, int count, long start, int durationSec) {
        // Example: 600 s and 11 samples put index 5 at 300 s; a single sample sits at offset 0.
        int offset = count <= 1 ? 0 : (int)Math.round(durationSec * (double)index / (count - 1));
        JSObject sample = new JSObject().put("kind", kind).put("sequence", index)
            .put("value", value).put("unit", unit).put("offsetSec", offset);
        long sampleTime = start + offset * 1000L;
        // recordedAt is set only for a plausible time; offsetSec is always present.
        if (isPlausibleTime(sampleTime)) sample.put("recordedAt", CrpBandPlugin.invokeIsoUtc(sampleTime));
        output.put(sample);
    }

    /**
     * 1 to 100; 255 marks an empty slot.
     */
    public static boolean isValidStress(int value) { return value > 0 && value <= 100 && value != 255; }
    /**
     * 4 to 80 breaths per minute.
     */
    public static boolean isValidRespiratoryRate(int value) { return value >= 4 && value <= 80 && value != 255; }
    public static boolean isValidLocation(CRPGpsPathInfo.Location location) {
        // Paused or signal-less points, out-of-range coordinates and the 0/0 and
        // 200/200 placeholders are rejected.
        if (location == null || location.isNotSingal() || location.isPause()) return false;
        double lat = location.getLatitude(); double lon = location.getLongitude();
        if (Double.isNaN(lat) || Double.isNaN(lon) || Double.isInfinite(lat) || Double.isInfinite(lon)) return false;
        if (lat < -90 || lat > 90 || lon < -180 || lon > 180 || (lat == 0 && lon == 0) || (lat == 200 && lon == 200)) return false;
        return true;
    }
    // Between 2000-01-01 and one day from now.
    public static boolean isPlausibleTime(long epochMs) {
        return epochMs >= 946_684_800_000L && epochMs <= System.currentTimeMillis() + 86_400_000L;
    }
    /**
     * Returns 0 for null, empty or unparsable text, and 0 never passes a "newer than the
     * watermark" check. The shared format is locked because DateFormat is not thread-safe.
     */
    public static long parseIsoTime(String value) {
        if (value == null || value.isEmpty()) return 0L;
        try { synchronized (CrpBandPlugin.getIsoUtcFormat()) { Date parsed = CrpBandPlugin.getIsoUtcFormat().parse(value); return parsed == null ? 0L : parsed.getTime(); } } catch (Throwable ignored) { return 0L; }
    }

    /**
     * Negative values mean absent and are left out of the object.
     */
    public static void putOptional(JSObject object, String key, int value) { if (value >= 0) object.put(key, value); }

    /**
     * Age, in milliseconds since issue, after which pruneDynamic may drop an answered carried
     * read.
     */
    private static final long MAX_CARRIED_AGE_MS = 800L;

    /**
     * Duration is clamped at 0, the time-zone offset is taken at the start instant, and _startMs
     * stays only until attachGpsPoints removes it.
     */
    public final JSObject newSession(String key, String type, long startedAt, long endedAt, int duration, JSObject raw) {
        return new JSObject().put("sourceKey", key).put("type", type)
            .put("startedAt", CrpBandPlugin.invokeIsoUtc(startedAt)).put("endedAt", CrpBandPlugin.invokeIsoUtc(endedAt))
            .put("durationSec", Math.max(0, duration)).put("timezoneOffsetMin", timeZone.getOffset(startedAt) / 60_000)
            .put("samples", new JSArray()).put("gpsPoints", new JSArray()).put("raw", raw)
            .put("_startMs", startedAt);
    }
    /**
     * Same replacement rule as sleep: a higher or equal priority replaces the stored session and
     * its raw data together.
     */
    public final void putWorkout(String key, JSObject session, JSObject raw, int priority) {
        synchronized (workoutSessions) {
            Integer old = workoutPriority.get(key);
            if (old == null || priority >= old) { workoutSessions.put(key, session); workoutRaw.put(key, raw); workoutPriority.put(key, priority); }
        }
    }

}
