// Stand-in for the maker's com.pf.common.cache.provider.StringPreferenceCacheProvider (one home for the
// name CacheSource): a single string kept in the preference file and key of the subclass's policy.
package com.pf.common.cache.provider;

import com.pf.common.cache.CachePolicy;

public abstract class StringPreferenceCacheProvider implements CacheProvider {
    protected abstract CachePolicy createPolicy();

    public String get() {
        return createPolicy().read();
    }

    public void put(String value) {
        createPolicy().write(value);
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
