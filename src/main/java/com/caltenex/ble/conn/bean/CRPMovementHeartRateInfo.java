/*
 * Read-only exercise record with a type, start and end times in seconds, a valid time, steps,
 * distance and calories.
 */
package com.caltenex.ble.conn.bean;

/**
 * 运动心率记录
 */
public class CRPMovementHeartRateInfo {
    /** 运动类型 */
    private int type;
    /** 开始时间（秒） */
    private long startTime;
    /** 结束时间（秒） */
    private long endTime;
    /** 有效时长（秒） */
    private int validTime;
    private int steps;
    /** 距离（米） */
    private int distance;
    private int calories;

    public int getType() {
        return type;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * validTime is stored on its own and is not computed from endTime - startTime.
     */
    public int getValidTime() {
        return validTime;
    }

    public int getSteps() {
        return steps;
    }

    public int getDistance() {
        return distance;
    }

    public int getCalories() {
        return calories;
    }
}
