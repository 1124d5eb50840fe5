/*
 * Holds one heart-rate reading with its timestamp as a mutable object, with plain accessors and a
 * toString for logging.
 */
package com.caltenex.ble.conn.bean;

import java.util.Date;

public class CRPHistoryHeartRateInfo {
    /**
     * 心率记录时间
     */
    private Date date;

    /**
     * 心率值
     */
    private int hr;

    /**
     * Both values are stored unchecked, and the Date reference is kept rather than copied.
     */
    public CRPHistoryHeartRateInfo(Date date, int hr) {
        this.date = date;
        this.hr = hr;
    }

    public Date getDate() {
        return date;
    }

    public int getHr() {
        return hr;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setHr(int hr) {
        this.hr = hr;
    }

    @Override
    public String toString() {
        return "CRPHistoryHeartRateInfo{" +
                "date=" + date +
                ", hr=" + hr +
                '}';
    }
}
