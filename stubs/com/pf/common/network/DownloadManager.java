// Stand-in for the maker's com.pf.common.network.DownloadManager: the running downloads by key.
package com.pf.common.network;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DownloadManager {
    private static final Map<DownloadKey, DownloadHandle> HANDLES = new ConcurrentHashMap<>();

    private DownloadManager() {
    }

    /** The running download with this key, or null. */
    public static DownloadHandle getHandle(DownloadKey key) {
        return HANDLES.get(key);
    }

    public static void put(DownloadKey key, DownloadHandle handle) {
        HANDLES.put(key, handle);
    }

    public static void remove(DownloadKey key, DownloadHandle handle) {
        HANDLES.remove(key, handle);
    }
}
