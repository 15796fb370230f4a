// Stand-in for Firebase Remote Config: answers from the in-app defaults only; a fetch fails,
// because there is no config server here.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private final Map<String, Object> defaults = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> values) {
        defaults.clear();
        defaults.putAll(values);
        return Tasks.forResult(null);
    }

    public Task<Boolean> fetchAndActivate() {
        return Tasks.forException(new Exception("No remote config server"));
    }

    public synchronized String getString(String key) {
        Object value = defaults.get(key);
        return value == null ? "" : value.toString();
    }

    public synchronized long getLong(String key) {
        Object value = defaults.get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return Long.parseLong(String.valueOf(value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public synchronized boolean getBoolean(String key) {
        // Only "true" (any case) here; Remote Config also takes 1, t, yes, y, on.
        return Boolean.parseBoolean(String.valueOf(defaults.get(key)));
    }
}
