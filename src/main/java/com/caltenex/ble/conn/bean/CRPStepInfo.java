/*
 * Read-only step totals: active minutes, steps, distance in metres and calories.
 */
package com.caltenex.ble.conn.bean;

/**
 * 计步数据
 */
public class CRPStepInfo {
    /** 运动时长（分钟） */
    private int time;
    private int steps;
    /** 距离（米） */
    private int distance;
    private int calories;

    public int getTime() {
        return time;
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
