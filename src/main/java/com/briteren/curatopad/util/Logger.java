/*
 * Wraps android.util.Log behind a static logLevel gate: each method logs only when logLevel is
 * greater than its own threshold, from 1 for errors up to 5 for verbose, so the default of 0
 * silences every one.
 */
package com.briteren.curatopad.util;

import android.util.Log;

/**
 * Log日志 快捷入口
 */
public class Logger {

    /**
     * Raising the level enables methods cumulatively: at 3, logError and logWarn print, while
     * logInfo, logDebug and logVerbose stay silent.
     */
    public static int logLevel = 0;

    public static void logError(String tag, String msg) {
        if (logLevel > 1)
            Log.e(tag, msg);
    }

    public static void logWarn(String tag, String msg) {
        if (logLevel > 2)
            Log.w(tag, msg);
    }

    public static void logInfo(String tag, String msg) {
        if (logLevel > 3)
            Log.i(tag, msg);
    }

    public static void logDebug(String tag, String msg) {
        if (logLevel > 4)
            Log.d(tag, msg);
    }

    public static void logVerbose(String tag, String msg) {
        if (logLevel > 5)
            Log.v(tag, msg);
    }
}
