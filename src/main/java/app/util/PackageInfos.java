/*
 * Looks up installed packages through Android's PackageManager: getPackageInfo uses a manager
 * cached lazily from AppContextHolder's context, while isSystemPackage queries the manager of the
 * context it is given and tests the system flag.
 */
package app.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.pelsavio.android.base.util.Log;

import java.util.HashMap;
import java.util.Map;

public abstract class PackageInfos {

    public static final Object LOCK = new Object();
    private static Map packageMap = new HashMap();
    private static String cachedName = null;
    private static PackageInfo cachedPackageInfo = null;
    private static PackageManager packageManager;

    public static PackageInfo getPackageInfo(String packageName) {
        PackageManager manager = getPackageManager();
        try {
            // An unknown package is logged and yields null.
            PackageInfo packageInfo = manager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (packageInfo != null) {
                return packageInfo;
            }
        } catch (Exception e) {
            Log.error("Fail to find the path of " + packageName + ", Exception: " + e.toString());
        }
        return null;
    }

    public static PackageManager getPackageManager() {
        // The first call needs AppContextHolder.setContext to have run; otherwise getContext
        // returns null and this line throws.
        if (packageManager == null) {
            packageManager = AppContextHolder.getContext().getPackageManager();
        }
        return packageManager;
    }

    public static boolean isSystemPackage(Context context, String packageName) {
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            if (applicationInfo == null) {
                return false;
            }
            return isSystemApp(applicationInfo);
        } catch (Exception e) {
            // Any lookup failure, including a package that is not installed, reads as not a system
            // package.
            return false;
        }
    }

    public static boolean isSystemApp(ApplicationInfo applicationInfo) {
        // Tests the FLAG_SYSTEM bit alone, so flags 0x1 or 0x81 give true and 0x80 gives false.
        return (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0;
    }
}
