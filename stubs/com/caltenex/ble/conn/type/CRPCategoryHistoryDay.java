// Stand-in for the watch SDK's day selector of step/calorie/distance category queries.
package com.caltenex.ble.conn.type;

public enum CRPCategoryHistoryDay { TODAY, YESTERDAY }
