/*
 * Chooses the default Kotlin Random implementation by Android API level, which is read once by
 * reflection into a nested holder's static SDK_INT. A level of 34 or more, or an unknown level,
 * yields PlatformThreadLocalRandom; lower levels use the inherited choice.
 */
package platform;

import kotlin.random.Random;

public class SdkAwareRandom extends kotlin.internal.PlatformImplementations {

    private static final class SdkVersion {

        public static final SdkVersion INSTANCE = new SdkVersion();
        public static final Integer SDK_INT;

        // Reads Build.VERSION.SDK_INT reflectively; stays null when unavailable or not positive.
        static {
            Integer reported;
            Integer validated = null;
            try {
                // Reflection lets this run where android.os.Build is absent; any failure is caught
                // and leaves the level unknown.
                Object obj = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
                if (obj instanceof Integer) {
                    reported = (Integer) obj;
                } else {
                    reported = null;
                }
            } catch (Throwable ignored) {
                reported = null;
            }
            if (reported != null) {
                boolean positive;
                if (reported.intValue() <= 0) {
                    positive = false;
                } else {
                    positive = true;
                }
                if (positive) {
                    validated = reported;
                }
            }
            SDK_INT = validated;
        }
    }

    private final boolean isSdkUnknownOrAtLeast(int version) {
        Integer sdkInt = SdkVersion.SDK_INT;
        // An unknown level counts as new enough: null gives true, 33 against 34 gives false, 34
        // gives true.
        return sdkInt == null || sdkInt.intValue() >= version;
    }

    @Override
    public Random defaultPlatformRandom() {
        // API 34 or higher, or unknown, gets PlatformThreadLocalRandom; API 33 falls through to super.
        if (isSdkUnknownOrAtLeast(34)) {
            return new kotlin.random.jdk8.PlatformThreadLocalRandom();
        }
        return super.defaultPlatformRandom();
    }
}
