// Stand-in for the watch SDK's stress listener.
package com.caltenex.ble.conn.listener;

import com.caltenex.ble.conn.bean.CRPHistoryStressInfo;
import com.caltenex.ble.conn.bean.CRPTimingStressInfo;

import java.util.List;

public interface CRPStressListener {
    void onSupportStress(boolean supported);

    void onStressChange(int stress);

    void onHistoryStressChange(List<CRPHistoryStressInfo> list);

    void onTimingStressStateChange(boolean enabled);

    void onTimingStressChange(CRPTimingStressInfo info);
}
