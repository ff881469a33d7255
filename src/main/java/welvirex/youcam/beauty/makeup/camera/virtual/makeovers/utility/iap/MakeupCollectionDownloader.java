/*
 * Downloads makeup collections, or a single item of one, and exposes each running download as a
 * DownloadHandle. The public entry points build a request, and CollectionDownload.create starts it
 * at once and registers the handle in activeDownloads under its guid. On success the result is
 * saved through PanelDataCenter, and the completion report or error is then published to replay
 * subjects before the registration is dropped. The check methods instead return Singles that first
 * ask PanelDataCenter whether the collection is ready and download only when it is not.
 * ProgressTracker averages per sub item progress into one figure for a whole collection.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap;

import com.pf.common.rx.MainScheduler;
import com.pf.common.rx.RxObservers;
import com.pf.common.checks.Checks;
import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.network.DownloadHandle;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.report.DownloadCompleteReport;
import com.pf.common.network.download.DownloadEvent;
import com.pf.common.network.Strategy;
import com.pf.ymk.model.MakeupMode;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.ReplaySubject;
import io.reactivex.subjects.Subject;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.MakeupCollectionDownloader.DownloadResult;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;

import org.apache.commons.lang3.NotImplementedException;

/**
 * Download a MakeupCollection.
 */
public final class MakeupCollectionDownloader {
    /**
     * Running downloads by guid, readable from any thread. An entry is added before its download
     * starts and removed when that download succeeds or fails.
     */
    private static final Map<String, CollectionDownload> activeDownloads = new ConcurrentHashMap<>();

    private static final ProgressCallback progressListener = (String guid, double progress) -> {

    };

    @FunctionalInterface
    public interface ProgressCallback {
        void reportProgress(String guid, double progress);
    }

    /**
     * Download the MakeupCollectionData of this guid.
     * @param item to start download
     * @param guid of the collection to download, must not be empty
     * @return a DownloadHandle that allow to check completed or observe the complete event of download
     */
    public static DownloadHandle startDownload(IAPWebStoreHelper.Payload item, String guid) {
        // TextUtils.isEmpty covers both null and "", so either one throws before any download is
        // registered.
        if (TextUtils.isEmpty(guid)) {
            throw new InvalidParameterException("guid is null or empty");
        }
        // The request holds only this guid as a main guid, and the handle is created as a single
        // item. Progress is therefore forwarded directly, and a success is saved via
        // saveCollectionItem.
        return CollectionDownload.create(
                item,
                guid,
                new welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.MakeupCollectionDownloader.DownloadRequestBuilder()
                        .addMainGuids(Lists.newArrayList(guid))
                        .build()
        );
    }

    public static DownloadHandle getActiveDownload(String guid) {
        // Returns null when no download for the guid is running, including after a finished one
        // has been removed.
        return activeDownloads.get(guid);
    }

    public static DownloadHandle createCollectionDownload(IAPWebStoreHelper.Payload item) {

       // Registered under item.collectionGUID with isOneItems false, so progress is aggregated
       // across sub items and a success saves the whole collection.
       return CollectionDownload.create(
                item,
                item.collectionGUID,
                buildDownloadRequest(item), false);
    }

    /**
     * check MakeupCollectionData is downloaded and download it if it is not
     * @param item whose collectionGUID is checked
     * @param type of the item
     * @return a Single that emits whether the collection is ready
     */
    public static Single<Boolean> checkDownloaded(IAPWebStoreHelper.Payload item, String type) {
        // Runs without progress reporting. Unlike createCollectionDownload, this path never
        // registers in activeDownloads, so getActiveDownload will not find it.
        return checkAndDownload(item, type, null, null );
    }

    /**
     * check if panel is downloaded
     * @param guid of the panel to check
     * @return a Single that emits whether the panel is downloaded
     */
    public static Single<Boolean> checkPanelDownloadedRx(String guid) {
        // fromCallable defers the PanelDataCenter lookup until subscription and turns a thrown
        // exception into an error signal.
        return Single.fromCallable(() -> isPanelDownloaded(guid));
    }

