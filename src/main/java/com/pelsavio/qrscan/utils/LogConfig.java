/*
 * Singleton holder of log-level constants; the private constructor makes instance the only object,
 * and getLevelDebug returns the constant 1.
 */
package com.pelsavio.qrscan.utils;

import com.pelsavio.android.base.util.Log;

public final class LogConfig {
    public static final LogConfig instance = new LogConfig();
    private static final int levelDebug = 1;
    private static final int levelInfo = 2;
    private static final int levelWarn = 3;
    private static final int levelError = 4;
    private static final Log.LogLevel defaultLevel = Log.LogLevel.v;

    private LogConfig() {
    }

    public final int getLevelDebug() {
        return levelDebug;
    }
}
