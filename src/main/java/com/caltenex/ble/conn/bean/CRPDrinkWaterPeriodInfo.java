/*
 * Drink-water reminder period that can be written but not read. The constructor fills all five
 * fields, and the setters can change them afterwards; the class has no getters.
 */
package com.caltenex.ble.conn.bean;

/**
 * 喝水提醒时段
 */
public class CRPDrinkWaterPeriodInfo {
    private boolean enable;
    private int startHour;
    /**
     * Example: start 8:00, count 6 and period 90. If the first reminder falls at the start time,
     * the last is 5 × 90 = 450 minutes later, at 15:30.
     */
    private int startMinute;
    /** 提醒次数 */
    private int count;
    /** 提醒间隔（分钟） */
    private int period;

    public CRPDrinkWaterPeriodInfo(boolean enable, int startHour, int startMinute, int count, int period) {
        this.enable = enable;
        this.startHour = startHour;
        this.startMinute = startMinute;
        this.count = count;
        this.period = period;
    }

    /**
     * Each setter replaces one field without any range check.
     */
    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setStartHour(int startHour) {
        this.startHour = startHour;
    }

    public void setStartMinute(int startMinute) {
        this.startMinute = startMinute;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setPeriod(int period) {
        this.period = period;
    }
}
