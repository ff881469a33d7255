// Stand-in for the maker's com.pf.common.cache.provider.StringCacheProvider (one home for the name
// store.StringCache): strings by key in the subclass's preference file.
package com.pf.common.cache.provider;

public abstract class StringCacheProvider extends KeyedPreferenceCache {
    public String get(String key) {
        return read(key);
    }

    public void put(String key, String value) {
        write(key, value);
    }
}
