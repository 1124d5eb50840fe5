/*
 * Read-only training sample from the phone side: a time in seconds, distance in metres, heart rate
 * and calories.
 */
package com.caltenex.ble.conn.bean;

/**
 * 手机端训练数据
 */
public class CRPPhoneTrainingInfo {
    /** 时间（秒） */
    private long time;
    /** 距离（米） */
    private int distance;
    private int heartRate;
    private int calories;

    public long getTime() {
        return time;
    }

    public int getDistance() {
        return distance;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public int getCalories() {
        return calories;
    }
}
