/*
 * Pairs an API version byte with a feature-flags byte for the watch face, as a small mutable
 * holder with a toString for logging.
 */
package com.caltenex.ble.conn.bean;

public class CRPJieliWatchFaceInfo {

    /**
     * API version.
     */
    private byte apiVersion;

    /**
     * Feature flags.
     */
    private byte feature;

    public CRPJieliWatchFaceInfo(byte apiVersion, byte feature) {
        this.apiVersion = apiVersion;
        this.feature = feature;
    }

    public byte getApiVersion() {
        return apiVersion;
    }

    public byte getFeature() {
        return feature;
    }

    public void setApiVersion(byte apiVersion) {
        this.apiVersion = apiVersion;
    }

    public void setFeature(byte feature) {
        this.feature = feature;
    }

    @Override
    public String toString() {
        // Bytes print as signed decimals, so 0xFF shows as -1. Mask with & 0xFF to get the 0–255
        // value.
        return "CRPJieliWatchFaceInfo{" +
                "apiVersion=" + apiVersion +
                ", feature=" + feature +
                '}';
    }
}
