// Stand-in for the watch SDK's advertisement parser. It walks the AD structures (length, type, data):
// 0x08/0x09 give the name; 0xFF manufacturer data whose company id is 0xCA 0x7E (little endian 0x7ECA) carries
// the vendor block: platform (McuPlatform ordinal), chip id (2 bytes, little endian), bond flag (0/1), then
// the firmware type as ASCII (may be empty). Without that block the platform is PLATFORM_NONE.
package com.caltenex.ble.scan;

import android.bluetooth.le.ScanRecord;

import com.caltenex.ble.scan.bean.CRPScanRecordInfo;
import com.caltenex.ble.scan.bean.CRPScanRecordInfo.McuPlatform;

import java.nio.charset.StandardCharsets;

public final class CRPScanRecordParser {
    public static final int COMPANY_ID = 0x7ECA;

    private CRPScanRecordParser() {}

    public static CRPScanRecordInfo parseScanRecord(byte[] record) {
        String name = null, firmwareType = null;
        McuPlatform platform = McuPlatform.PLATFORM_NONE;
        int chipId = 0;
        boolean bond = false;
        int i = 0;
        while (record != null && i < record.length) {
            int len = record[i] & 0xFF;
            if (len == 0 || i + len >= record.length) break;
            int type = record[i + 1] & 0xFF, at = i + 2, n = len - 1;
            if (type == ScanRecord.DATA_TYPE_LOCAL_NAME_SHORT || type == ScanRecord.DATA_TYPE_LOCAL_NAME_COMPLETE) {
                name = new String(record, at, n, StandardCharsets.UTF_8);
            } else if (type == ScanRecord.DATA_TYPE_MANUFACTURER_SPECIFIC_DATA && n >= 6 && ((record[at] & 0xFF) | (record[at + 1] & 0xFF) << 8) == COMPANY_ID) {
                int p = record[at + 2] & 0xFF;
                platform = p < McuPlatform.values().length ? McuPlatform.values()[p] : McuPlatform.PLATFORM_NONE;
                chipId = (record[at + 3] & 0xFF) | (record[at + 4] & 0xFF) << 8;
                bond = record[at + 5] != 0;
                firmwareType = n > 6 ? new String(record, at + 6, n - 6, StandardCharsets.US_ASCII) : null;
            }
            i += len + 1;
        }
        return new CRPScanRecordInfo(name, platform, chipId, firmwareType, bond);
    }
}
