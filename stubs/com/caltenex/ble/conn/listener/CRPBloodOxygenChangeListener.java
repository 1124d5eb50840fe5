// Stand-in for the watch SDK's SpO2 listener.
package com.caltenex.ble.conn.listener;

import com.caltenex.ble.conn.bean.CRPBloodOxygenInfo;
import com.caltenex.ble.conn.bean.CRPHistoryBloodOxygenInfo;

import java.util.List;

public interface CRPBloodOxygenChangeListener {
    void onBloodOxygen(int value);

    void onTimingMeasure(int interval);

    void onContinueState(boolean enabled);

    void onContinueBloodOxygen(CRPBloodOxygenInfo info);

    void onHistoryBloodOxygen(List<CRPHistoryBloodOxygenInfo> list);
}
