// Stand-in for the watch SDK's parsed advertisement (see CRPScanRecordParser for the layout read).
package com.caltenex.ble.scan.bean;

public class CRPScanRecordInfo {
    public enum McuPlatform { PLATFORM_NONE, PLATFORM_REALTEK, PLATFORM_SIFLI, PLATFORM_JIELI, PLATFORM_BLUETRUM, PLATFORM_HISILICON }

    private final String name;
    private final McuPlatform platform;
    private final int chipId;
    private final String firmwareType;
    private final boolean bond;

    public CRPScanRecordInfo(String name, McuPlatform platform, int chipId, String firmwareType, boolean bond) {
        this.name = name;
        this.platform = platform;
        this.chipId = chipId;
        this.firmwareType = firmwareType;
        this.bond = bond;
    }

    public String getName() { return name; }

    public McuPlatform getPlatform() { return platform; }

    public int getChipId() { return chipId; }

    public String getFirmwareType() { return firmwareType; }

    public boolean isBond() { return bond; }
}
