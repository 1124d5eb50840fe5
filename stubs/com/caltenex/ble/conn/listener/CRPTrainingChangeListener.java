// Stand-in for the watch SDK's workout (training) history listener.
package com.caltenex.ble.conn.listener;

import com.caltenex.ble.conn.bean.CRPHistoryTrainingInfo;
import com.caltenex.ble.conn.bean.CRPPerformanceInsightsInfo;
import com.caltenex.ble.conn.bean.CRPTrainingInfo;
import com.caltenex.ble.conn.bean.CRPTrainingRealtimeInfo;

import java.util.List;

public interface CRPTrainingChangeListener {
    void onHistoryTrainingChange(List<CRPHistoryTrainingInfo> list);

    void onTrainingChange(CRPTrainingInfo info);

    void onRealtimeTrainingChange(CRPTrainingRealtimeInfo info);

    void onPerformanceInsightsChange(CRPPerformanceInsightsInfo info);
}
