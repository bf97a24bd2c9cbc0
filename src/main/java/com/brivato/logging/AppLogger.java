/*
 * Process-wide singleton that sends failure messages to the Android error log under one fixed tag,
 * each prefixed by a numeric code.
 */
package com.brivato.logging;

import android.util.Log;

public class AppLogger {

    public static final int REMOVE_ACCOUNT_FAILED = 1;
    public static final int ADD_ACCOUNT_FAILED = 2;
    public static final int SYNC_USER_DATA_FAILED = 3;

    private static final String TAG = "AppLogger";
    private static AppLogger instance;

    private AppLogger() {
    }

    public static AppLogger getInstance() {
        if (null == instance) {
            instance = new AppLogger();
        }
        return instance;
    }

    /**
     * Code 2 with message "boom" logs "2: boom".
     */
    public void log(int code, String message) {
        Log.e(TAG, code + ": " + message);
    }
}
