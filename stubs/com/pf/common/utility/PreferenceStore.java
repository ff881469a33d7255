// Stand-in for the maker's com.pf.common.utility.PreferenceStore: a named SharedPreferences file whose
// put and remove write through at once.
package com.pf.common.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.pf.common.AppContext;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class PreferenceStore implements SharedPreferences {
    private final SharedPreferences preferences;

    public PreferenceStore(String name) {
        this(AppContext.getContext().getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public PreferenceStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public void put(String key, String value) {
        edit().putString(key, value).apply();
    }

    public void put(String key, int value) {
        edit().putInt(key, value).apply();
    }

    public void put(String key, long value) {
        edit().putLong(key, value).apply();
    }

    public void put(String key, float value) {
        edit().putFloat(key, value).apply();
    }

    public void put(String key, boolean value) {
        edit().putBoolean(key, value).apply();
    }

    public void put(String key, Set<String> values) {
        edit().putStringSet(key, values).apply();
    }

    public void remove(String key) {
        edit().remove(key).apply();
    }

    /** Removes every entry before returning. */
    public void clearNow() {
        edit().clear().commit();
    }

    public void removeKeys(Collection<String> keys) {
        Editor editor = edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.apply();
    }

    @Override public Map<String, ?> getAll() { return preferences.getAll(); }
    @Override public String getString(String key, String defValue) { return preferences.getString(key, defValue); }
    @Override public Set<String> getStringSet(String key, Set<String> defValues) { return preferences.getStringSet(key, defValues); }
    @Override public int getInt(String key, int defValue) { return preferences.getInt(key, defValue); }
    @Override public long getLong(String key, long defValue) { return preferences.getLong(key, defValue); }
    @Override public float getFloat(String key, float defValue) { return preferences.getFloat(key, defValue); }
    @Override public boolean getBoolean(String key, boolean defValue) { return preferences.getBoolean(key, defValue); }
    @Override public boolean contains(String key) { return preferences.contains(key); }
    @Override public Editor edit() { return preferences.edit(); }
    @Override public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) { preferences.registerOnSharedPreferenceChangeListener(listener); }
    @Override public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) { preferences.unregisterOnSharedPreferenceChangeListener(listener); }
}
