/*
 * Read-only sleep summary for one date. It holds total and per-stage minutes plus a list of stage
 * segments.
 */
package com.caltenex.ble.conn.bean;

import java.util.Date;
import java.util.List;

/**
 * 睡眠数据（时长单位：分钟）
 */
public class CRPSleepInfo {
    private Date date;
    private int totalTime;
    /** 深睡 */
    private int restfulTime;
    /** 浅睡 */
    private int lightTime;
    /** 清醒 */
    private int soberTime;
    /**
     * REM minutes sit beside the deep, light and awake totals; nothing here checks that the four
     * add up to totalTime.
     */
    private int remTime;
    /**
     * Each entry is one stage segment, coded as described on DetailBean.
     */
    private List<DetailBean> details;

    public Date getDate() {
        return date;
    }

    public int getTotalTime() {
        return totalTime;
    }

    public int getRestfulTime() {
        return restfulTime;
    }

    public int getLightTime() {
        return lightTime;
    }

    public int getSoberTime() {
        return soberTime;
    }

    public int getRemTime() {
        return remTime;
    }

    public List<DetailBean> getDetails() {
        return details;
    }

    /**
     * 睡眠阶段：type 0 清醒 1 浅睡 2 深睡 3 REM；时间为当天分钟数
     */
    public static class DetailBean {
        /**
         * Example: type 2 from 60 to 150 is deep sleep from 01:00 to 02:30, with a totalTime of
         * 90.
         */
        private int type;
        private int startTime;
        private int endTime;
        /** 时长（分钟） */
        private int totalTime;

        public int getType() {
            return type;
        }

        public int getStartTime() {
            return startTime;
        }

        public int getEndTime() {
            return endTime;
        }

        public int getTotalTime() {
            return totalTime;
        }
    }
}
