// Stand-in for the watch SDK's new-firmware check callback.
package com.caltenex.ble.conn.callback;

import com.caltenex.ble.conn.bean.CRPFirmwareVersionInfo;

public interface CRPDeviceNewFirmwareVersionCallback {
    void onLatestVersion();

    void onNewFirmwareVersion(CRPFirmwareVersionInfo info);
}
