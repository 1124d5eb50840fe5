/*
 * Receives band callbacks for find-phone, stress, breath rate and the device function list, and
 * turns them into plugin calls. Find-phone start and end become findPhone events with an active
 * flag of true and false; the other callbacks mark health capabilities. onSupportStress is the
 * only handler that can mark a capability false; all others pass true.
 */
package crpband;

import com.caltenex.ble.conn.bean.CRPBreathRateInfo;
import com.caltenex.ble.conn.bean.CRPFunctionInfo;
import com.caltenex.ble.conn.bean.CRPTimingStressInfo;
import com.caltenex.ble.conn.callback.CRPDeviceFunctionCallback;
import com.caltenex.ble.conn.listener.CRPBreathRateChangeListener;
import com.caltenex.ble.conn.listener.CRPFindPhoneListener;
import com.caltenex.ble.conn.listener.CRPStressListener;
import com.getcapacitor.JSObject;
import com.pridatra.doctor.CrpBandPlugin;

import java.util.List;

public final class DeviceEventListener implements CRPFindPhoneListener, CRPStressListener, CRPBreathRateChangeListener, CRPDeviceFunctionCallback {

    public final CrpBandPlugin plugin;

    public DeviceEventListener(CrpBandPlugin plugin) { this.plugin = plugin; }

    @Override public void onFindPhone() { CrpBandPlugin.invokeNotifyListeners(plugin, "findPhone", new JSObject().put("active", true)); }
    @Override public void onFindPhoneComplete() { CrpBandPlugin.invokeNotifyListeners(plugin, "findPhone", new JSObject().put("active", false)); }

    /**
     * Both stress capabilities follow the device's answer, so a false here can clear what earlier
     * readings marked.
     */
    @Override public void onSupportStress(boolean supported) {
        CrpBandPlugin.invokeMarkHealthCapability(plugin, "STRESS", supported);
        CrpBandPlugin.invokeMarkHealthCapability(plugin, "STRESS_HISTORY", supported);
    }

    @Override public void onStressChange(int stress) {
        // Only readings from 1 to 100 count as evidence of stress support; for example 0 or 101
        // returns without marking.
        if (stress <= 0 || stress > 100 || stress == 255) return;
        CrpBandPlugin.invokeMarkHealthCapability(plugin, "STRESS", true);
    }

    /**
     * Any non-null history list marks STRESS_HISTORY, even an empty one.
     */
    @Override public void onHistoryStressChange(List list) {
        if (list != null) CrpBandPlugin.invokeMarkHealthCapability(plugin, "STRESS_HISTORY", true);
    }

    @Override public void onTimingStressChange(CRPTimingStressInfo info) {
        if (info != null) CrpBandPlugin.invokeMarkHealthCapability(plugin, "STRESS_HISTORY", true);
    }

    /**
     * The enabled value is not read; receiving the callback at all marks STRESS.
     */
    @Override public void onTimingStressStateChange(boolean enabled) {
        CrpBandPlugin.invokeMarkHealthCapability(plugin, "STRESS", true);
    }

    @Override public void onBreathRate(int rate) {
        // Only rates from 4 to 80 mark RESPIRATORY_RATE; for example 3 or 81 returns early.
        if (rate < 4 || rate > 80 || rate == 255) return;
        CrpBandPlugin.invokeMarkHealthCapability(plugin, "RESPIRATORY_RATE", true);
    }

    /**
     * As with stress history, an empty but non-null list is enough.
     */
    @Override public void onHistoryBreathRate(List list) {
        if (list != null) CrpBandPlugin.invokeMarkHealthCapability(plugin, "RESPIRATORY_RATE", true);
    }

    @Override public void onTimingBreathRate(CRPBreathRateInfo info) {
        if (info != null) CrpBandPlugin.invokeMarkHealthCapability(plugin, "RESPIRATORY_RATE", true);
    }

    /**
     * The enabled flag is not read here either.
     */
    @Override public void onTimingBreathRateState(boolean enabled) {
        CrpBandPlugin.invokeMarkHealthCapability(plugin, "RESPIRATORY_RATE", true);
    }

    @Override public void onFunctionChenge(CRPFunctionInfo info) {
        // A null info or a null function list is ignored without marking anything.
        if (info == null || info.getFunctionList() == null) return;
        List<Integer> functionIds = info.getFunctionList();
        // Each function id present adds its capabilities independently: a list of 3 and 7 marks
        // SLEEP, SLEEP_STAGES, SPO2 and SPO2_HISTORY. Duplicates only repeat a mark, and ids
        // outside 2 to 7 mark nothing.
        if (functionIds.contains(2)) {
            CrpBandPlugin.invokeMarkHealthCapability(plugin, "ACTIVITY_SUMMARY", true);
        }
        if (functionIds.contains(3)) {
            CrpBandPlugin.invokeMarkHealthCapability(plugin, "SLEEP", true);
            CrpBandPlugin.invokeMarkHealthCapability(plugin, "SLEEP_STAGES", true);
        }
        if (functionIds.contains(4)) {
            CrpBandPlugin.invokeMarkHealthCapability(plugin, "HEART_RATE", true);
            CrpBandPlugin.invokeMarkHealthCapability(plugin, "HEART_RATE_HISTORY", true);
        }
        if (functionIds.contains(5)) {
            CrpBandPlugin.invokeMarkHealthCapability(plugin, "WORKOUTS", true);
            CrpBandPlugin.invokeMarkHealthCapability(plugin, "WORKOUT_REALTIME", true);
        }
        if (functionIds.contains(6)) {
            CrpBandPlugin.invokeMarkHealthCapability(plugin, "BLOOD_PRESSURE", true);
            CrpBandPlugin.invokeMarkHealthCapability(plugin, "BLOOD_PRESSURE_HISTORY", true);
        }
        if (functionIds.contains(7)) {
            CrpBandPlugin.invokeMarkHealthCapability(plugin, "SPO2", true);
            CrpBandPlugin.invokeMarkHealthCapability(plugin, "SPO2_HISTORY", true);
        }
    }
}