    private static Boolean isPanelDownloaded(String guid) throws Exception {
        return PanelDataCenter.isLookInstalled(guid);
    }

    public static Single<Boolean> observeCollectionReady(String guid) {
        return PanelDataCenter.isCollectionSupported(guid);
    }

    public static Single<Boolean> checkCollectionDownloaded(String guid, String type) {
        // Only the MakeupCollection type is checked. Any other type emits false, which makes
        // checkAndDownload download it.
        if ("MakeupCollection".equals(type)) {
            return observeCollectionReady(guid);
        }
        else {
            return Single.just(false);
        }
    }

    private static Single<Boolean> checkAndDownload(
            final IAPWebStoreHelper.Payload item,
            final String type,
            final Consumer<DownloadEvent> onProgress,
            final Scheduler scheduler) {
        // A ready collection short-circuits to true without downloading. subscribeOn moves the
        // check and any download off the caller's thread onto the io scheduler.
        return checkCollectionDownloaded(item.collectionGUID, type).flatMap(ready -> {
            if (ready) {
                return Single.just(true);
            }
            return downloadCollection(item, onProgress, scheduler);
        }).subscribeOn(Schedulers.io());
    }

    private static SingleSource<Boolean> downloadCollection(
            final IAPWebStoreHelper.Payload item,
            final Consumer<DownloadEvent> onProgress,
            final Scheduler scheduler) {
        // The collection is saved whether or not the result is complete. The Single then emits
        // result.isComplete(), so false means the download ended partway.
        return buildDownloadRequest(item)
                .downloadAll(onProgress,scheduler)
                .subscribeOn(Schedulers.io())
                .flatMap(result -> markPanelDownloaded(item, result));
    }

    private static SingleSource markPanelDownloaded(IAPWebStoreHelper.Payload item, DownloadResult result) throws Exception {
        return PanelDataCenter.saveCollection(item).toSingleDefault(Boolean.valueOf(result.isComplete()));
    }

    private static welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.MakeupCollectionDownloader buildDownloadRequest(IAPWebStoreHelper.Payload item) {
        welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.MakeupCollectionDownloader.DownloadRequestBuilder builder = new welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.MakeupCollectionDownloader.DownloadRequestBuilder();
        List<String> mainGuids = new ArrayList<>();
        List<String> extraGuids = new ArrayList<>();
        List<String> skuGuids = new ArrayList<>();
        // Sorts each sub item by apiType, compared without regard to case. SKU items contribute
        // their skuGUID, makeup items whose type maps to MakeupMode.LOOKS become main guids, and
        // other makeup items become extra guids. Any other apiType is left out. For example, SKU
        // s1, a LOOKS item g1 and another makeup item g2 give main [g1], extra [g2] and sku [s1].
        for (IAPWebStoreHelper.SubItemInfo subItem : item.subItems) {
            String apiType = subItem.apiType;
            if (IAPWebStoreHelper.ApiType.SKU.getName().equalsIgnoreCase(apiType)) {
                String guid = subItem.skuGUID;
                skuGuids.add(guid);
            }
            else if (IAPWebStoreHelper.ApiType.MAKEUP_ITEM.getName().equalsIgnoreCase(apiType)) {
                String type = subItem.type;
                String guid = subItem.guid;
                if (MakeupMode.fromType(type) == MakeupMode.LOOKS) {
                    mainGuids.add(guid);
                } else {
                    extraGuids.add(guid);
                }
            }
        }
        return builder.addMainGuids(mainGuids)
                .addExtraGuids(extraGuids)
                .addSkuGuids(skuGuids)
                .build();
    }

    private static final class CollectionDownload implements DownloadHandle {

        private final welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.MakeupCollectionDownloader request;
        /**
         * Replays only the last report, so observeComplete still gets the result after completion.
         * toSerialized serializes calls that arrive from different threads.
         */
        private final Subject<DownloadCompleteReport> resultSubject;
        /**
         * Unbounded replay: a progress subscriber that joins late first receives every earlier
         * event.
         */
        private final Subject<DownloadEvent> progressSubject;
        /**
         * Written by download callbacks and read by getProgress, possibly on other threads, hence
         * volatile.
         */
        private volatile double progress;

