// Stand-in for the maker's com.pf.common.cache.provider.JSONCacheProvider (one home for the name
// store.JsonCache): JSON objects by key in the subclass's preference file.
package com.pf.common.cache.provider;

import org.json.JSONObject;

public abstract class JSONCacheProvider extends KeyedPreferenceCache {
    /** The object under the key, or null when there is none or it does not parse. */
    public JSONObject get(String key) {
        return parse(read(key));
    }

    public void put(String key, JSONObject value) {
        write(key, value.toString());
    }
}
