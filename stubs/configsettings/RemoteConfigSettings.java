/*
 * Stand-in for Firebase Remote Config's FirebaseRemoteConfigSettings (Firebase can't be had
 * here): the settings handed to FirebaseRemoteConfig.setConfigSettingsAsync, default values only.
 */
package configsettings;

public class RemoteConfigSettings {
    private RemoteConfigSettings() {
    }

    public static class Builder {
        /**
         * This builder has no setters, unlike Firebase's, which can set the fetch interval and
         * timeout.
         */
        public RemoteConfigSettings build() {
            return new RemoteConfigSettings();
        }
    }
}
