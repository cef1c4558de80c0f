/*
 * Routes every public call through print, which drops messages below the static level and sends
 * the rest to android.util.Log.println. The one-argument methods build their tag with callerTag,
 * which reads the stack to find who called them. mode and level are static, so setMode and
 * setLevel change the output for every caller at once.
 */
package com.pelsavio.android.base.util;

import app.util.LogModeSwitchMap;

/**
 * The app's logger: each call goes to android.util.Log under the app tag, at or above the level
 * set with setLevel. Single-argument calls are tagged by the mode: the app name alone, or with the
 * calling class or method.
 */
public final class Log {
    public enum Mode { AppName, AppNameWithClass, AppNameWithMethod }

    /** In android.util.Log order: verbose, debug, info, warn, error. */
    public enum LogLevel { v, d, i, w, e }

    private static final String APP_TAG = "QrScan";
    private static Mode mode = Mode.AppNameWithClass;
    private static LogLevel level = LogLevel.v;

    private Log() {
    }

    public static void setMode(Mode newMode) {
        mode = newMode;
    }

    public static void setLevel(LogLevel newLevel) {
        level = newLevel;
    }

    public static void v(String tag, String msg) {
        print(LogLevel.v, tag, msg, null);
    }

    public static void d(String tag, String msg) {
        print(LogLevel.d, tag, msg, null);
    }

    public static void i(String tag, String msg) {
        print(LogLevel.i, tag, msg, null);
    }

    public static void w(String tag, String msg) {
        print(LogLevel.w, tag, msg, null);
    }

    public static void e(String tag, String msg) {
        print(LogLevel.e, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        print(LogLevel.e, tag, msg, tr);
    }

    /** Error message under the tag the mode gives. */
    public static void error(String msg) {
        print(LogLevel.e, callerTag(), msg, null);
    }

    /** Debug message under the tag the mode gives. */
    public static void debug(String msg) {
        print(LogLevel.d, callerTag(), msg, null);
    }

    /** Debug message under the given tag. */
    public static void debug(String tag, String msg) {
        print(LogLevel.d, tag, msg, null);
    }

    public static void info(String msg) {
        print(LogLevel.i, callerTag(), msg, null);
    }

    private static String callerTag() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        // Index 0 is callerTag and 1 the public method that called it, so 2 is the app code; this
        // holds only while callerTag is called straight from those methods, and another wrapper in
        // between would shift it by one.
        StackTraceElement caller = stack.length > 2 ? stack[2] : null;
        if (caller == null) {
            return APP_TAG;
        }
        // Keeps the simple class name, e.g. a.b.MainActivity becomes MainActivity; a nested class
        // keeps its $ suffix.
        String cls = caller.getClassName().substring(caller.getClassName().lastIndexOf('.') + 1);
        // Which case a mode gets comes from the LogModeSwitchMap table indexed by the mode's
        // ordinal; case 1 gives e.g. QrScan.MainActivity, case 2 QrScan.MainActivity.onCreate,
        // anything else the bare app tag.
        switch (LogModeSwitchMap.CASE_BY_MODE[mode.ordinal()]) {
            case 1:
                return APP_TAG + "." + cls;
            case 2:
                return APP_TAG + "." + cls + "." + caller.getMethodName();
            default:
                return APP_TAG;
        }
    }

    private static void print(LogLevel msgLevel, String tag, String msg, Throwable tr) {
        // Levels compare by ordinal: with level w (3), d (1) and i (2) are dropped, while w and e
        // pass.
        if (msgLevel.ordinal() < level.ordinal()) {
            return;
        }
        // A null msg prints as "null" in both branches.
        String text = tr == null ? String.valueOf(msg) : msg + '\n' + android.util.Log.getStackTraceString(tr);
        // VERBOSE is 2 in android.util.Log, so ordinals 0 to 4 map onto 2 to 6, VERBOSE through
        // ERROR; e (4) becomes 6, ERROR.
        android.util.Log.println(android.util.Log.VERBOSE + msgLevel.ordinal(), tag, text);
    }
}
