// Stand-in for the watch SDK's kind of a heart-rate series handed to onMeasureComplete.
package com.caltenex.ble.conn.type;

public enum CRPHistoryDynamicRateType { FIRST_HEART_RATE, SECOND_HEART_RATE }
