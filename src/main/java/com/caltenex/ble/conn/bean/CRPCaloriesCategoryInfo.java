/*
 * Read-only calorie series for one history day, with one value per timeInterval minutes. With
 * 60-minute steps, a full day would hold 24 values.
 */
package com.caltenex.ble.conn.bean;

import com.caltenex.ble.conn.type.CRPCategoryHistoryDay;

import java.util.List;

/**
 * 卡路里分类数据
 */
public class CRPCaloriesCategoryInfo {
    /** 历史记录哪一天的数据 */
    private CRPCategoryHistoryDay historyDay;
    /** 时间间隔（分钟） */
    private int timeInterval;
    private List<Integer> caloriesList;

    /**
     * Returns the stored reference itself, not a copy.
     */
    public CRPCategoryHistoryDay getHistoryDay() {
        return historyDay;
    }

    public int getTimeInterval() {
        return timeInterval;
    }

    public List<Integer> getCaloriesList() {
        return caloriesList;
    }
}
