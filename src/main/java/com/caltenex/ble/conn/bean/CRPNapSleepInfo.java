/*
 * Read-only nap. For example, startTime 780 and endTime 825 mean 13:00 to 13:45, with a totalTime
 * of 45.
 */
package com.caltenex.ble.conn.bean;

/**
 * 零星小睡：时间为当天分钟数
 */
public class CRPNapSleepInfo {
    private int startTime;
    private int endTime;
    /** 时长（分钟） */
    private int totalTime;

    public int getStartTime() {
        return startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public int getTotalTime() {
        return totalTime;
    }
}