        private CollectionDownload(welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.MakeupCollectionDownloader request, Subject<DownloadCompleteReport> resultSubject,
                                   Subject<DownloadEvent> progressSubject) {
            this.request = request;
            this.resultSubject = resultSubject;
            this.progressSubject = progressSubject;
        }

        @Override
        public boolean hasAnyFinished() {
            return this.request.hasAnyFinished();
        }

        @Override
        public Single<DownloadCompleteReport> observeComplete() {
            // firstOrError emits the single report, or the error that create forwards.
            return resultSubject.firstOrError();
        }

        @Override
        public Single<DownloadCompleteReport> observeProgress(Consumer<DownloadEvent> onProgress) {
            // Progress is subscribed immediately, not when the returned Single is subscribed, so
            // replayed events start flowing at call time. doFinally ends that subscription once
            // the Single succeeds, fails or is disposed.
            final Disposable disposable = subscribeProgress(onProgress, null);
            return resultSubject.firstOrError().doFinally(() -> {
                if (!disposable.isDisposed()) {
                    disposable.dispose();
                }
            });
        }

        @Override
        public Single<DownloadCompleteReport> observeProgress(Consumer<DownloadEvent> onProgress,
                                                              Scheduler scheduler) {
            // Same as the one-argument form, except that progress is delivered on the given
            // scheduler.
            final Disposable disposable = subscribeProgress(onProgress, scheduler);
            return resultSubject.firstOrError().doFinally(() -> {
                if (!disposable.isDisposed()) {
                    disposable.dispose();
                }
            });
        }

        private Disposable subscribeProgress(Consumer<DownloadEvent> onProgress,
                                             Scheduler scheduler) {
            // With no consumer, an already disposed Disposable is returned, so the callers'
            // doFinally check has nothing to dispose. Progress errors go to
            // MainScheduler.ERROR_CONSUMER.
            Disposable disposable = Disposables.disposed();
            if (onProgress != null) {
                disposable = ((scheduler != null) ? progressSubject.observeOn(scheduler) : progressSubject)
                        .subscribe(onProgress::accept, MainScheduler.ERROR_CONSUMER);
            }
            return disposable;
        }

        @Override
        public ListenableFuture<DownloadCompleteReport> toFuture(Strategy strategy) {
            // Always throws, so callers must use the Single based observe methods.
            throw new NotImplementedException("Didn't support toFuture in makeup collection download, use toSingle instead.");
        }

        @Override
        public double getProgress() {
            return this.progress;
        }

        private static DownloadHandle create(IAPWebStoreHelper.Payload item,
                                             String guid, welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.MakeupCollectionDownloader downloadRequest) {
            // The three-argument form always treats the download as a single item.
            return create(item, guid, downloadRequest, true);
        }

        private static DownloadHandle create(final IAPWebStoreHelper.Payload item,
                                             String guid, welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.MakeupCollectionDownloader downloadRequest, boolean isOneItems) {
            Subject<DownloadCompleteReport> resultSubject = ReplaySubject.<DownloadCompleteReport>createWithSize(1).toSerialized();
            Subject<DownloadEvent> progressSubject = ReplaySubject.<DownloadEvent>create().toSerialized();
            CollectionDownload collectionDownload = new CollectionDownload(downloadRequest, resultSubject, progressSubject);

            // The handle is registered before the download is subscribed, so getActiveDownload can
            // return it while the download runs.
            activeDownloads.put(guid, collectionDownload);

            // A whole collection aggregates the progress of its sub items; a single item reports directly
            downloadRequest.downloadAll(
                    !isOneItems ? new ProgressTracker(item, progressSubject, collectionDownload) : (DownloadEvent downloadProgress) -> {
                        // For a single item, the handle's progress is the raw event progress.
                        collectionDownload.progress = downloadProgress.getProgress();
                        progressSubject.onNext(downloadProgress);
                    }, null)
                    .doOnSuccess((DownloadResult result) -> {
                        // An incomplete result becomes DownloadFailedException, so nothing is
                        // saved and observers receive an error instead.
                        if (!result.isComplete()) {
                            throw new YMKNetworkAPI.DownloadFailedException();
                        }
                    })
                    .flatMap((DownloadResult result) -> {
                        if (isOneItems) {
                            // A single item is saved with both the payload and the guid, and a
                            // whole collection with the payload only. toSingleDefault passes the
                            // download result on once the save completes.
                            return PanelDataCenter.saveCollectionItem(item, guid).toSingleDefault(result);
                        }
                        else {
                            return PanelDataCenter.saveCollection(item).toSingleDefault(result);
                        }
                    })
                    .doFinally(() -> activeDownloads.remove(guid, collectionDownload))
                    .doOnSuccess((DownloadResult downloadResult) -> {
                        // Only the first item's complete report is published, and then the subject
                        // completes.
                        resultSubject.onNext(downloadResult.getItems().get(0).getCompleteReport());
                        resultSubject.onComplete();
                    })
                    .doOnError(resultSubject::onError)
                    .subscribe(RxObservers.empty());
            return collectionDownload;
        }

