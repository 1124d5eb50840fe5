/*
 * Read-only live training snapshot: a state code, a start time in seconds, the current heart rate,
 * steps, elapsed training seconds, distance in metres and calories.
 */
package com.caltenex.ble.conn.bean;

/**
 * 训练实时数据
 */
public class CRPTrainingRealtimeInfo {
    private int state;
    /** 开始时间（秒） */
    private long startTime;
    private int heartrate;
    private int steps;
    /** 训练时长（秒） */
    private int trainingTime;
    /** 距离（米） */
    private int distance;
    private int calories;

    public int getState() {
        return state;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getHeartrate() {
        return heartrate;
    }

    public int getSteps() {
        return steps;
    }

    /**
     * Seconds, so 1500 means 25 minutes.
     */
    public int getTrainingTime() {
        return trainingTime;
    }

    public int getDistance() {
        return distance;
    }

    public int getCalories() {
        return calories;
    }
}
