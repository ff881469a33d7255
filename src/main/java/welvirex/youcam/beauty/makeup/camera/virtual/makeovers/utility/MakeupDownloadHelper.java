/*
 * Downloads a makeup item by id. It fetches the metadata through the network cache, starts one
 * download per metadata entry, and emits the first download's completion report. Static state
 * links the calls: pendingIds marks an id from download() until its stream ends, and callbacks
 * holds one DownloadCallback per id. download() takes that callback out when the metadata arrives,
 * so putCallback must come before then for it to be used.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

import com.google.common.collect.Lists;
import com.pf.common.network.DownloadHandle;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.report.DownloadCompleteReport;
import com.pf.common.network.download.DownloadEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.makeup.MakeupItemMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.DownloadTaskFactory;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.NetworkCacheRequests;

public final class MakeupDownloadHelper {
    /**
     * An id is added at call time, not on subscription, and removed by doFinally.
     */
    private static final Collection<String> pendingIds = new HashSet();
    /**
     * A second putCallback for the same id replaces the first.
     */
    private static final Map<String, DownloadCallback> callbacks = new HashMap();

    public static boolean isPending(String itemId) {
        return pendingIds.contains(itemId);
    }

    public static void putCallback(String itemId, DownloadCallback callback) {
        callbacks.put(itemId, callback);
    }

    public static io.reactivex.Single<DownloadCompleteReport> download(final String itemId, final io.reactivex.functions.Consumer<DownloadEvent> onProgress) {
        pendingIds.add(itemId);
        return (new NetworkCacheRequests.MetadataFetchSingle(Lists.newArrayList(new String[]{itemId}))).request().toObservable().flatMapSingle(new io.reactivex.functions.Function<List<MakeupItemMetadata>, io.reactivex.Single<DownloadCompleteReport>>() {
            public io.reactivex.Single<DownloadCompleteReport> apply(List<MakeupItemMetadata> itemList) throws Exception {
                return this.downloadAll(itemList);
            }

            private io.reactivex.Single<DownloadCompleteReport> downloadAll(List<MakeupItemMetadata> itemList) {
                // zip waits for every download and emits only the first report; e.g. three
                // metadata entries give three downloads and the first one's report. An empty list
                // makes zip fail with NoSuchElementException.
                return io.reactivex.Single.zip(this.createDownloads(itemList), (results) -> {
                    return (DownloadCompleteReport) results[0];
                });
            }

            private List<io.reactivex.Single<DownloadCompleteReport>> createDownloads(List<MakeupItemMetadata> itemList) {
                List<io.reactivex.Single<DownloadCompleteReport>> observables = new ArrayList();
                DownloadHandle lastHandle = null;

                MakeupItemMetadata itemMetadata;
                // The loop's update clause adds the progress Single of the handle just built, so
                // observables has one entry per metadata item, in list order, each sending events
                // to onProgress on the main thread.
                for(Iterator iterator = itemList.iterator(); iterator.hasNext(); observables.add(lastHandle.observeProgress(onProgress, io.reactivex.android.schedulers.AndroidSchedulers.mainThread()))) {
                    itemMetadata = (MakeupItemMetadata)iterator.next();
                    lastHandle = DownloadTaskFactory.MakeupDownloader.create(itemMetadata).setKey(DownloadKey.Guid.of(itemMetadata.getGuid())).build();
                }

                // The registered callback follows the progress of the last download only.
                final DownloadCallback callback = MakeupDownloadHelper.callbacks.remove(itemId);
                // Nothing is called when the id had no callback or the list was empty. Otherwise
                // the callback gets its own subscription, and its Disposable goes to onSubscribe
                // so the caller can cancel it. Progress, completion and errors reach the callback
                // on the main thread.
                if (callback != null && lastHandle != null) {
                    callback.onSubscribe(lastHandle.observeProgress(event -> this.updateProgress(callback, event), io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe((io.reactivex.functions.Consumer<DownloadCompleteReport>) report -> {
                                this.complete(callback, report);
                            }, (io.reactivex.functions.Consumer<Throwable>) callback::onError));
                }

                return observables;
            }

            private void updateProgress(DownloadCallback callback, DownloadEvent event) throws Exception {
                // Only the numeric progress is passed on, not the whole event.
                callback.onProgress(event.getProgress());
            }

            private void complete(DownloadCallback callback, DownloadCompleteReport report) throws Exception {
                // The report is dropped; the callback learns only that the download completed.
                callback.onComplete();
            }
        }).doFinally(() -> {
            removePending(itemId);
        }).firstOrError();
    }

    private static void removePending(String itemId) throws Exception {
        pendingIds.remove(itemId);
    }

    public interface DownloadCallback {
        void onComplete();

        void onProgress(double progress);

        void onSubscribe(io.reactivex.disposables.Disposable disposable);

        void onError(Throwable throwable);
    }
}
