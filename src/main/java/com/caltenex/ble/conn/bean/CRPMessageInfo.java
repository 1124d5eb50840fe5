package com.caltenex.ble.conn.bean;

/**
 * 推送到手表的消息
 */
public class CRPMessageInfo {
    private String message;
    /** 消息类型 */
    private int type;
    private int versionCode;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }
}
