/*
 * Describes one training session by id, start time and type. The fields are private and there are
 * no setters, so the three values are fixed once the object is constructed.
 */
package com.caltenex.ble.conn.bean;

public class CRPHistoryTrainingInfo {

    /**
     * 运动id
     */
    private int id;

    /**
     * 开始时间
     */
    private long startTime;

    /**
     * 运动类型
     */
    private int type;

    /**
     * startTime is a raw long rather than a Date, and toString prints it as a plain number.
     */
    public CRPHistoryTrainingInfo(int id, long startTime, int type) {
        this.id = id;
        this.startTime = startTime;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        return "CRPHistoryTrainingInfo{" +
                "id=" + id +
                ", startTime=" + startTime +
                ", type=" + type +
                '}';
    }
}
