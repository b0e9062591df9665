/*
 * Stand-in for Firebase Remote Config (a Google service, not served): each value is read from the
 * Java system property "voicecall.remoteconfig.<key>"; a key that is not set gives "", as the
 * real service does for a key without a value.
 */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfig {

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public String getString(String key) {
        return System.getProperty("voicecall.remoteconfig." + key, "");
    }
}
