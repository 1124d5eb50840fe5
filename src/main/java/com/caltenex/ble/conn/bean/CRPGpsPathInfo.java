/*
 * Read-only GPS track: a start time in seconds and a list of points, each with a latitude, a
 * longitude and two marker flags.
 */
package com.caltenex.ble.conn.bean;

import java.util.List;

/**
 * GPS 轨迹
 */
public class CRPGpsPathInfo {
    /** 轨迹开始时间（秒） */
    private long time;
    private List<Location> locationList;

    public long getTime() {
        return time;
    }

    public List<Location> getLocationList() {
        return locationList;
    }

    /**
     * 轨迹点
     */
    public static class Location {
        /**
         * Coordinates are stored as doubles, exactly as set.
         */
        private double latitude;
        private double longitude;
        /** 暂停时的点 */
        private boolean pause;
        /** 无信号时的点 */
        private boolean notSingal;

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        /**
         * The two flags are separate fields, so a point can be paused, without signal, both or
         * neither.
         */
        public boolean isPause() {
            return pause;
        }

        public boolean isNotSingal() {
            return notSingal;
        }
    }
}
