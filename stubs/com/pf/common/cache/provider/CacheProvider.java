// Stand-in for the maker's com.pf.common.cache.provider.CacheProvider: a cache that can be wiped and
// tells whether its content is expired.
package com.pf.common.cache.provider;

import com.pf.common.cache.CachePolicy;

public interface CacheProvider {
    void clear();

    CachePolicy getCachePolicy();
}
