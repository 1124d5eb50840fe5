/*
 * Message pushed to the watch, which can be written but not read. Its text, type and version code
 * are set through setters after default construction.
 */
package com.caltenex.ble.conn.bean;

/**
 * 推送到手表的消息
 */
public class CRPMessageInfo {
    private String message;
    /** 消息类型 */
    private int type;
    private int versionCode;

    public void setMessage(String message) {
        this.message = message;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }
}
