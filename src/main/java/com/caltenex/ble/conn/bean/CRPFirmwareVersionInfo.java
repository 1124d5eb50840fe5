/*
 * Immutable pair of a firmware version string and its change notes, both set by the constructor
 * and returned unchanged.
 */
package com.caltenex.ble.conn.bean;

/**
 * 新固件信息
 */
public class CRPFirmwareVersionInfo {
    private String version;
    /** 更新说明 */
    private String changeNotes;

    public CRPFirmwareVersionInfo(String version, String changeNotes) {
        this.version = version;
        this.changeNotes = changeNotes;
    }

    public String getVersion() {
        return version;
    }

    public String getChangeNotes() {
        return changeNotes;
    }
}
