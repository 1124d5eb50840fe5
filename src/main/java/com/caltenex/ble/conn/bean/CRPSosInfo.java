/*
 * Read-only list of SOS message strings.
 */
package com.caltenex.ble.conn.bean;

import java.util.List;

/**
 * SOS 信息
 */
public class CRPSosInfo {
    private List<String> msgList;

    public List<String> getMsgList() {
        return msgList;
    }
}
