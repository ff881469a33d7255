// Stand-in for the maker's com.pf.common.network.DownloadHandle: a running download.
package com.pf.common.network;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.network.download.DownloadEvent;
import com.pf.common.network.report.DownloadCompleteReport;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.functions.Consumer;

public interface DownloadHandle {
    boolean hasAnyFinished();

    /** Emits the report when the download completes (at once if it already has). */
    Single<DownloadCompleteReport> observeComplete();

    Single<DownloadCompleteReport> observeProgress(Consumer<DownloadEvent> onProgress);

    Single<DownloadCompleteReport> observeProgress(Consumer<DownloadEvent> onProgress, Scheduler scheduler);

    double getProgress();

    default ListenableFuture<DownloadCompleteReport> toFuture(Strategy strategy) {
        SettableFuture<DownloadCompleteReport> future = SettableFuture.create();
        observeComplete().subscribe(future::set, future::setException);
        return future;
    }

    /** Stops the download; returns false if it had already ended. */
    default boolean cancel() {
        return false;
    }
}
