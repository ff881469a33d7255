// Stand-in for the maker's com.pf.common.network.DownloadCallback: the stages FileDownloadRequest
// reports for one download.
package com.pf.common.network;

import com.pf.common.downloader.MultiPartTaskManager;

public interface DownloadCallback {
    void onRequested();

    void onDownloadStarted();

    void onDownloadCompleted();

    void onError(Throwable e);

    void onAvailable();

    void onCancelled();

    void onTimeout(MultiPartTaskManager.TaskSet item);
}
