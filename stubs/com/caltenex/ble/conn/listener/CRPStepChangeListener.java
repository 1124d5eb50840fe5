// Stand-in for the watch SDK's step listener.
package com.caltenex.ble.conn.listener;

import com.caltenex.ble.conn.bean.CRPStepInfo;
import com.caltenex.ble.conn.type.CRPHistoryDay;

public interface CRPStepChangeListener {
    void onStepChange(CRPStepInfo info);

    void onHistoryStepChange(CRPHistoryDay day, CRPStepInfo info);
}
