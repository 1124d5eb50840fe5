/*
 * Models one day of tide data for a beach: the outer object carries the beach id and the date, and
 * its list holds HourFeatureInfo entries, one per hour. Each hourly entry nests three more value
 * types: NextTideEvent for the coming low or high tide, NextTides for the nearer high and low
 * tides with their times, and WeatherCondition for water temperature and wind. All four classes
 * are plain mutable beans with no validation. Lists and Date objects are kept by reference, so a
 * caller that changes them after handing them over also changes this object.
 */
package com.caltenex.ble.conn.bean;

import java.util.Date;
import java.util.List;

/**
 * 潮汐表信息
 */
public class CRPBeachFeatureInfo {

    /** 海滩 ID */
    private int beachId;
    /** 对应的潮汐表日期 */
    private Date date;
    /**
     * 按小时的数据列表
     * date 小时
     * tideType 潮汐类型
     * tideHtMt 潮汐高度
     * nextTideEvent 下一个潮汐事件的时间和高度
     * nextTides 下一次涨退潮数据
     * weatherCondition 天气
     */
    private List<HourFeatureInfo> list;

    /**
     * 潮汐类型-低潮
     */
    public static final int TIDE_TYPE_LOW = 0;
    /**
     * 潮汐类型-高潮
     */
    public static final int TIDE_TYPE_HIGH = 1;

    /**
     * The log text covers date and list only; beachId is left out. Each list element prints
     * through HourFeatureInfo.toString, which in turn prints its nested objects.
     */
    @Override
    public String toString() {
        return "CRPBeachFeatureInfo{" +
                "date=" + date +
                ", list=" + list +
                '}';
    }

    /**
     * The list is stored without a copy and without a null check; a null list stays null, and
     * getList then returns null.
     */
    public CRPBeachFeatureInfo(int beachId, Date date, List<HourFeatureInfo> list) {
        this.beachId = beachId;
        this.date = date;
        this.list = list;
    }

    /**
     * The no-arg form leaves beachId at 0 and date and list null until the setters run, so readers
     * must allow for null.
     */
    public CRPBeachFeatureInfo() {
    }

    public int getBeachId() {
        return beachId;
    }

    public Date getDate() {
        return date;
    }

    public List<HourFeatureInfo> getList() {
        return list;
    }

