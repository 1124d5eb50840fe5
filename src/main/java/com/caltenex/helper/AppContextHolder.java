package com.caltenex.helper;

import android.annotation.SuppressLint;
import android.content.Context;

/**
 * The application context for code that has none of its own at hand.
 */
public class AppContextHolder {

    /**
     * The running process's application (ActivityThread.currentApplication, not public API, so
     * read by reflection); null if it cannot be had.
     */
    @SuppressLint("PrivateApi")
    public static Context getContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private AppContextHolder() {
    }
}
