package com.caltenex.ble.conn.bean;

/**
 * 手机端训练数据
 */
public class CRPPhoneTrainingInfo {
    /** 距离（米） */
    private int distance;

    public int getDistance() {
        return distance;
    }
}
