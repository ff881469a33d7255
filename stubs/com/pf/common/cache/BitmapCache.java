// Stand-in for the maker's com.pf.common.cache.BitmapCache: an LRU memory cache of bitmaps sized
// in kilobytes; subclasses load misses in create().
package com.pf.common.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapCache<K> extends LruCache<K, Bitmap> {
    public BitmapCache(int maxSizeKb) {
        super(maxSizeKb);
    }

    /** The name only labels the cache. */
    public BitmapCache(int maxSizeKb, String name) {
        super(maxSizeKb);
    }

    @Override
    protected int sizeOf(K key, Bitmap value) {
        return Math.max(1, value.getByteCount() / 1024);
    }
}
