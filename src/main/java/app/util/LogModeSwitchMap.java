/*
 * Maps each Log.Mode ordinal to a case number: AppNameWithClass is 1, AppNameWithMethod is 2, and
 * every other mode stays 0.
 */
package app.util;

import com.pelsavio.android.base.util.Log;

public abstract class LogModeSwitchMap {
    public static final int[] CASE_BY_MODE = new int[Log.Mode.values().length];

    static {
        CASE_BY_MODE[Log.Mode.AppNameWithClass.ordinal()] = 1;
        CASE_BY_MODE[Log.Mode.AppNameWithMethod.ordinal()] = 2;
    }
}
