/*
 * Immutable alarm entry. The constructor sets the number, the time of day, the weekday repeat bits
 * and the on/off flag once, and getters only read them.
 */
package com.caltenex.ble.conn.bean;

/**
 * 闹钟信息
 */
public class CRPAlarmInfo {
    /** 闹钟编号 */
    private int id;
    /**
     * Hour and minute are stored as given; the constructor checks neither range.
     */
    private int hour;
    private int minute;
    /** 重复模式，按位表示星期 */
    private int repeatMode;
    private boolean enable;

    public CRPAlarmInfo(int id, int hour, int minute, int repeatMode, boolean enable) {
        this.id = id;
        this.hour = hour;
        this.minute = minute;
        this.repeatMode = repeatMode;
        this.enable = enable;
    }

    public int getId() {
        return id;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public int getRepeatMode() {
        return repeatMode;
    }

    public boolean isEnable() {
        return enable;
    }
}
