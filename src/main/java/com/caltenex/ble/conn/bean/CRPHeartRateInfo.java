/*
 * Read-only heart-rate series. Entry i lies at startTime + i × timeInterval × 60 seconds, so index
 * 2 with a 5-minute step is 600 s after the start.
 */
package com.caltenex.ble.conn.bean;

import java.util.List;

/**
 * 心率数据：从 startTime 起每 timeInterval 分钟一个值
 */
public class CRPHeartRateInfo {
    /** 开始时间（秒） */
    private long startTime;
    /** 时间间隔（分钟） */
    private int timeInterval;
    private List<Integer> heartRateList;
    /** 全天心率 */
    private boolean allDay;

    public long getStartTime() {
        return startTime;
    }

    public int getTimeInterval() {
        return timeInterval;
    }

    public List<Integer> getHeartRateList() {
        return heartRateList;
    }

    public boolean isAllDay() {
        return allDay;
    }
}
