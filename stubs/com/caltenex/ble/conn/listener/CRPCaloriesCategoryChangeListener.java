// Stand-in for the watch SDK's calories-by-period listener.
package com.caltenex.ble.conn.listener;

import com.caltenex.ble.conn.bean.CRPCaloriesCategoryInfo;

public interface CRPCaloriesCategoryChangeListener {
    void onCaloriesCategoryChange(CRPCaloriesCategoryInfo info);
}
