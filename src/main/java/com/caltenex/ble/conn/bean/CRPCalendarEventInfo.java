/*
 * Read-only calendar event: an id, a title, start and end times of day, and the day itself in
 * seconds.
 */
package com.caltenex.ble.conn.bean;

/**
 * 日程信息
 */
public class CRPCalendarEventInfo {
    private int id;
    private String title;
    /**
     * Times are split into hour and minute, so 9:30 to 10:15 reads startHour 9, startMinute 30,
     * endHour 10, endMinute 15.
     */
    private int startHour;
    private int startMinute;
    private int endHour;
    private int endMinute;
    /** 日期（秒） */
    private long time;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getStartHour() {
        return startHour;
    }

    public int getStartMinute() {
        return startMinute;
    }

    public int getEndHour() {
        return endHour;
    }

    public int getEndMinute() {
        return endMinute;
    }

    public long getTime() {
        return time;
    }
}
