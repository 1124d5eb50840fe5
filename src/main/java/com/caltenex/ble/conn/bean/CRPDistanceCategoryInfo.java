/*
 * Distance values for one category history day, together with the time interval that spaces them.
 * With no setters, the fields are fixed after construction. The list, however, is kept by
 * reference and can still change through getDistanceList or through whoever passed it in.
 */
package com.caltenex.ble.conn.bean;

import com.caltenex.ble.conn.type.CRPCategoryHistoryDay;

import java.util.List;

/**
 * 距离分类数据
 */
public class CRPDistanceCategoryInfo {

    /** 历史记录哪一天的数据 */
    private CRPCategoryHistoryDay historyDay;
    /** 时间间隔 */
    private int timeInterval;
    /** 距离分类数据 */
    private List<Integer> distanceList;

    /**
     * Nothing checks the arguments; a null day, a zero interval or a null list is stored as given.
     */
    public CRPDistanceCategoryInfo(CRPCategoryHistoryDay historyDay, int timeInterval, List<Integer> distanceList) {
        this.historyDay = historyDay;
        this.timeInterval = timeInterval;
        this.distanceList = distanceList;
    }

    public List<Integer> getDistanceList() {
        return distanceList;
    }

    public CRPCategoryHistoryDay getHistoryDay() {
        return historyDay;
    }

    public int getTimeInterval() {
        return timeInterval;
    }

    @Override
    public String toString() {
        return "CRPDistanceCategoryInfo{" +
                "historyDay=" + historyDay +
                ", timeInterval=" + timeInterval +
                ", distanceList=" + distanceList +
                '}';
    }
}
