// Stand-in for the maker's com.pf.common.database.KeyValueStore: app-wide persistent key/value
// pairs, kept in the application's shared preferences.
package com.pf.common.database;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

public final class KeyValueStore {
    private static volatile KeyValueStore instance;
    private final SharedPreferences preferences;

    private KeyValueStore(Context context) {
        preferences = context.getSharedPreferences("pf_key_value_store", Context.MODE_PRIVATE);
    }

    public static KeyValueStore getInstance() {
        if (instance == null) {
            synchronized (KeyValueStore.class) {
                if (instance == null) {
                    instance = new KeyValueStore(ActivityThread.currentApplication());
                }
            }
        }
        return instance;
    }

    public String get(String key) {
        return preferences.getString(key, null);
    }

    public void put(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