        private static final class ProgressTracker implements Consumer<DownloadEvent> {
            private final Object lock = new Object();
            /**
             * Maps each sub item guid to its latest progress, starting at 0. It is guarded by lock
             * because HashMap does no synchronization of its own.
             */
            private final Map<String, Double> progressByKey = new HashMap<>();
            /**
             * Key of the whole collection; aggregated events are emitted under it rather than
             * under a sub item guid.
             */
            private final DownloadKey downloadKey;
            private final CollectionDownload download;
            private final Subject<DownloadEvent> progressSubject;

            @Override
            public void accept(DownloadEvent event){
                onProgress(event);
            }

            private ProgressTracker(IAPWebStoreHelper.Payload item, Subject<DownloadEvent> progressSubject, CollectionDownload collectionDownload) {
                this.progressSubject = Checks.checkNotNull(progressSubject);
                this.downloadKey = DownloadKey.Guid.of(item.collectionGUID);
                this.download = collectionDownload;
                // Seeds one entry per SKU or makeup sub item, matching the sorting in
                // buildDownloadRequest. Duplicate guids share one entry, and other apiTypes get
                // none.
                for (IAPWebStoreHelper.SubItemInfo itemInfo: item.subItems) {
                    String apiType = itemInfo.apiType;
                    if (IAPWebStoreHelper.ApiType.SKU.getName().equalsIgnoreCase(apiType)) {
                        progressByKey.put(itemInfo.skuGUID, 0d);
                    } else if (IAPWebStoreHelper.ApiType.MAKEUP_ITEM.getName().equalsIgnoreCase(apiType)) {
                        progressByKey.put(itemInfo.guid, 0d);
                    }
                }
            }

            public void onProgress(DownloadEvent downloadEvent) {
                // Assumes every event key is a DownloadKey.Guid; any other key type throws
                // ClassCastException here.
                final DownloadKey.Guid key = (DownloadKey.Guid) downloadEvent.getKey();
                synchronized (lock) {
                    // Events for guids not seeded in the constructor are ignored and produce no
                    // emission.
                    if (progressByKey.containsKey(key.getValue())) {
                        progressByKey.put(key.getValue(), downloadEvent.getProgress());
                        download.progress = computeTotalProgress();
                        emitProgress(computeTotalProgress());
                    }
                }
            }

            private void emitProgress(double progress) {
                progressSubject.onNext(new DownloadEvent(downloadKey, progress));
            }

            private double computeTotalProgress() {
                double totalProgress = 0d;
                for (double progress: progressByKey.values()) {
                    totalProgress += progress;
                }

                // A sum that reaches the entry count means everything has finished and yields 1,
                // and an empty map also yields 1 since 0 >= 0. Otherwise the mean is returned: for
                // example, progress 1.0, 0.5 and 0 gives 1.5 / 3 = 0.5.
                if (totalProgress >= progressByKey.size()){
                    return 1d;
                } else {
                    totalProgress = totalProgress / progressByKey.size();
                    return totalProgress;
                }
            }
        }
    }
}
