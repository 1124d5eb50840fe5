/*
 * Turns the band SDK callbacks of one sync into entries on a shared SyncSession: point and
 * interval metrics, workout sessions, sleep and nap sessions, ECG samples, device details and
 * debug flags. Most handlers first call SyncSession.recordCallback, then drop null input and
 * readings that fail the range checks in CrpBandPlugin or SyncSession, and flag the matching
 * health capability on the plugin. Timestamps come either from the SDK record itself or from a day
 * start computed from session.startMs in session.timeZone, plus fixed slot offsets. Workouts and
 * naps that end at or before session.lastSyncAt are skipped, and history workouts are only queued
 * as detail requests. ECG samples build up across onECGChange calls until the transfer-complete,
 * fail or cancel callback flushes them.
 */
package app.band.sync;

import com.caltenex.ble.conn.bean.CRPBloodOxygenInfo;
import com.caltenex.ble.conn.bean.CRPBreathRateInfo;
import com.caltenex.ble.conn.bean.CRPCaloriesCategoryInfo;
import com.caltenex.ble.conn.bean.CRPDistanceCategoryInfo;
import com.caltenex.ble.conn.bean.CRPHeartRateInfo;
import com.caltenex.ble.conn.bean.CRPHistoryBloodOxygenInfo;
import com.caltenex.ble.conn.bean.CRPHistoryBreathRateInfo;
import com.caltenex.ble.conn.bean.CRPHistoryHeartRateInfo;
import com.caltenex.ble.conn.bean.CRPHistoryStressInfo;
import com.caltenex.ble.conn.bean.CRPHistoryTrainingInfo;
import com.caltenex.ble.conn.bean.CRPMovementHeartRateInfo;
import com.caltenex.ble.conn.bean.CRPNapSleepInfo;
import com.caltenex.ble.conn.bean.CRPPerformanceInsightsInfo;
import com.caltenex.ble.conn.bean.CRPSleepInfo;
import com.caltenex.ble.conn.bean.CRPStepInfo;
import com.caltenex.ble.conn.bean.CRPStepsCategoryInfo;
import com.caltenex.ble.conn.bean.CRPTimingStressInfo;
import com.caltenex.ble.conn.bean.CRPTrainingAdvancedInfo;
import com.caltenex.ble.conn.bean.CRPTrainingInfo;
import com.caltenex.ble.conn.bean.CRPTrainingRealtimeInfo;
import com.caltenex.ble.conn.callback.CRPDeviceFirmwareVersionCallback;
import com.caltenex.ble.conn.listener.CRPBleECGChangeListener;
import com.caltenex.ble.conn.listener.CRPBloodOxygenChangeListener;
import com.caltenex.ble.conn.listener.CRPBreathRateChangeListener;
import com.caltenex.ble.conn.listener.CRPCaloriesCategoryChangeListener;
import com.caltenex.ble.conn.listener.CRPDeviceBatteryListener;
import com.caltenex.ble.conn.listener.CRPDistanceCategoryChangeListener;
import com.caltenex.ble.conn.listener.CRPHeartRateChangeListener;
import com.caltenex.ble.conn.listener.CRPSleepChangeListener;
import com.caltenex.ble.conn.listener.CRPStepChangeListener;
import com.caltenex.ble.conn.listener.CRPStepsCategoryChangeListener;
import com.caltenex.ble.conn.listener.CRPStressListener;
import com.caltenex.ble.conn.listener.CRPTrainingChangeListener;
import com.caltenex.ble.conn.type.CRPCategoryHistoryDay;
import com.caltenex.ble.conn.type.CRPHistoryDay;
import com.caltenex.ble.conn.type.CRPHistoryDynamicRateType;
import com.caltenex.ble.conn.type.CRPStressDate;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.pridatra.doctor.CrpBandPlugin;
import util.TimeUtils;

import java.util.Date;
import java.util.List;

