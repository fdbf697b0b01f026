// Stand-in for Firebase Crashlytics, which no registry here serves: it keeps the custom keys in
// memory and sends nothing.
package com.google.firebase.crashlytics;

import java.util.concurrent.ConcurrentHashMap;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();
    private final ConcurrentHashMap<String, String> customKeys = new ConcurrentHashMap<>();

    public static FirebaseCrashlytics getInstance() {
        // Needs no initialized FirebaseApp, unlike the real getInstance.
        return instance;
    }

    public void setCustomKey(String key, String value) {
        customKeys.put(key, value);
    }
}
