// Stand-in for the watch SDK's GPS track listener.
package com.caltenex.ble.conn.listener;

import com.caltenex.ble.conn.bean.CRPGpsPathInfo;
import com.caltenex.ble.conn.bean.CRPHisiliconEpoInfo;
import com.caltenex.ble.conn.type.CRPEpoType;

import java.util.List;

public interface CRPGpsChangeListener {
    void onHistoryGpsPathChange(List<Integer> startTimes);

    void onGpsPathChange(CRPGpsPathInfo info);

    void onLocationChanged(CRPGpsPathInfo.Location location);

    void onUpdateGpsLocationChange();

    void onUpdateEpoChange(CRPEpoType type);

    void onUpdateHisiliconEpoChange(CRPHisiliconEpoInfo info);
}
