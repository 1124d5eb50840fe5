package util;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * 同步代码用的本地日期换算：某天零点、次日、当天第几分钟、epoch 秒转毫秒。
 */
public final class TimeUtils {
    private TimeUtils() {}

    /** Local midnight of the day daysAgo days before nowMs. */
    public static long startOfDay(long nowMs, int daysAgo, TimeZone zone) {
        Calendar c = Calendar.getInstance(zone);
        c.setTimeInMillis(nowMs);
        c.add(Calendar.DAY_OF_YEAR, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    public static long dayStart(long nowMs, int daysAgo, TimeZone zone) { return startOfDay(nowMs, daysAgo, zone); }

    /** The same local time one calendar day later, so a midnight gives the next midnight. */
    public static long nextDay(long ms, TimeZone zone) {
        Calendar c = Calendar.getInstance(zone);
        c.setTimeInMillis(ms);
        c.add(Calendar.DAY_OF_YEAR, 1);
        return c.getTimeInMillis();
    }

    /** Local clock time minuteOfDay minutes after the day's midnight, e.g. 90 gives 01:30. */
    public static long atMinute(long dayStart, int minuteOfDay, TimeZone zone) {
        Calendar c = Calendar.getInstance(zone);
        c.setTimeInMillis(dayStart);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, minuteOfDay);
        return c.getTimeInMillis();
    }

    public static long atMinuteOfDay(long dayStart, int minuteOfDay, TimeZone zone) { return atMinute(dayStart, minuteOfDay, zone); }

    /** Values between 0 and 1e12 are epoch seconds and become milliseconds; others pass unchanged. */
    public static long toMillis(long value) { return value > 0L && value < 1000000000000L ? value * 1000L : value; }

    public static long toEpochMillis(long value) { return toMillis(value); }
}
