/*
 * Builds a table from each CRPHistoryDay constant's ordinal to a branch number: YESTERDAY through
 * SIX_DAYS_AGO map to 1 through 6, and TODAY maps to 7. The table is sized from the enum's values
 * at class load, and any slot not assigned below stays 0.
 */
package app.band.sync;

import com.caltenex.ble.conn.type.CRPHistoryDay;

/** CRPHistoryDay 到 switch 分支序号的映射 */
public abstract class HistoryDayMapping {
    public static final int[] BRANCH_BY_DAY = new int[CRPHistoryDay.values().length];

    static {
        // Each entry sits in its own try, so a constant missing at runtime (NoSuchFieldError)
        // skips only that entry, leaves its slot at 0, and lets the rest still fill.
        try {
            BRANCH_BY_DAY[CRPHistoryDay.YESTERDAY.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            BRANCH_BY_DAY[CRPHistoryDay.THE_DAY_BEFORE_YESTERDAY.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            BRANCH_BY_DAY[CRPHistoryDay.THREE_DAYS_AGO.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {}
        try {
            BRANCH_BY_DAY[CRPHistoryDay.FOUR_DAYS_AGO.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {}
        try {
            BRANCH_BY_DAY[CRPHistoryDay.FIVE_DAYS_AGO.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {}
        try {
            BRANCH_BY_DAY[CRPHistoryDay.SIX_DAYS_AGO.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {}
        try {
            BRANCH_BY_DAY[CRPHistoryDay.TODAY.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {}
    }
}
