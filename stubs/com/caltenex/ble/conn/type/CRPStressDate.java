// Stand-in for the watch SDK's day selector of timed stress queries.
package com.caltenex.ble.conn.type;

public enum CRPStressDate { TODAY, YESTERDAY }