    public void setBeachId(int beachId) {
        this.beachId = beachId;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setList(List<HourFeatureInfo> list) {
        this.list = list;
    }

    /**
     * One hour of tide state. Every field keeps its default (null, 0 or 0.0f) until set, so any of
     * the three nested objects may be null when read.
     */
    public static class HourFeatureInfo {
        /** 对应的小时时间 */
        private Date date;
        /** 潮汐类型 0:低潮 1:高潮 */
        private int tideType;
        /** 潮汐高度 */
        private float tideHtMt;
        /** 下一个低潮或者高潮时间以及对应的高度 */
        private NextTideEvent nextTideEvent;
        /** 下一次涨退潮数据 */
        private NextTides nextTides;
        /** 天气信息 */
        private WeatherCondition weatherCondition;

        public Date getDate() {
            return date;
        }

        public NextTideEvent getNextTideEvent() {
            return nextTideEvent;
        }

        public NextTides getNextTides() {
            return nextTides;
        }

        public float getTideHtMt() {
            return tideHtMt;
        }

        public int getTideType() {
            return tideType;
        }

        public WeatherCondition getWeatherCondition() {
            return weatherCondition;
        }

        public void setDate(Date date) {
            this.date = date;
        }

        public void setNextTideEvent(NextTideEvent nextTideEvent) {
            this.nextTideEvent = nextTideEvent;
        }

        public void setNextTides(NextTides nextTides) {
            this.nextTides = nextTides;
        }

        public void setTideHtMt(float tideHtMt) {
            this.tideHtMt = tideHtMt;
        }

        /**
         * The field comment documents 0 as low and 1 as high, matching TIDE_TYPE_LOW and
         * TIDE_TYPE_HIGH, but this setter accepts any int.
         */
        public void setTideType(int tideType) {
            this.tideType = tideType;
        }

        public void setWeatherCondition(WeatherCondition weatherCondition) {
            this.weatherCondition = weatherCondition;
        }

        @Override
        public String toString() {
            return "HourFeatureInfo{" +
                    "date=" + date +
                    ", tideHtMt=" + tideHtMt +
                    ", tideType=" + tideType +
                    ", nextTideEvent=" + nextTideEvent +
                    ", nextTides=" + nextTides +
                    ", weatherCondition=" + weatherCondition +
                    '}';
        }
    }

    /**
     * Time, type code and height of the next single low or high tide after the owning hour.
     */
    public static class NextTideEvent {
        private Date date;
        /**
         * Nothing ties this value to the TIDE_TYPE constants; any int set here is kept.
         */
        private int tideType;
        private float tideHtMt;

        public Date getDate() {
            return date;
        }

        public float getTideHtMt() {
            return tideHtMt;
        }

        public int getTideType() {
            return tideType;
        }

        public void setDate(Date date) {
            this.date = date;
        }

        public void setTideHtMt(float tideHtMt) {
            this.tideHtMt = tideHtMt;
        }

        public void setTideType(int tideType) {
            this.tideType = tideType;
        }

        @Override
        public String toString() {
            return "NextTideEvent{" +
                    "date=" + date +
                    ", tideHtMt=" + tideHtMt +
                    ", tideType=" + tideType +
                    '}';
        }
    }


    /**
     * Nearest high tide and nearest low tide, each given as a height plus its time.
     */
    public static class NextTides {
        /**
         * Pairs with closerHighTideDate, and closerLowTide pairs with closerLowTideDate. Each pair
         * is set through two separate setters, and nothing keeps a height and its time in step.
         */
        private float closerHighTide;
        private float closerLowTide;
        private Date closerHighTideDate;
        private Date closerLowTideDate;

        public float getCloserHighTide() {
            return closerHighTide;
        }

        public Date getCloserHighTideDate() {
            return closerHighTideDate;
        }

        public float getCloserLowTide() {
            return closerLowTide;
        }

        public Date getCloserLowTideDate() {
            return closerLowTideDate;
        }

        public void setCloserHighTide(float closerHighTide) {
            this.closerHighTide = closerHighTide;
        }

        public void setCloserHighTideDate(Date closerHighTideDate) {
            this.closerHighTideDate = closerHighTideDate;
        }

        public void setCloserLowTide(float closerLowTide) {
            this.closerLowTide = closerLowTide;
        }

        public void setCloserLowTideDate(Date closerLowTideDate) {
            this.closerLowTideDate = closerLowTideDate;
        }

        @Override
        public String toString() {
            return "NextTides{" +
                    "closerHighTide=" + closerHighTide +
                    ", closerLowTide=" + closerLowTide +
                    ", closerHighTideDate=" + closerHighTideDate +
                    ", closerLowTideDate=" + closerLowTideDate +
                    '}';
        }
    }

    /**
     * Weather for the hour, with units in the field names: water temperature in degrees Celsius,
     * and wind and gust speed in km/h.
     */
    public static class WeatherCondition {
        /**
         * Defaults to 0.0f, so an unset reading cannot be told apart from a real zero.
         */
        private float waterTempC;
        private float gustKmh;
        private float windSpeedKmh;

        public float getGustKmh() {
            return gustKmh;
        }

        public float getWaterTempC() {
            return waterTempC;
        }

        public float getWindSpeedKmh() {
            return windSpeedKmh;
        }

        public void setGustKmh(float gustKmh) {
            this.gustKmh = gustKmh;
        }

        public void setWaterTempC(float waterTempC) {
            this.waterTempC = waterTempC;
        }

        public void setWindSpeedKmh(float windSpeedKmh) {
            this.windSpeedKmh = windSpeedKmh;
        }

        @Override
        public String toString() {
            return "WeatherCondition{" +
                    "waterTempC=" + waterTempC +
                    ", gustKmh=" + gustKmh +
                    ", windSpeedKmh=" + windSpeedKmh +
                    '}';
        }
    }


}
