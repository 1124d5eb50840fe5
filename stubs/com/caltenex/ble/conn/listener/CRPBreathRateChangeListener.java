// Stand-in for the watch SDK's breath-rate listener.
package com.caltenex.ble.conn.listener;

import com.caltenex.ble.conn.bean.CRPBreathRateInfo;
import com.caltenex.ble.conn.bean.CRPHistoryBreathRateInfo;

import java.util.List;

public interface CRPBreathRateChangeListener {
    void onBreathRate(int value);

    void onHistoryBreathRate(List<CRPHistoryBreathRateInfo> list);

    void onTimingBreathRateState(boolean enabled);

    void onTimingBreathRate(CRPBreathRateInfo info);
}
