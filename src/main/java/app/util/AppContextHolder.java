/*
 * Holds process-wide static state: an Android Context written by setContext and read by
 * getContext, plus config strings, a list and a map that have no setters here. PackageInfos reads
 * this context, so setContext must run before it.
 */
package app.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class AppContextHolder {

    private static Context context;
    private static String firstConfig;
    private static String secondConfig;
    private static String thirdConfig;
    private static List configList = new ArrayList();
    public static final AppContextHolder INSTANCE = new AppContextHolder();
    private static final HashMap configMap = new HashMap();

    private AppContextHolder() {
    }

    public static final Context getContext() {
        return context;
    }

    public static final String getFirstConfig() {
        return firstConfig;
    }

    /**
     * Hands out the shared list itself, so changes made by one caller are visible to all callers.
     */
    public static final List getConfigList() {
        return configList;
    }

    public static final String getSecondConfig() {
        return secondConfig;
    }

    public static final String getThirdConfig() {
        return thirdConfig;
    }

    public static final void setContext(Context context) {
        AppContextHolder.context = context;
    }
}
