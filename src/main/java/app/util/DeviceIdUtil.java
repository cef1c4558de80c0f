/*
 * Reads the ANDROID_ID secure setting, either as-is or as a SHA-1 hex identifier that falls back
 * to a random number when the setting is empty or equals one rejected value.
 */
package app.util;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.pelsavio.android.base.util.Log;

import java.util.Random;

public abstract class DeviceIdUtil {
    private static final String TAG = LogTags.getLogTag(DeviceIdUtil.class);

    public static String getAndroidId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        Log.debug(TAG, "ANDROID_ID is: " + androidId);
        return androidId;
    }

    public static String getDeviceId(Context context) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        Log.debug(TAG, "Device Id(AndroidID) : " + deviceId);
        if (TextUtils.isEmpty(deviceId) || "9774d56d682e549c".equalsIgnoreCase(deviceId)) {
            Log.debug(TAG, "Illegal AndroidID: " + deviceId);
            // The fallback is seeded from the clock and not stored, so each call yields a new one;
            // the remainder lies strictly between -10^16 and 10^16 and may be negative.
            deviceId = new Random(System.currentTimeMillis()).nextLong() % 10000000000000000L + "";
            Log.debug(TAG, "Device Id(Random): " + deviceId);
        }
        return Hashes.hashString(deviceId, "SHA-1");
    }
}
