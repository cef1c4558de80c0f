/*
 * Rescales the app's and an activity's DisplayMetrics so the screen height measures 731 dp, while
 * keeping the user's font scale. The original density and scaledDensity are captured on the call
 * that finds baseDensity still zero. That same call registers a callback that refreshes
 * baseScaledDensity when the font scale changes.
 */
package com.pelsavio.qrscan;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public abstract class DisplayScaler {
    private static float baseDensity;
    private static float baseScaledDensity;

    static void setBaseScaledDensity(float scaledDensity) {
        baseScaledDensity = scaledDensity;
    }

    public static void applyScreenScale(final Activity activity, final Application application) {
        DisplayMetrics appDisplayMetrics = application.getResources().getDisplayMetrics();
        // Density chosen so that the screen height equals 731 dp.
        float scale = appDisplayMetrics.heightPixels / 731.0f;
        // The capture has to happen before the metrics below are overwritten, or later calls would
        // take the already scaled values as the base.
        if (baseDensity == 0.0f) {
            baseDensity = appDisplayMetrics.density;
            baseScaledDensity = appDisplayMetrics.scaledDensity;
            application.registerComponentCallbacks(new ComponentCallbacks() {
                @Override // android.content.ComponentCallbacks
                public void onConfigurationChanged(Configuration newConfig) {
                    if (newConfig != null && newConfig.fontScale > 0.0f) {
                        setBaseScaledDensity(application.getResources().getDisplayMetrics().scaledDensity);
                    }
                }

                @Override // android.content.ComponentCallbacks
                public void onLowMemory() {
                }
            });
        }
        float targetDensity = scale;
        // Example: heightPixels 1920 gives a scale of about 2.627 and densityDpi (int)(160 ×
        // 2.627) = 420; with base density 3.0 and base scaledDensity 3.3, the ratio 1.1 gives a
        // scaledDensity of about 2.889.
        float targetScale = (baseScaledDensity / baseDensity) * scale;
        int targetDpi = (int) (DisplayMetrics.DENSITY_DEFAULT * scale);
        appDisplayMetrics.density = targetDensity;
        appDisplayMetrics.scaledDensity = targetScale;
        appDisplayMetrics.densityDpi = targetDpi;
        // The activity's metrics get the same three values, so text and layout sizes agree across
        // both resource sets.
        DisplayMetrics activityDisplayMetrics = activity.getResources().getDisplayMetrics();
        activityDisplayMetrics.density = targetDensity;
        activityDisplayMetrics.scaledDensity = targetScale;
        activityDisplayMetrics.densityDpi = targetDpi;
    }
}
