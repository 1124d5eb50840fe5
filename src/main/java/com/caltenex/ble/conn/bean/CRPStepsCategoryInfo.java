/*
 * Read-only step series for one history day, with one count per timeInterval minutes. A 30-minute
 * step would give 48 values for a whole day.
 */
package com.caltenex.ble.conn.bean;

import com.caltenex.ble.conn.type.CRPCategoryHistoryDay;

import java.util.List;

/**
 * 步数分类数据
 */
public class CRPStepsCategoryInfo {
    /** 历史记录哪一天的数据 */
    private CRPCategoryHistoryDay dateType;
    /** 时间间隔（分钟） */
    private int timeInterval;
    private List<Integer> stepsList;

    public CRPCategoryHistoryDay getDateType() {
        return dateType;
    }

    public int getTimeInterval() {
        return timeInterval;
    }

    public List<Integer> getStepsList() {
        return stepsList;
    }
}
