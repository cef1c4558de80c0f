/*
 * Stand-in for Firebase Remote Config KTX's remoteConfig accessor (Firebase can't be had here).
 */
package remoteconfigktx;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import firebasektx.FirebaseInstance;

public final class FirebaseRemoteConfigHolder {
    private FirebaseRemoteConfigHolder() {
    }

    public static FirebaseRemoteConfig getRemoteConfig(FirebaseInstance firebase) {
        return FirebaseRemoteConfig.getInstance();
    }
}
