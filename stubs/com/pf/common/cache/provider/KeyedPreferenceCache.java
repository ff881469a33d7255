// Part of the com.pf.common.cache.provider stand-in: values by key in the subclass's preference file,
// each stamped with the time it was written; the base of StringCacheProvider and JSONCacheProvider.
package com.pf.common.cache.provider;

import com.pf.common.cache.CachePolicy;
import com.pf.common.utility.PreferenceStore;

import org.json.JSONException;
import org.json.JSONObject;

abstract class KeyedPreferenceCache implements CacheProvider {
    private PreferenceStore preferences;

    protected abstract PreferenceStore createPreferences();

    final synchronized PreferenceStore preferences() {
        if (preferences == null) {
            preferences = createPreferences();
        }
        return preferences;
    }

    final String read(String key) {
        return preferences().getString(key, null);
    }

    final void write(String key, String value) {
        preferences().edit().putString(key, value).putLong(CachePolicy.timeKey(key), System.currentTimeMillis()).apply();
    }

    @Override
    public void clear() {
        preferences().edit().clear().apply();
    }

    /** Entries by key never expire. */
    @Override
    public CachePolicy getCachePolicy() {
        return new CachePolicy.Builder().build();
    }

    static JSONObject parse(String json) {
        try {
            return json == null ? null : new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }
}
