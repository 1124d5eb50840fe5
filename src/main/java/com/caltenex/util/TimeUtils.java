package com.caltenex.util;

import java.util.Calendar;

/**
 * Clock helpers for the command builders.
 */
public class TimeUtils {

    /**
     * Hour of day (0-23) in the default time zone.
     */
    public static int currentHour() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    private TimeUtils() {
    }
}
