// Stand-in for the watch SDK's ECG algorithm selector.
package com.caltenex.ble.conn.type;

public enum CRPEcgMeasureType { TI }
