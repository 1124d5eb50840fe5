/*
 * Holds one history day's breath rate readings: a CRPHistoryDay that selects the day, plus a list
 * of integer readings kept in the list's own order. Both are plain mutable references, stored with
 * no copying and no checks.
 */
package com.caltenex.ble.conn.bean;

import com.caltenex.ble.conn.type.CRPHistoryDay;

import java.util.List;

/**
 * 呼吸率信息
 */

public class CRPBreathRateInfo {

    /**
     * 历史记录哪一天的数据
     */
    private CRPHistoryDay historyDay;
    /**
     * 呼吸率数据
     */
    private List<Integer> breathRateList;

    /**
     * A null or empty list is accepted as is. Through Java string concatenation, toString then
     * prints "null" or "[]" for it.
     */
    public CRPBreathRateInfo(CRPHistoryDay historyDay, List<Integer> breathRateList) {
        this.historyDay = historyDay;
        this.breathRateList = breathRateList;
    }

    public List<Integer> getBreathRateList() {
        return breathRateList;
    }

    public CRPHistoryDay getHistoryDay() {
        return historyDay;
    }

    public void setBreathRateList(List<Integer> breathRateList) {
        this.breathRateList = breathRateList;
    }

    public void setHistoryDay(CRPHistoryDay historyDay) {
        this.historyDay = historyDay;
    }

    @Override
    public String toString() {
        return "CRPBreathRateInfo{" +
                "historyDay=" + historyDay +
                ", breathRateList=" + breathRateList +
                '}';
    }
}
