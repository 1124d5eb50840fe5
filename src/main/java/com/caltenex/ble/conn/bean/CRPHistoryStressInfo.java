/*
 * Holds one stress reading with its timestamp as a mutable object, with plain accessors and a
 * toString for logging.
 */
package com.caltenex.ble.conn.bean;

import java.util.Date;

public class CRPHistoryStressInfo {
    /**
     * 压力记录时间
     */
    private Date date;

    /**
     * 压力值
     */
    private int stress;

    /**
     * Neither argument is validated, so a null date is accepted and toString then prints
     * date=null.
     */
    public CRPHistoryStressInfo(Date date, int stress) {
        this.date = date;
        this.stress = stress;
    }

    public Date getDate() {
        return date;
    }

    public int getStress() {
        return stress;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setStress(int stress) {
        this.stress = stress;
    }

    @Override
    public String toString() {
        return "CRPHistoryStressInfo{" +
                "date=" + date +
                ", stress=" + stress +
                '}';
    }
}
