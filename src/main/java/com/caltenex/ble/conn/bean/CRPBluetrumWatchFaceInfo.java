/*
 * Carries a watch face description as a one-byte API version, a one-byte feature value and a raw
 * byte payload, all stored and returned as given. The array is held by reference, so changes made
 * to it after construction, or through getBytes, show up here. toString renders the payload
 * through ByteUtils.bytesToString.
 */
package com.caltenex.ble.conn.bean;

import com.caltenex.util.ByteUtils;

public class CRPBluetrumWatchFaceInfo {

    private byte apiVersion;

    private byte feature;

    private byte[] bytes;

    public CRPBluetrumWatchFaceInfo(byte apiVersion, byte feature, byte[] bytes) {
        this.apiVersion = apiVersion;
        this.feature = feature;
        this.bytes = bytes;
    }

    public byte getApiVersion() {
        return apiVersion;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public byte getFeature() {
        return feature;
    }

    public void setApiVersion(byte apiVersion) {
        this.apiVersion = apiVersion;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public void setFeature(byte feature) {
        this.feature = feature;
    }

    @Override
    public String toString() {
        return "CRPBluetrumWatchFaceInfo{" +
                "apiVersion=" + apiVersion +
                ", feature=" + feature +
                ", bytes=" + ByteUtils.bytesToString(bytes) +
                '}';
    }
}
