package com.lanravo.util;

import android.util.Log;

/**
 * Writes the SDK's log lines to Android's log at the level given as "d", "i", "w" or "e".
 */
public class ContraUtils {

    public static void log(String tag, String level, String msg) {
        log(tag, level, null, msg);
    }

    public static void log(String tag, String level, Throwable t, String msg) {
        int priority;
        switch (level) {
            case "e": priority = Log.ERROR; break;
            case "w": priority = Log.WARN; break;
            case "i": priority = Log.INFO; break;
            default: priority = Log.DEBUG; break;
        }
        Log.println(priority, tag, t == null ? msg : msg + "\n" + Log.getStackTraceString(t));
    }
}
