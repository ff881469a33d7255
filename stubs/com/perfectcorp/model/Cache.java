// Stand-in for the maker's com.perfectcorp.model.Cache: one cached server answer, kept by id.
package com.perfectcorp.model;

import java.util.Date;

public class Cache {

    /** A response that can be kept in the cache. */
    public interface Cacheable {
        String getCacheId();

        Cache toCache();
    }

    public String id;
    public String type;
    public Date lastModified;
    public String data;
}
