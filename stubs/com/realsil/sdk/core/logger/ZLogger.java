// Stand-in for the Realtek SDK logger com.realsil.sdk.core.logger.ZLogger (only d and v).
package com.realsil.sdk.core.logger;

import android.util.Log;

public class ZLogger {
    private static final String TAG = "ZLogger";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void v(String msg) {
        Log.v(TAG, msg);
    }
}
