// Stand-in for the maker's com.cyberlink.beautycircle.model.database.Databases: the community
// library's cache of server answers, kept in this process by id.
package com.cyberlink.beautycircle.model.database;

import com.perfectcorp.model.Cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Databases {

    /** The cached answers by id. */
    public static final class CacheDao {
        private final Map<String, Cache> entries = new ConcurrentHashMap<>();

        /** The answer cached under the id, or null. */
        public Cache get(String id) {
            return id == null ? null : entries.get(id);
        }

        public void put(Cache cache) {
            entries.put(cache.id, cache);
        }
    }

    private static final CacheDao CACHE_DAO = new CacheDao();

    private Databases() {
    }

    public static CacheDao getCacheDao() {
        return CACHE_DAO;
    }
}