/** All CRP SDK callbacks for one sync session. Most callbacks mark activity and may contribute to heart-rate, SpO2, respiratory-rate, stress, sleep, steps/intervals, workout, or ECG accumulators. */
public final class BandEventListener implements CRPBloodOxygenChangeListener,
            CRPStressListener, CRPBreathRateChangeListener, CRPTrainingChangeListener,
            CRPBleECGChangeListener, CRPDeviceFirmwareVersionCallback,
            CRPDeviceBatteryListener, CRPStepChangeListener,
            CRPStepsCategoryChangeListener, CRPCaloriesCategoryChangeListener,
            CRPDistanceCategoryChangeListener, CRPSleepChangeListener,
            CRPHeartRateChangeListener {
        /**
         * The one session every callback writes into. The listener keeps no other state, so all
         * accumulated data, stats, debug values and locks live on this object, and a listener
         * instance serves exactly the session passed to its constructor.
         */
        public final SyncSession session;

        public BandEventListener(SyncSession session) {
            this.session = session;
        }

        // Heart rate -> metrics

        @Override
        public void onMeasureComplete() {
            // After recording the callback, this schedules the plugin's cleanupSyncResources on
            // the main handler with a 300 ms delay instead of calling it directly, so the cleanup
            // runs on the main thread after this callback has returned.
            SyncSession.recordCallback(session);
            CrpBandPlugin.getMainHandler(session.plugin).postDelayed(
                    () -> session.plugin.cleanupSyncResources(), 300L);
        }

        @Override
        public void on24HourMeasureResult(CRPHeartRateInfo response) {
            SyncSession.recordCallback(session);
            // Heart-rate batches are kept only when the "metrics" domain was requested. Turning
            // the CRPHeartRateInfo into points is left to SyncSession.addHeartRates, which the
            // dynamic-rate overload of onMeasureComplete also uses.
            if (session.domains.contains("metrics")) SyncSession.addHeartRates(session, response);
        }

        @Override
        public void onMeasuring(int value) {
            // A live reading counts as activity only when metrics are requested and invokeOkHr
            // accepts the value, so rejected readings do not call recordCallback. It updates the
            // heartRate stat but adds no metric point, unlike onOnceMeasureComplete.
            if (session.domains.contains("metrics") && CrpBandPlugin.invokeOkHr(value)) {
                SyncSession.recordCallback(session);
                session.putStat("heartRate", value);
                CrpBandPlugin.invokeMarkHealthCapability(session.plugin, "HEART_RATE", true);
            }
        }

        @Override
        public void onOnceMeasureComplete(int value) {
            SyncSession.recordCallback(session);
            if (session.domains.contains("metrics") && CrpBandPlugin.invokeOkHr(value)) {
                // The SDK gives no timestamp for a single measurement, so the point is stamped
                // with the current wall-clock time. The trailing 0L, 0L, null fill the interval
                // start, interval end and raw arguments, which only INTERVAL metrics use.
                session.addMetric("HEART_RATE", value, "bpm", System.currentTimeMillis(),
                        "POINT", 0L, 0L, null);
                session.putStat("heartRate", value);
                CrpBandPlugin.invokeMarkHealthCapability(session.plugin, "HEART_RATE", true);
            }
        }

        @Override
        public void onMeasureComplete(CRPHistoryDynamicRateType type, CRPHeartRateInfo response) {
            SyncSession.recordCallback(session);
            if (session.domains.contains("metrics")) SyncSession.addHeartRates(session, response);
        }

        @Override
        public void onHistoryHeartRate(List<CRPHistoryHeartRateInfo> response) {
            SyncSession.recordCallback(session);
            // Each history entry carries its own date. Entries without a date, or with a rate that
            // invokeOkHr rejects, are dropped while the rest still go in. Both capability flags
            // are set whenever the list is non-null and metrics are requested, even if every entry
            // was dropped.
            if (session.domains.contains("metrics") && response != null) {
                for (CRPHistoryHeartRateInfo item : response) {
                    if (item == null || item.getDate() == null) continue;
                    if (!CrpBandPlugin.invokeOkHr(item.getHr())) continue;
                    session.addMetric("HEART_RATE", item.getHr(), "bpm", item.getDate().getTime(),
                            "POINT", 0L, 0L, null);
                    session.putStat("heartRate", item.getHr());
                }
                CrpBandPlugin.invokeMarkHealthCapability(session.plugin, "HEART_RATE", true);
                CrpBandPlugin.invokeMarkHealthCapability(session.plugin, "HEART_RATE_HISTORY", true);
            }
        }

        // Blood oxygen and respiratory rate -> metrics

        @Override
        public void onBloodOxygen(int value) {
            SyncSession.recordCallback(session);
            // Unlike the heart-rate handlers, the SpO2 handlers do not check session.domains, so
            // oxygen readings are collected whatever domains were requested.
            if (!CrpBandPlugin.invokeOkSpo2(value)) return;
            session.addMetric("SPO2", value, "%", System.currentTimeMillis(), "POINT", 0L, 0L, null);
            session.putStat("spo2", value);
            CrpBandPlugin.invokeMarkHealthCapability(session.plugin, "SPO2", true);
        }

        @Override
        public void onContinueBloodOxygen(CRPBloodOxygenInfo response) {
            SyncSession.recordCallback(session);
            if (response == null || response.getList() == null) return;
            // When the reported start time does not convert to a plausible epoch value, start
            // falls back to the start of the session's own day (zero days back) in the session
            // time zone.
            long start = TimeUtils.toEpochMillis(response.getStartTime());
            if (!SyncSession.isPlausibleTime(start)) start = TimeUtils.dayStart(session.startMs, 0, session.timeZone);
            // An interval of zero or less is raised to one minute. Without this floor, every
            // sample would land exactly on start.
            int interval = Math.max(1, response.getTimeInterval());
            List<Integer> values = response.getList();
            // Counts accepted samples so that the capabilities are flagged only when at least one
            // value passed invokeOkSpo2. An empty or all-invalid list marks nothing.
            int valid = 0;
            for (int index = 0; index < values.size(); index++) {
                Integer value = values.get(index);
                if (value == null || !CrpBandPlugin.invokeOkSpo2(value)) continue;
                // Sample time is start plus index times interval minutes: index 3 at a 5-minute
                // interval lands 15 minutes after start. The long cast keeps the product from
                // overflowing int.
                long measureStart = start + ((long) index * interval) * 60_000L;
                session.addMetric("SPO2", value, "%", measureStart, "POINT", 0L, 0L, null);
                session.putStat("spo2", value);
                valid++;
            }
            if (valid > 0) {
                CrpBandPlugin.invokeMarkHealthCapability(session.plugin, "SPO2", true);
                CrpBandPlugin.invokeMarkHealthCapability(session.plugin, "SPO2_HISTORY", true);
            }
        }

        @Override
        public void onContinueState(boolean enabled) {
            SyncSession.recordCallback(session);
            // Both continuous and timed SpO2 settings callbacks only store the device setting in
            // the debug map and mark SPO2 as supported. No metric is added.
            session.debug.put("continuousSpo2Enabled", enabled);
            CrpBandPlugin.invokeMarkHealthCapability(session.plugin, "SPO2", true);
        }

        @Override
        public void onTimingMeasure(int intervalMinutes) {
            SyncSession.recordCallback(session);
            session.debug.put("timingSpo2Interval", intervalMinutes);
            CrpBandPlugin.invokeMarkHealthCapability(session.plugin, "SPO2", true);
        }

        @Override
        public void onHistoryBloodOxygen(List<CRPHistoryBloodOxygenInfo> response) {
            SyncSession.recordCallback(session);
            if (response == null) return;
            for (CRPHistoryBloodOxygenInfo item : response) {
                if (item == null || item.getDate() == null) continue;
                if (!CrpBandPlugin.invokeOkSpo2(item.getBo())) continue;
                session.addMetric("SPO2", item.getBo(), "%", item.getDate().getTime(),
                        "POINT", 0L, 0L, null);
                session.putStat("spo2", item.getBo());
            }
            CrpBandPlugin.invokeMarkHealthCapability(session.plugin, "SPO2", true);
            CrpBandPlugin.invokeMarkHealthCapability(session.plugin, "SPO2_HISTORY", true);
        }

        @Override
        public void onBreathRate(int value) {
            SyncSession.recordCallback(session);
            // Respiratory readings are bounded by SyncSession.isValidRespiratoryRate, not by the
            // plugin's heart-rate or SpO2 checks. Rejected values still count as callbacks because
            // recordCallback runs first.
            if (!SyncSession.isValidRespiratoryRate(value)) return;
            session.addMetric("RESPIRATORY_RATE", value, "breaths/min",
                    System.currentTimeMillis(), "POINT", 0L, 0L, null);
            session.putStat("respiratoryRate", value);
            CrpBandPlugin.invokeMarkHealthCapability(session.plugin, "RESPIRATORY_RATE", true);
        }

        @Override
        public void onHistoryBreathRate(List<CRPHistoryBreathRateInfo> response) {
            SyncSession.recordCallback(session);
            if (response == null) return;
            for (CRPHistoryBreathRateInfo item : response) {
                if (item == null || item.getDate() == null) continue;
                // Entries are filtered one by one as in the other history handlers.
                // RESPIRATORY_RATE is flagged once the list is non-null, even if nothing was
                // stored.
                if (!SyncSession.isValidRespiratoryRate(item.getBreathRate())) continue;
                session.addMetric("RESPIRATORY_RATE", item.getBreathRate(), "breaths/min",
                        item.getDate().getTime(), "POINT", 0L, 0L, null);
                session.putStat("respiratoryRate", item.getBreathRate());
            }
            CrpBandPlugin.invokeMarkHealthCapability(session.plugin, "RESPIRATORY_RATE", true);
        }

        @Override
        public void onTimingBreathRateState(boolean enabled) {
            SyncSession.recordCallback(session);
            session.debug.put("timingRespiratoryRateEnabled", enabled);
            CrpBandPlugin.invokeMarkHealthCapability(session.plugin, "RESPIRATORY_RATE", true);
        }

        @Override
        public void onTimingBreathRate(CRPBreathRateInfo response) {
            SyncSession.recordCallback(session);
            if (response == null || response.getBreathRateList() == null) return;
            // The SDK history day becomes a day count through invokeDaysAgo, and dayStart is the
            // start of that day in the session time zone, counted back from session.startMs.
            int days = CrpBandPlugin.invokeDaysAgo(response.getHistoryDay());
            long dayStart = TimeUtils.dayStart(session.startMs, days, session.timeZone);
            int valid = 0;
            for (int index = 0; index < response.getBreathRateList().size(); index++) {
                Integer value = response.getBreathRateList().get(index);
                if (value == null) continue;
                if (!SyncSession.isValidRespiratoryRate(value)) continue;
                // The list is read as consecutive 30-minute slots from dayStart. Index 5 covers
                // minutes 150 to 180 of the day, and the metric is stamped with the slot end. A
                // skipped null or invalid entry still takes up its slot, because index counts
                // every list position.
                long intervalStart = dayStart
                        + index * 30L * 60_000L;
                long intervalEnd = intervalStart + 30L * 60_000L;
                // The raw payload records the 30-minute slot width, so a consumer can rebuild the
                // slot without knowing this layout.
                JSObject raw = new JSObject().put("intervalMinute", 30);
                session.addMetric("RESPIRATORY_RATE", value, "breaths/min", intervalEnd,
                        "INTERVAL", intervalStart, intervalEnd, raw);
                session.putStat("respiratoryRate", value);
                valid++;
            }
            if (valid > 0)
                CrpBandPlugin.invokeMarkHealthCapability(session.plugin, "RESPIRATORY_RATE", true);
        }

        // Training -> workouts

        @Override
        public void onTrainingChange(CRPTrainingInfo response) {
            SyncSession.recordCallback(session);
            if (response == null) return;
            // Start and end come from the SDK time values. A record with an implausible start is
            // dropped entirely, while an implausible or backwards end is rebuilt from the valid
            // time.
            long startedAt = TimeUtils.toEpochMillis(response.getStartTime());
            long endedAt = TimeUtils.toEpochMillis(response.getEndTime());
            // Holds the reported valid time in seconds, floored at 0.
            int durationSec = Math.max(0, response.getValidTime());
            if (!SyncSession.isPlausibleTime(startedAt)) return;
            // Example: a valid time of 1,800 s with an unreadable end gives end = start +
            // 1,800,000 ms. If the valid time is also 0, end equals start.
            if (!SyncSession.isPlausibleTime(endedAt) || endedAt < startedAt)
                endedAt = startedAt + durationSec * 1_000L;
            // When the valid time is missing but both times are usable, the duration comes from
            // their difference. An end 95,500 ms after start gives 95 s because integer division
            // truncates. The Math.min cap keeps the int cast from wrapping on very long spans.
            if (durationSec <= 0 && endedAt > startedAt)
                durationSec = (int) Math.min(Integer.MAX_VALUE,
                        (endedAt - startedAt) / 1_000L);
            // This check runs after the end-time repair, so a rebuilt end decides whether the
            // workout is new. A record ending exactly at lastSyncAt is skipped.
            if (endedAt <= session.lastSyncAt) return;
            // The key is the start time in whole minutes. A start of 1,700,000,040,000 ms gives
            // "crp:workout:28333334". Any two records starting within the same minute share a key,
            // including a movement record from onMovementMeasureResult.
            String sourceKey = "crp:workout:" + (startedAt / 60_000L);
            // The same raw object is passed to newSession and later to putWorkout, and the
            // advanced block is added to it further down. Anything put into raw after newSession
            // is therefore still part of what putWorkout receives.
            JSObject raw = new JSObject().put("source", "training").put("id",
                    response.getId()).put("sdkType", response.getType());
            JSObject workout = session.newSession(sourceKey, String.valueOf(response.getType()),
                    startedAt, endedAt, durationSec, raw);
            workout.put("vendorWorkoutId", String.valueOf(response.getId()));
            SyncSession.putOptional(workout, "steps", response.getSteps());
            SyncSession.putOptional(workout, "distanceM", response.getDistance());
            SyncSession.putOptional(workout, "caloriesKcal", response.getCalories());
            // One JSArray collects every series, each tagged with its metric name and unit.
            // SyncSession.addSamples receives the workout start and duration to place each series
            // in time.
            JSArray samples = new JSArray();
            SyncSession.addSamples(samples, "HEART_RATE", "bpm",
                    response.getHrList(), startedAt, durationSec);
            SyncSession.addSamples(samples, "STEPS", "steps",
                    response.getStepsList(), startedAt, durationSec);
            SyncSession.addSamples(samples, "DISTANCE", "m",
                    response.getDistanceList(), startedAt, durationSec);
            SyncSession.addSamples(samples, "ALTITUDE", "m",
                    response.getAltitudeList(), startedAt, durationSec);
            SyncSession.addSamples(samples, "VERTICAL_OSCILLATION", "mm",
                    response.getVerticalOscillationList(), startedAt, durationSec);
            SyncSession.addSamples(samples, "GROUND_CONTACT_TIME", "ms",
                    response.getGctList(), startedAt, durationSec);
            SyncSession.addSamples(samples, "POWER", "W",
                    response.getPowerList(), startedAt, durationSec);
            // Balance values are filtered here instead of in addSamples. Null, NaN, infinite, zero
            // or negative values and exactly 255 are skipped. Each kept value passes its own index
            // and the full list size, so its placement follows its position in the unfiltered
            // list.
            List<Float> balances = response.getBalanceList();
            if (balances != null) {
                for (int index = 0; index < balances.size(); index++) {
                    Float value = balances.get(index);
                    if (value == null || value.isNaN() || value.isInfinite()
                            || value <= 0 || value == 255) continue;
                    SyncSession.addSample(samples, "BALANCE", "%", value, index, balances.size(), startedAt, durationSec);
                }
            }
            SyncSession.addSamples(samples, "SWIM_COUNT", "count",
                    response.getSwimCountList(), startedAt, durationSec);
            workout.put("samples", samples);
            List<Integer> heartRates = response.getHrList();
            if (heartRates != null) {
                // Min starts at Integer.MAX_VALUE and max at 0, so the first accepted reading sets
                // both. The stats are written only when at least one reading passed invokeOkHr, so
                // an all-invalid list never writes these starting values.
                int minHeartRate = Integer.MAX_VALUE;
                int maxHeartRate = 0;
                long sumHeartRates = 0;
                int valid = 0;
                for (Integer value : heartRates) {
                    if (value == null || !CrpBandPlugin.invokeOkHr(value)) continue;
                    minHeartRate = Math.min(minHeartRate, value);
                    maxHeartRate = Math.max(maxHeartRate, value);
                    sumHeartRates += value;
                    valid++;
                }
                if (valid > 0) {
                    // The sum is a long, and the float division rounds to the nearest int. For
                    // example, 60, 70 and 81 give 211 / 3 = 70.33, which becomes 70.
                    workout.put("avgHeartRate", Math.round(sumHeartRates / (float) valid));
                    workout.put("minHeartRate", minHeartRate);
                    workout.put("maxHeartRate", maxHeartRate);
                }
            }
            CRPTrainingAdvancedInfo advanced = response.getAdvancedInfo();
            if (advanced != null) {
                // Every advanced field is copied as reported into a vendor object stored under
                // raw.advanced. The per-sport sub-objects below are added only when the SDK
                // provides them.
                JSObject vendor = new JSObject()
                        .put("trainingType", advanced.getTrainingType())
                        .put("aerobicPower", advanced.getAerobicPower())
                        .put("anaerobicPower", advanced.getAnaerobicPower())
                        .put("aerobicEffect", advanced.getAerobicEffect())
                        .put("anaerobicEffect", advanced.getAnaerobicEffect())
                        .put("trainingLoad", advanced.getTrainingLoad())
                        .put("fat", advanced.getFat())
                        .put("carbohydrate", advanced.getCarbohydrate())
                        .put("recoveryTime", advanced.getRecoveryTime())
                        .put("trainingState", advanced.getTrainingState())
                        .put("triathlonTime", advanced.getTriathlonTime())
                        .put("triathlonType", advanced.getTriathlonType())
                        .put("calories", advanced.getCalories());
                if (advanced.getWalkingInfo() != null)
                    vendor.put("walking", new JSObject()
                            .put("averageStepFrequency", advanced.getWalkingInfo()
                                    .getAverageStepFrequency())
                            .put("averageStepLength", advanced.getWalkingInfo()
                                    .getAverageStepLength())
                            .put("averageSpeed", advanced.getWalkingInfo()
                                    .getAverageSpeed()));
                if (advanced.getRunningInfo() != null)
                    vendor.put("running", new JSObject()
                            .put("averageTouchDownTime", advanced.getRunningInfo()
                                    .getAverageTouchDownTime())
                            .put("averageShakeAmplitude", advanced.getRunningInfo()
                                    .getAverageShakeAmplitude())
                            .put("averagePower", advanced.getRunningInfo().getAveragePower())
                            .put("averageStepLength", advanced.getRunningInfo().getAverageStepLength())
                            .put("averageBalance", advanced.getRunningInfo().getAverageBalance())
                            .put("averageStepFrequency", advanced.getRunningInfo().getAverageStepFrequency())
                            .put("averageSpeed", advanced.getRunningInfo().getAverageSpeed())
                            .put("maxOxygenIntake", advanced.getRunningInfo().getMaxOxygenIntake())
                            .put("maxOxygenState", advanced.getRunningInfo().getMaxOxygenState()));
                if (advanced.getCyclingInfo() != null)
                    vendor.put("cycling", new JSObject()
                            .put("averageSpeed", advanced.getCyclingInfo().getAverageSpeed())
                            .put("maxOxygenIntake", advanced.getCyclingInfo().getMaxOxygenIntake())
                            .put("maxOxygenState", advanced.getCyclingInfo().getMaxOxygenState()));
                if (advanced.getClimbingInfo() != null)
                    vendor.put("climbing", new JSObject()
                            .put("averageStepFrequency", advanced.getClimbingInfo()
                                    .getAverageStepFrequency()));
                if (advanced.getSwimmingInfo() != null)
                    vendor.put("swimming", new JSObject()
                            .put("freeSwimming", advanced.getSwimmingInfo().getFreeSwimming())
                            .put("frogSwimming", advanced.getSwimmingInfo().getFrogSwimming())
                            .put("backstroke", advanced.getSwimmingInfo().getBackstroke())
                            .put("butterflySwimming", advanced.getSwimmingInfo().getButterflySwimming())
                            .put("mainSwimmingPose", advanced.getSwimmingInfo().getMainSwimmingPose())
                            .put("swolf", advanced.getSwimmingInfo().getSwolf())
                            .put("trainingRound", advanced.getSwimmingInfo().getTrainingRound())
                            .put("totalSwimmingTimes", advanced.getSwimmingInfo().getTotalSwimmingTimes())
                            .put("poolLength", advanced.getSwimmingInfo().getPoolLength()));
                if (advanced.getRowingMachineInfo() != null)
                    vendor.put("rowingMachine", new JSObject()
                            .put("rowingFrequency", advanced.getRowingMachineInfo().getRowingFrequency())
                            .put("rowingTimes", advanced.getRowingMachineInfo().getRowingTimes()));
                if (advanced.getSkippingInfo() != null)
                    vendor.put("skipping", new JSObject()
                            .put("totalSkippingTimes", advanced.getSkippingInfo().getTotalSkippingTimes())
                            .put("maxConsecutiveSkippingTimes", advanced.getSkippingInfo().getMaxConsecutiveSkippingTimes())
                            .put("skippingRopeTimes", advanced.getSkippingInfo().getSkippingRopeTimes())
                            .put("averageSkippingTimes", advanced.getSkippingInfo().getAverageSkippingTimes()));
                if (advanced.getDumbbellInfo() != null)
                    vendor.put("dumbbell", new JSObject().put("totalDumbbellTimes", advanced.getDumbbellInfo().getTotalDumbbellTimes()));
                if (advanced.getEllipticalMachineInfo() != null)
                    vendor.put("ellipticalMachine", new JSObject().put("stepFrequency", advanced.getEllipticalMachineInfo().getStepFrequency()));
                raw.put("advanced", vendor);
                // Only a training load and a recovery time above zero and not 255 become top-level
                // workout fields. Recovery is multiplied by 60, so a reported 90 becomes a
                // recoverySec of 5,400.
                if (advanced.getTrainingLoad() > 0 && advanced.getTrainingLoad() != 255)
                    workout.put("trainingLoad", advanced.getTrainingLoad());
                if (advanced.getRecoveryTime() > 0 && advanced.getRecoveryTime() != 255)
                    workout.put("recoverySec", advanced.getRecoveryTime() * 60);
                // VO2 max takes the running maxOxygenIntake when it is positive, otherwise the
                // cycling one when positive, otherwise 0. Only values strictly between 0 and 100
                // are written to the workout.
                double vo2max = advanced.getRunningInfo() != null
                        && advanced.getRunningInfo().getMaxOxygenIntake() > 0
                        ? advanced.getRunningInfo().getMaxOxygenIntake()
                        : advanced.getCyclingInfo() != null
                        && advanced.getCyclingInfo().getMaxOxygenIntake() > 0
                        ? advanced.getCyclingInfo().getMaxOxygenIntake() : 0;
                if (vo2max > 0 && vo2max < 100) workout.put("vo2Max", vo2max);
                CrpBandPlugin.invokeMarkHealthCapability(session.plugin, "ADVANCED_TRAINING", true);
            }
            // The last argument is 1,000 plus the sample count, plus 100 when advanced info
            // exists. For example, 240 samples with advanced info give 1,340. A movement record
            // under the same key passes 1.
            session.putWorkout(sourceKey, workout, raw,
                    1_000 + samples.length() + (advanced == null ? 0 : 100));
            CrpBandPlugin.invokeMarkHealthCapability(session.plugin, "WORKOUTS", true);
        }

        @Override
        public void onRealtimeTrainingChange(CRPTrainingRealtimeInfo info) {
            SyncSession.recordCallback(session);
            if (info == null) return;
            CrpBandPlugin.invokeMarkHealthCapability(session.plugin, "WORKOUT_REALTIME", true);
            // Realtime training data is not stored in the session. It is sent at once as a
            // "measuring" event through invokeNotifyOnMain, with the start as an ISO UTC string.
            // Heart rate is included only if invokeOkHr accepts it, and negative steps, time,
            // distance or calories are omitted.
            JSObject payload = new JSObject().put("metric", "workout")
                    .put("state", info.getState())
                    .put("startedAt", CrpBandPlugin.invokeIsoUtc(TimeUtils.toEpochMillis(info.getStartTime())));
            if (CrpBandPlugin.invokeOkHr(info.getHeartrate()))
                payload.put("heartRate", info.getHeartrate());
            if (info.getSteps() >= 0)
                payload.put("steps", info.getSteps());
            if (info.getTrainingTime() >= 0)
                payload.put("durationSec", info.getTrainingTime());
            if (info.getDistance() >= 0)
                payload.put("distanceM", info.getDistance());
            if (info.getCalories() >= 0)
                payload.put("caloriesKcal", info.getCalories());
            CrpBandPlugin.invokeNotifyOnMain(session.plugin, "measuring", payload);
        }

        @Override
        public void onHistoryTrainingChange(List<CRPHistoryTrainingInfo> historyTrainingInfos) {
            SyncSession.recordCallback(session);
            // WORKOUTS is flagged before the null check, so even a null history list marks the
            // capability.
            CrpBandPlugin.invokeMarkHealthCapability(session.plugin, "WORKOUTS", true);
            if (historyTrainingInfos == null) return;
            for (CRPHistoryTrainingInfo info : historyTrainingInfos) {
                if (info == null) continue;
                long start = TimeUtils.toEpochMillis(info.getStartTime());
                // An item is skipped only when both lastSyncAt and its start are positive and the
                // start is not after lastSyncAt. With lastSyncAt 0, or a start that converts to 0,
                // the item is queued. Queued requests are keyed "workout.detail." plus the SDK id.
                if (session.lastSyncAt > 0 && start > 0 && start <= session.lastSyncAt) continue;
                SyncSession.enqueueDetail(session, "workout.detail." + info.getId());
            }
        }

        @Override
        public void onMovementMeasureResult(List<CRPMovementHeartRateInfo> response) {
            SyncSession.recordCallback(session);
            // Unlike onTrainingChange, movement results are kept only when the "workouts" domain
            // was requested.
            if (!session.domains.contains("workouts") || response == null) return;
            for (CRPMovementHeartRateInfo item : response) {
                if (item == null) continue;
                long startedAt = TimeUtils.toEpochMillis(item.getStartTime());
                long endedAt = TimeUtils.toEpochMillis(item.getEndTime());
                // End-time repair and the lastSyncAt filter match onTrainingChange, but the
                // duration is not derived from the two times here. A record with zero valid time
                // keeps durationSec 0 even when its end is usable.
                int durationSec = Math.max(0, item.getValidTime());
                if (!SyncSession.isPlausibleTime(startedAt)) continue;
                if (!SyncSession.isPlausibleTime(endedAt) || endedAt < startedAt)
                    endedAt = startedAt + durationSec * 1_000L;
                if (endedAt <= session.lastSyncAt) continue;
                String sourceKey = "crp:workout:" + (startedAt / 60_000L);
                JSObject raw = new JSObject().put("source", "movement");
                JSObject workout = session.newSession(sourceKey, String.valueOf(item.getType()),
                        startedAt, endedAt, durationSec, raw);
                SyncSession.putOptional(workout, "steps", item.getSteps());
                SyncSession.putOptional(workout, "distanceM", item.getDistance());
                SyncSession.putOptional(workout, "caloriesKcal", item.getCalories());
                session.putWorkout(sourceKey, workout, raw, 1);
                CrpBandPlugin.invokeMarkHealthCapability(session.plugin, "WORKOUTS", true);
            }
            CrpBandPlugin.invokeMarkHealthCapability(session.plugin, "WORKOUTS", true);
        }

        // Summary data -> steps, intervals, sleep, stress

        @Override
        public void onStepChange(CRPStepInfo response) {
            SyncSession.recordCallback(session);
            // Live step data counts as today (0 days back). The history variant converts its SDK
            // day through invokeDaysAgo, and both feed the same SyncSession.addStepSummary.
            SyncSession.addStepSummary(session, response, 0);
        }

        @Override
        public void onHistoryStepChange(CRPHistoryDay day, CRPStepInfo response) {
            SyncSession.recordCallback(session);
            SyncSession.addStepSummary(session, response, CrpBandPlugin.invokeDaysAgo(day));
        }

        @Override
        public void onStepsCategoryChange(CRPStepsCategoryInfo response) {
            SyncSession.recordCallback(session);
            if (response == null) return;
            // Category lists become interval series through SyncSession.addIntervals. YESTERDAY
            // maps to one day back and any other value to today. Steps reads getDateType, while
            // calories and distance read getHistoryDay.
            SyncSession.addIntervals(session, "STEPS", "steps", response.getStepsList(),
                    response.getTimeInterval(),
                    response.getDateType() == CRPCategoryHistoryDay.YESTERDAY ? 1 : 0);
        }

        @Override
        public void onCaloriesCategoryChange(CRPCaloriesCategoryInfo response) {
            SyncSession.recordCallback(session);
            if (response == null) return;
            SyncSession.addIntervals(session, "CALORIES", "kcal", response.getCaloriesList(),
                    response.getTimeInterval(),
                    response.getHistoryDay() == CRPCategoryHistoryDay.YESTERDAY ? 1 : 0);
        }

        @Override
        public void onDistanceCategoryChange(CRPDistanceCategoryInfo response) {
            SyncSession.recordCallback(session);
            if (response == null) return;
            SyncSession.addIntervals(session, "DISTANCE_M", "m", response.getDistanceList(),
                    response.getTimeInterval(),
                    response.getHistoryDay() == CRPCategoryHistoryDay.YESTERDAY ? 1 : 0);
        }

        @Override
        public void onSleepChange(CRPSleepInfo response) {
            SyncSession.recordCallback(session);
            // Live sleep data is passed as CRPHistoryDay.TODAY, so it goes through the same
            // addSleep path as history sleep.
            SyncSession.addSleep(session, response, CRPHistoryDay.TODAY);
        }

        @Override
        public void onHistorySleepChange(CRPHistoryDay day, CRPSleepInfo response) {
            SyncSession.recordCallback(session);
            SyncSession.addSleep(session, response, day);
        }

        @Override
        public void onTimingStressChange(CRPTimingStressInfo response) {
            SyncSession.recordCallback(session);
            if (response == null || response.getList() == null) return;
            // Only CRPStressDate.YESTERDAY maps to one day back, and every other date maps to
            // today. Values then fill the same 30-minute slot layout as onTimingBreathRate,
            // stamped at the slot end with an empty unit.
            int days = response.getDate() == CRPStressDate.YESTERDAY ? 1 : 0;
            long dayStart = TimeUtils.dayStart(session.startMs, days, session.timeZone);
            int valid = 0;
            for (int index = 0; index < response.getList().size(); index++) {
                Integer value = response.getList().get(index);
                if (value == null) continue;
                if (!SyncSession.isValidStress(value)) continue;
                long slotStart = dayStart
                        + index * 30L * 60_000L;
                long slotEnd = slotStart + 30L * 60_000L;
                JSObject raw = new JSObject().put("intervalMinute", 30);
                session.addMetric("STRESS", value, "", slotEnd, "INTERVAL",
                        slotStart, slotEnd, raw);
                session.putStat("stress", value);
                valid++;
            }
            if (valid > 0) {
                CrpBandPlugin.invokeMarkHealthCapability(session.plugin, "STRESS", true);
                CrpBandPlugin.invokeMarkHealthCapability(session.plugin, "STRESS_HISTORY", true);
            }
        }

        @Override
        public void onHistoryNapSleepChange(CRPHistoryDay day,
                List<CRPNapSleepInfo> response) {
            SyncSession.recordCallback(session);
            // NAP_SLEEP is flagged before the null check. SLEEP is flagged only once at least one
            // nap has been stored.
            CrpBandPlugin.invokeMarkHealthCapability(session.plugin, "NAP_SLEEP", true);
            if (response == null) return;
            int days = CrpBandPlugin.invokeDaysAgo(day);
            long dayStart = TimeUtils.dayStart(session.startMs, days, session.timeZone);
            // Formats dayStart as yyyy-MM-dd in the session time zone. The anonymous subclass's
            // initializer sets the zone before format runs. A new formatter is made per call,
            // since SimpleDateFormat instances are not thread-safe.
            String localDate = new java.text.SimpleDateFormat("yyyy-MM-dd",
                    java.util.Locale.US) {{
                        setTimeZone(session.timeZone);
                    }}.format(new java.util.Date(dayStart));
            int valid = 0;
            for (CRPNapSleepInfo item : response) {
                // Naps must report a total between 1 and 720 minutes, and anything else is
                // skipped.
                if (item == null || item.getTotalTime() <= 0 || item.getTotalTime() > 720)
                    continue;
                int startMinute = item.getStartTime();
                int endMinute = item.getEndTime();
                int expectedDuration = item.getTotalTime();
                // Start and end are minute-of-day values placed on dayStart in the session time
                // zone.
                long startedAt = TimeUtils.atMinuteOfDay(dayStart, startMinute, session.timeZone);
                long endedAt = TimeUtils.atMinuteOfDay(dayStart, endMinute, session.timeZone);
                // a nap that ends at or before its start crosses midnight
                while (endedAt <= startedAt)
                    endedAt = TimeUtils.nextDay(endedAt, session.timeZone);
                // Example: start minute 1,380 and end minute 60 first put the end on the next day,
                // giving 120 minutes. If the reported total is 90, the 30-minute gap exceeds the
                // 5-minute tolerance, so the end is reset to start + 90 minutes.
                if (expectedDuration > 0
                        && Math.abs(endedAt - startedAt - expectedDuration * 60_000L)
                        > 5 * 60_000L)
                    endedAt = startedAt + expectedDuration * 60_000L;
                // Plausibility and the lastSyncAt filter are applied after the end has been
                // adjusted, so the corrected end decides whether the nap is new.
                if (!SyncSession.isPlausibleTime(startedAt)
                        || !SyncSession.isPlausibleTime(endedAt)
                        || endedAt <= session.lastSyncAt) continue;
                // The key combines the local date with the raw start and end minutes. A nap
                // reported again maps to the same sleepSessions entry and replaces it.
                String sourceKey = "crp:sleep:NAP:" + localDate + ":"
                        + item.getStartTime() + ":" + item.getEndTime();
                JSObject itemRaw = new JSObject().put("startMinute", item.getStartTime())
                        .put("endMinute", item.getEndTime());
                // The whole nap becomes a single LIGHT stage at sequence 0. totalSec and lightSec
                // are both the total times 60. The offset is stored in minutes, so a zone at
                // UTC+5:30 gives 330.
                JSObject stage = new JSObject().put("sequence", 0).put("stage", "LIGHT")
                        .put("startedAt", CrpBandPlugin.invokeIsoUtc(startedAt))
                        .put("endedAt", CrpBandPlugin.invokeIsoUtc(endedAt))
                        .put("durationSec", item.getTotalTime() * 60).put("raw", itemRaw);
                JSObject sleep = new JSObject().put("sourceKey", sourceKey).put("kind", "NAP")
                        .put("localDate", localDate).put("startedAt", CrpBandPlugin.invokeIsoUtc(startedAt))
                        .put("endedAt", CrpBandPlugin.invokeIsoUtc(endedAt))
                        .put("timezoneOffsetMin", session.timeZone.getOffset(startedAt) / 60_000)
                        .put("totalSec", item.getTotalTime() * 60).put("lightSec", item.getTotalTime() * 60)
                        .put("stages", new JSArray().put(stage)).put("raw", itemRaw);
                // The put synchronizes on the map itself, so any other code writing sleepSessions
                // must lock the same object to stay consistent with this put.
                synchronized(session.sleepSessions) {
                    session.sleepSessions.put(sourceKey, sleep);
                }
                valid++;
            }
            if (valid > 0) {
                CrpBandPlugin.invokeMarkHealthCapability(session.plugin, "SLEEP", true);
                CrpBandPlugin.invokeMarkHealthCapability(session.plugin, "NAP_SLEEP", true);
            }
        }

        @Override
        public void onStressChange(int value) {
            SyncSession.recordCallback(session);
            // Stress values are bounded by SyncSession.isValidStress. The live value is stamped
            // with the current time because the SDK passes none.
            if (!SyncSession.isValidStress(value)) return;
            session.addMetric("STRESS", value, "", System.currentTimeMillis(), "POINT", 0L, 0L, null);
            session.putStat("stress", value);
            CrpBandPlugin.invokeMarkHealthCapability(session.plugin, "STRESS", true);
        }

        @Override
        public void onHistoryStressChange(List<CRPHistoryStressInfo> response) {
            SyncSession.recordCallback(session);
            if (response == null) return;
            for (CRPHistoryStressInfo item : response) {
                if (item == null || item.getDate() == null) continue;
                // Entries lacking a date or failing isValidStress are skipped. Both stress
                // capabilities are flagged for any non-null list.
                if (!SyncSession.isValidStress(item.getStress())) continue;
                session.addMetric("STRESS", item.getStress(), "", item.getDate().getTime(),
                        "POINT", 0L, 0L, null);
                session.putStat("stress", item.getStress());
            }
            CrpBandPlugin.invokeMarkHealthCapability(session.plugin, "STRESS", true);
            CrpBandPlugin.invokeMarkHealthCapability(session.plugin, "STRESS_HISTORY", true);
        }

        @Override
        public void onTimingStressStateChange(boolean enabled) {
            SyncSession.recordCallback(session);
            // Stores only the timed-stress setting in debug and marks STRESS as supported. No
            // metric is added.
            session.debug.put("timingStressEnabled", enabled);
            CrpBandPlugin.invokeMarkHealthCapability(session.plugin, "STRESS", true);
        }

        @Override
        public void onSupportStress(boolean supported) {
            SyncSession.recordCallback(session);
            // The device answer is passed through for both STRESS and STRESS_HISTORY. This is the
            // only handler here that can report a capability as false.
            CrpBandPlugin.invokeMarkHealthCapability(session.plugin, "STRESS", supported);
            CrpBandPlugin.invokeMarkHealthCapability(session.plugin, "STRESS_HISTORY", supported);
        }

        // Performance insights

        @Override
        public void onPerformanceInsightsChange(CRPPerformanceInsightsInfo response) {
            SyncSession.recordCallback(session);
            // A null response sets insights to null, replacing any earlier value. Otherwise every
            // field is copied as reported, and ADVANCED_TRAINING is flagged.
            session.insights = response == null ? null : new JSObject()
                    .put("maxOxygenIntake", response.getMaxOxygenIntake())
                    .put("lactateSpeed", response.getLactateSpeed())
                    .put("lactateHeartRate", response.getLactateHeartRate())
                    .put("age", response.getAge())
                    .put("ageEvaluationCoefficient", response.getAgeEvaluationCoefficient())
                    .put("currentLoad", response.getCurrentLoad())
                    .put("shortTermLoad", response.getShortTermLoad())
                    .put("longTermLoad", response.getLongTermLoad())
                    .put("trainingLoadLevel", response.getTrainingLoadLevel())
                    .put("trainingLoadFactor", response.getTrainingLoadFactor())
                    .put("recoveryTime", response.getRecoveryTime())
                    .put("trainingEndTime", response.getTrainingEndTime())
                    .put("carbohydrateConsumptionPercentage",
                            response.getCarbohydrateConsumptionPercentage())
                    .put("fatConsumptionPercentage",
                            response.getFatConsumptionPercentage())
                    .put("metabolicCoefficient", response.getMetabolicCoefficient());
            if (response != null) {
                CrpBandPlugin.invokeMarkHealthCapability(session.plugin, "ADVANCED_TRAINING", true);
            }
        }

        // ECG

        @Override
        public void onECGChange(int[] values) {
            SyncSession.recordCallback(session);
            CrpBandPlugin.invokeMarkHealthCapability(session.plugin, "ECG", true);
            CrpBandPlugin.invokeMarkHealthCapability(session.plugin, "ECG_HISTORY", true);
            // Only the first batch of a transfer sets pendingEcgTime, while it is still zero or
            // less. This stamps the recording with the time streaming began, and later batches
            // leave the stamp unchanged.
            if (session.pendingEcgTime <= 0)
                session.pendingEcgTime = System.currentTimeMillis();
            JSArray batch = new JSArray();
            if (values != null) {
                // Appends under the ecgSamples monitor, so a flush running on another thread sees
                // whole batches. The separate batch array is what gets forwarded to the plugin.
                synchronized(session.ecgSamples) {
                    for (int value : values) {
                        session.ecgSamples.add(value);
                        batch.put(value);
                    }
                }
            }
            // A batch is always sent, empty when values is null, and flagged historical.
            CrpBandPlugin.invokeNotifyOnMain(session.plugin, "ecgData",
                    new JSObject().put("data", batch).put("historical", true));
        }

        @Override
        public void onTransCpmplete(Date date) {
            SyncSession.recordCallback(session);
            // A completed transfer flushes with the device-reported date, true and "history". Fail
            // and cancel flush with a null date, false and their own reason string. How flushEcg
            // uses these arguments is defined on SyncSession.
            session.flushEcg(date, true, "history");
        }

        @Override
        public void onFail() {
            SyncSession.recordCallback(session);
            session.flushEcg(null, false, "failed");
        }

        @Override
        public void onCancel() {
            SyncSession.recordCallback(session);
            session.flushEcg(null, false, "cancelled");
        }

        // Device and subscription state

        @Override
        public void onDeviceFirmwareVersion(String version) {
            SyncSession.recordCallback(session);
            // A null or blank firmware string is ignored, so it leaves any stored firmware value
            // untouched.
            if (version != null && !version.trim().isEmpty())
                session.device.put("firmware", version);
        }

        @Override
        public void onDeviceBattery(int battery) {
            SyncSession.recordCallback(session);
            // Negative values and 255 are skipped. Values above 100 are stored as 100 and also set
            // batteryCharging in debug, so a reported 104 gives batteryPercent 100 with the
            // charging flag.
            if (battery >= 0 && battery != 255) {
                session.device.put("batteryPercent", Math.min(100, battery));
                if (battery > 100) session.debug.put("batteryCharging", true);
            }
        }

        @Override
        public void onSubscribe(boolean supported) {
            // Only records whether the battery subscription is supported in the debug map, and
            // does not call recordCallback.
            session.debug.put("batterySubscribed", supported);
        }
}
