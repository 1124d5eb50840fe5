/*
 * Read-only stress values for one stress date. With 30 minutes per value, index 4 is 120 minutes
 * after index 0.
 */
package com.caltenex.ble.conn.bean;

import com.caltenex.ble.conn.type.CRPStressDate;

import java.util.List;

/**
 * 定时压力：每 30 分钟一个值
 */
public class CRPTimingStressInfo {
    private CRPStressDate date;
    private List<Integer> list;

    public CRPStressDate getDate() {
        return date;
    }

    public List<Integer> getList() {
        return list;
    }
}
