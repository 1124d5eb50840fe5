// Stand-in for the watch SDK's day selector of per-day history queries (today and the six days before).
package com.caltenex.ble.conn.type;

public enum CRPHistoryDay {
    TODAY, YESTERDAY, THE_DAY_BEFORE_YESTERDAY, THREE_DAYS_AGO, FOUR_DAYS_AGO, FIVE_DAYS_AGO, SIX_DAYS_AGO
}
