// Stand-in for the watch SDK's sleep listener.
package com.caltenex.ble.conn.listener;

import com.caltenex.ble.conn.bean.CRPNapSleepInfo;
import com.caltenex.ble.conn.bean.CRPSleepInfo;
import com.caltenex.ble.conn.type.CRPHistoryDay;

import java.util.List;

public interface CRPSleepChangeListener {
    void onSleepChange(CRPSleepInfo info);

    void onHistorySleepChange(CRPHistoryDay day, CRPSleepInfo info);

    void onHistoryNapSleepChange(CRPHistoryDay day, List<CRPNapSleepInfo> list);
}
