// Stand-in for the maker's com.pf.common.cache.provider.PeriodicNetworkCacheProvider: a JSON cache by key
// whose keys given a period expire that long after they were written.
package com.pf.common.cache.provider;

import com.pf.common.cache.CachePolicy;
import com.pf.common.utility.PreferenceStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public abstract class PeriodicNetworkCacheProvider extends JSONCacheProvider {
    private final Map<String, Long> periods = new ConcurrentHashMap<>();

    protected void setPeriod(String key, long duration, TimeUnit unit) {
        periods.put(key, unit.toMillis(duration));
    }

    /** Expired when a key with a period was never written or was written longer ago than its period. */
    @Override
    public CachePolicy getCachePolicy() {
        PreferenceStore store = preferences(); // subclasses register their periods while creating it
        boolean expired = false;
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Long> period : periods.entrySet()) {
            long writtenAt = store.getLong(CachePolicy.timeKey(period.getKey()), -1);
            expired |= writtenAt < 0 || now - writtenAt > period.getValue();
        }
        return new CachePolicy.Builder().expired(expired).build();
    }
}
