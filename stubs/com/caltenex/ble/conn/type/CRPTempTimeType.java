// Stand-in for the watch SDK's day selector of timed temperature queries.
package com.caltenex.ble.conn.type;

public enum CRPTempTimeType { TODAY, YESTERDAY }
