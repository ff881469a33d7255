// Stand-in for the maker's com.pf.common.cache.PreferenceEntry: one string value kept in a preference file.
package com.pf.common.cache;

import android.content.SharedPreferences;

public final class PreferenceEntry {
    private final SharedPreferences preferences;
    private final String key;

    private PreferenceEntry(SharedPreferences preferences, String key) {
        this.preferences = preferences;
        this.key = key;
    }

    public String get() {
        return preferences.getString(key, null);
    }

    public void set(String value) {
        preferences.edit().putString(key, value).apply();
    }

    public boolean isEmpty() {
        String value = get();
        return value == null || value.isEmpty();
    }

    public static final class Builder {
        private final SharedPreferences preferences;
        private final String key;

        public Builder(SharedPreferences preferences, String key) {
            this.preferences = preferences;
            this.key = key;
        }

        public Builder asString() {
            return this;
        }

        public PreferenceEntry build() {
            return new PreferenceEntry(preferences, key);
        }
    }
}
