/*
 * Holds one breath-rate reading with its timestamp as a mutable object, with plain accessors and a
 * toString for logging.
 */
package com.caltenex.ble.conn.bean;

import java.util.Date;

public class CRPHistoryBreathRateInfo {
    /**
     * 呼吸率记录时间
     */
    private Date date;

    /**
     * 呼吸率值
     */
    private int breathRate;

    /**
     * No range or null check is made. The Date reference is stored as passed, so later changes to
     * it show through getDate.
     */
    public CRPHistoryBreathRateInfo(Date date, int breathRate) {
        this.date = date;
        this.breathRate = breathRate;
    }

    public int getBreathRate() {
        return breathRate;
    }

    public Date getDate() {
        return date;
    }

    public void setBreathRate(int breathRate) {
        this.breathRate = breathRate;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    @Override
    public String toString() {
        return "CRPHistoryBreathRateInfo{" +
                "date=" + date +
                ", breathRate=" + breathRate +
                '}';
    }
}
