/*
 * Read-only blood oxygen series. Value i lies at startTime + i × timeInterval × 60 seconds, so
 * index 3 with a 10-minute interval is 1800 s after the start.
 */
package com.caltenex.ble.conn.bean;

import java.util.List;

/**
 * 连续/定时血氧数据：从 startTime 起每 timeInterval 分钟一个值
 */
public class CRPBloodOxygenInfo {
    /** 开始时间（秒） */
    private long startTime;
    /** 时间间隔（分钟） */
    private int timeInterval;
    /** 血氧值 */
    private List<Integer> list;

    public long getStartTime() {
        return startTime;
    }

    public int getTimeInterval() {
        return timeInterval;
    }

    public List<Integer> getList() {
        return list;
    }
}
