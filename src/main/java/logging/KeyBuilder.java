/*
 * Writes a debug log entry made of the key with the integer value appended directly after it.
 */
package logging;

import android.util.Log;

/**
 * Logs a labelled value.
 */
public class KeyBuilder {

    private static final String TAG = "KeyBuilder";

    public static void log(String key, int value) {
        Log.d(TAG, key + value);
    }

    private KeyBuilder() {
    }
}
