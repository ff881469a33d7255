// Stand-in for the maker's com.pf.common.network DownloadEvent (one home for the event callers
// imported from several places): progress of a download, 0 to 1.
package com.pf.common.network.download;

import com.pf.common.network.DownloadKey;

public final class DownloadEvent {
    private final DownloadKey key;
    private final double progress;

    public DownloadEvent(DownloadKey key, double progress) {
        this.key = key;
        this.progress = progress;
    }

    public DownloadKey getKey() {
        return key;
    }

    public double getProgress() {
        return progress;
    }
}
