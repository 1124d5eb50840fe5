/*
 * Holds one blood-pressure reading as a mutable object: a timestamp with systolic and diastolic
 * values, plain accessors, and a toString for logging.
 */
package com.caltenex.ble.conn.bean;

import java.util.Date;

public class CRPHistoryBloodPressureInfo {
    /**
     * 血压记录时间
     */
    private Date date;

    /**
     * 收缩压
     */
    private int sbp;

    /**
     * 舒张压
     */
    private int dbp;

    /**
     * Systolic comes before diastolic. Both are ints, so swapped arguments still compile and are
     * stored as given. The Date reference is kept, not copied.
     */
    public CRPHistoryBloodPressureInfo(Date date, int sbp, int dbp) {
        this.date = date;
        this.sbp = sbp;
        this.dbp = dbp;
    }

    public Date getDate() {
        return date;
    }

    public int getDbp() {
        return dbp;
    }

    public int getSbp() {
        return sbp;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setDbp(int dbp) {
        this.dbp = dbp;
    }

    public void setSbp(int sbp) {
        this.sbp = sbp;
    }

    @Override
    public String toString() {
        return "CRPHistoryBloodPressureInfo{" +
                "date=" + date +
                ", sbp=" + sbp +
                ", dbp=" + dbp +
                '}';
    }
}
