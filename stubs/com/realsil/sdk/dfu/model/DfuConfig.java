// Stand-in for the Realtek DFU SDK's com.realsil.sdk.dfu.model.DfuConfig: the three values
// DfuTaskFactory chooses a task by.
package com.realsil.sdk.dfu.model;

/**
 * Holds three ints with plain getters and setters, nothing checked; a field never set reads as
 * zero.
 */
public class DfuConfig {
    private int protocolType;
    private int otaWorkMode;
    private int channelType;

    public int getProtocolType() {
        return protocolType;
    }

    public void setProtocolType(int protocolType) {
        this.protocolType = protocolType;
    }

    public int getOtaWorkMode() {
        return otaWorkMode;
    }

    public void setOtaWorkMode(int otaWorkMode) {
        this.otaWorkMode = otaWorkMode;
    }

    public int getChannelType() {
        return channelType;
    }

    public void setChannelType(int channelType) {
        this.channelType = channelType;
    }

    @Override
    public String toString() {
        return "DfuConfig{protocolType=" + protocolType + ", otaWorkMode=" + otaWorkMode + ", channelType=" + channelType + "}";
    }
}
