// Stand-in for the maker's com.pf.common.cache.provider.JSONPreferenceCacheProvider: a single JSON
// object kept in the preference file and key of the subclass's policy.
package com.pf.common.cache.provider;

import com.pf.common.cache.CachePolicy;

import org.json.JSONObject;

public abstract class JSONPreferenceCacheProvider implements CacheProvider {
    protected abstract CachePolicy createPolicy();

    /** The stored object, or null when there is none or it does not parse. */
    public JSONObject get() {
        return KeyedPreferenceCache.parse(createPolicy().read());
    }

    public void put(JSONObject value) {
        createPolicy().write(value.toString());
    }

    @Override
    public void clear() {
        createPolicy().evict();
    }

    @Override
    public CachePolicy getCachePolicy() {
        return createPolicy();
    }
}
