// Stand-in for the watch SDK's distance-by-period listener.
package com.caltenex.ble.conn.listener;

import com.caltenex.ble.conn.bean.CRPDistanceCategoryInfo;

public interface CRPDistanceCategoryChangeListener {
    void onDistanceCategoryChange(CRPDistanceCategoryInfo info);
}
