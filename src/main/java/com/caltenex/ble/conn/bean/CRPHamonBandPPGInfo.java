/*
 * Mutable bean that pairs a date and a list of ppgList integers with a body temperature and the
 * init and removeSpike values. It declares no constructor, so it is built with the implicit no-arg
 * one.
 */
package com.caltenex.ble.conn.bean;

import java.util.Date;
import java.util.List;

public class CRPHamonBandPPGInfo {

    /**
     * Null until setDate runs; like ppgList, the reference is stored without a copy.
     */
    private Date date;

    private int init;

    private int removeSpike;

    /**
     * 体温
     */
    private int bodyTemperature;

    private List<Integer> ppgList;


    /**
     * ppgList is appended whole, so a long list gives one long log line. A null date or list
     * prints as "null".
     */
    @Override
    public String toString() {
        return "CRPHamonBandPPGInfo{" +
                "date=" + date +
                ", init=" + init +
                ", removeSpike=" + removeSpike +
                ", bodyTemperature=" + bodyTemperature +
                ", ppgList=" + ppgList +
                '}';
    }

    public int getBodyTemperature() {
        return bodyTemperature;
    }

    public Date getDate() {
        return date;
    }

    public int getInit() {
        return init;
    }

    public List<Integer> getPpgList() {
        return ppgList;
    }

    public int getRemoveSpike() {
        return removeSpike;
    }

    public void setBodyTemperature(int bodyTemperature) {
        this.bodyTemperature = bodyTemperature;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setInit(int init) {
        this.init = init;
    }

    public void setPpgList(List<Integer> ppgList) {
        this.ppgList = ppgList;
    }

    public void setRemoveSpike(int removeSpike) {
        this.removeSpike = removeSpike;
    }
}
