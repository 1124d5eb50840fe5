/*
 * Holds one world-clock entry for the watch: a one-byte id, a city name, the time zone and jet lag
 * as ints, and latitude and longitude as doubles, read through getters only.
 */
package com.caltenex.ble.conn.bean;

/**
 * 世界时钟
 */
public class CRPWorldClockInfo {
    private byte id;
    private String city;
    private int timeZone;
    private int jetLag;
    private double latitude;
    private double longitude;

    public byte getId() {
        return id;
    }

    public String getCity() {
        return city;
    }

    public int getTimeZone() {
        return timeZone;
    }

    public int getJetLag() {
        return jetLag;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
