/*
 * Holds one blood-oxygen reading with its timestamp as a mutable value object. It is built through
 * the constructor, read and changed through plain accessors, and rendered by toString for logging.
 */
package com.caltenex.ble.conn.bean;

import java.util.Date;

public class CRPHistoryBloodOxygenInfo {
    /**
     * 血氧记录时间
     */
    private Date date;

    /**
     * 血氧值
     */
    private int bo;

    /**
     * Keeps the caller's Date reference itself, not a copy, so later changes to that Date show
     * through getDate.
     */
    public CRPHistoryBloodOxygenInfo(Date date, int bo) {
        this.date = date;
        this.bo = bo;
    }

    public int getBo() {
        return bo;
    }

    public Date getDate() {
        return date;
    }

    public void setBo(int bo) {
        this.bo = bo;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    @Override
    public String toString() {
        return "CRPHistoryBloodOxygenInfo{" +
                "date=" + date +
                ", bo=" + bo +
                '}';
    }
}
