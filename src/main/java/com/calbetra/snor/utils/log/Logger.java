package com.calbetra.snor.utils.log;

import android.util.Log;

/**
 * Logs a message to logcat under the tag, prefixed with the name of the class that logs it.
 */
public class Logger {

    public static void log(String tag, String message, String className) {
        Log.i(tag.trim(), className + " " + message);
    }
}
