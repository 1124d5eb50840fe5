package com.caltenex.ble.log;

import android.util.Log;

/**
 * Logcat output of the BLE layer, under one tag.
 */
public class BleLog {

    private static final String TAG = "BleLog";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    private BleLog() {
    }
}
