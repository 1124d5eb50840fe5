/*
 * Holds one heart-rate-variability reading with its timestamp as a mutable object, with plain
 * accessors and a toString for logging.
 */
package com.caltenex.ble.conn.bean;

import java.util.Date;

public class CRPHistoryHrvInfo {
    /**
     * 心率变异性记录时间
     */
    private Date date;

    /**
     * 心率变异性值
     */
    private int hrv;

    /**
     * The hrv value is stored as given with no range check, and the Date is kept by reference.
     */
    public CRPHistoryHrvInfo(Date date, int hrv) {
        this.date = date;
        this.hrv = hrv;
    }

    public Date getDate() {
        return date;
    }

    public int getHrv() {
        return hrv;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setHrv(int hrv) {
        this.hrv = hrv;
    }

    @Override
    public String toString() {
        return "CRPHistoryHrvInfo{" +
                "date=" + date +
                ", hrv=" + hrv +
                '}';
    }
}
