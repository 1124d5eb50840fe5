// Stand-in for the watch SDK's day selector of timed SpO2 queries.
package com.caltenex.ble.conn.type;

public enum CRPBloodOxygenTimeType { TODAY, YESTERDAY }
