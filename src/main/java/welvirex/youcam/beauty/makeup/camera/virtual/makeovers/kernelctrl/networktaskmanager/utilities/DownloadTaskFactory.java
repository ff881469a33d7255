/*
 * Downloads makeup items into per-item folders, unzips them and imports their makeup_template.xml
 * into the database through PanelDataCenter. checkLookAndDownloadMissingComponent and Builder/Task
 * feed guids or a direct url in; guids first become metadata via MetadataFetchSingle, then each
 * item goes through MakeupDownloader and TaskBuilder.build, which submits a FileDownloadRequest or
 * reuses a folder already holding a template. Every result is a DownloadMakeupHandle, which
 * registers itself in DownloadManager under its key, runs unzip and import after the download, and
 * publishes the report on the shared COMPLETED subject, either at once or later through
 * WrappedDownloadHandle.finish. CompositeDownloadHandle merges several such handles into one.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.downloader.UnzipHelper;
import com.pf.common.network.DownloadCallback;
import com.pf.common.network.DownloadHandle;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.DownloadManager;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.network.download.DownloadEvent;
import com.pf.common.network.download.FileDownloadRequest;
import com.pf.common.network.report.DownloadCompleteReport;
import com.pf.common.utility.FileUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKDbTransaction;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.makeup.MakeupItemMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.RetryLimits;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.TemplateUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.NetworkCacheRequests;

/**
 * Downloads the server's makeup items (looks, patterns, palettes: a zip holding a template) into
 * the download folder, unzips them and imports their template into the database.
 */
public final class DownloadTaskFactory {

    /**
     * Every item folder must hold this file: build tests for it to decide whether the cache can
     * serve the item, and the import reads it from the folder.
     */
    private static final String TEMPLATE_FILE = "makeup_template.xml";

    /** Every item download that has been imported. */
    private static final Subject<DownloadCompleteReport> COMPLETED = PublishSubject.<DownloadCompleteReport>create().toSerialized();

    private DownloadTaskFactory() {
    }

    /**
     * A plain subject with no replay, so a subscriber only sees imports that finish after it
     * subscribes; it is serialized because imports finishing on different threads call onNext on
     * it.
     */
    public static Observable<DownloadCompleteReport> observeDownloadComplete() {
        return COMPLETED;
    }

    /**
     * Completes with the look once the patterns and palettes its effects name are in the database,
     * downloading the missing ones first; fails when one of them can't be had.
     */
    public static ListenableFuture<YMKPrimitiveData.Look> checkLookAndDownloadMissingComponent(final YMKPrimitiveData.Look look) {
        final SettableFuture<YMKPrimitiveData.Look> future = SettableFuture.create();
        // A LinkedHashSet asks for a guid named by several effects only once, in the order first
        // met.
        Set<String> missing = new LinkedHashSet<>();
        for (YMKPrimitiveData.Effect effect : PanelDataCenter.getEffectsOfLook(look)) {
            // Empty or null guids are skipped; a pattern counts as missing when hasPattern is
            // false.
            if (effect.getPatternGuid() != null && !effect.getPatternGuid().isEmpty() && !PanelDataCenter.hasPattern(effect.getPatternGuid())) {
                missing.add(effect.getPatternGuid());
            }
            if (effect.getPaletteGuid() != null && !effect.getPaletteGuid().isEmpty()
                    && PanelDataCenter.getPalette(effect.getPaletteGuid()) == YMKPrimitiveData.ColorSample.EMPTY) {
                missing.add(effect.getPaletteGuid());
            }
        }
        // Nothing missing means no network work: the future completes at once with the same look.
        if (missing.isEmpty()) {
            future.set(look);
            return future;
        }
        // Fetches the metadata of the missing guids, downloads each item keyed by its guid, and
        // completes the future with the look only after all imports succeed; one failed fetch,
        // download or import fails the future. If no metadata comes back, Single.zip over an empty
        // list signals NoSuchElementException, which also fails the future.
        new NetworkCacheRequests.MetadataFetchSingle(missing).request()
                .flatMap(items -> {
                    List<Single<DownloadCompleteReport>> downloads = new ArrayList<>();
                    for (MakeupItemMetadata item : items) {
                        downloads.add(MakeupDownloader.create(item).setKey(DownloadKey.Guid.of(item.getGuid())).build().observeComplete());
                    }
                    return Single.zip(downloads, reports -> look);
                })
                .subscribe(future::set, future::setException);
        return future;
    }

    /**
     * A template asked for by a link: one template zip at a download url, or the makeup items of
     * some guids. It fails with TemplateVersionTooLowException when the template's format version
     * is newer than this app reads.
     */
    public static final class Builder {
        private final String downloadUrl;
        private final List<String> guids;
        /**
         * Compared as a float against TemplateUtils.TEMPLATE_VERSION in download; a value that
         * parseFloat cannot read throws there instead of yielding an error Single.
         */
        private String version = TemplateUtils.DEFAULT_VERSION;
        private NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.NORMAL;
        private YMKPrimitiveData.SourceType sourceType = YMKPrimitiveData.SourceType.DOWNLOAD;
        /**
         * A no-op by default, so observeProgress always gets a consumer.
         */
        private Consumer<DownloadEvent> progressConsumer = event -> { };
        /**
         * Null means nobody is told of the import result.
         */
        private ParsingListener parsingListener;

        private Builder(String downloadUrl, List<String> guids) {
            this.downloadUrl = downloadUrl;
            this.guids = guids;
        }

        /**
         * Wraps the single guid in an immutable one-item list; with a url, download treats it as
         * the folder name.
         */
        public static Builder create(String downloadUrl, String guid) {
            return new Builder(downloadUrl, java.util.Collections.singletonList(guid));
        }

        /**
         * A null url is what sends download down the metadata path.
         */
        public static Builder createForGuids(List<String> guids) {
            return new Builder(null, guids);
        }

        public Builder setVersion(String version) {
            this.version = version;
            return this;
        }

        public Builder setPriority(NetworkTaskManager.TaskPriority priority) {
            this.priority = priority;
            return this;
        }

        /** The source the template is imported as. */
        public Builder setSourceType(YMKPrimitiveData.SourceType sourceType) {
            this.sourceType = sourceType;
            return this;
        }

        /** Told of the template zip's download progress. */
        public Builder setProgressConsumer(Consumer<DownloadEvent> progressConsumer) {
            this.progressConsumer = progressConsumer;
            return this;
        }

        /** Told what the import of the downloaded template added. */
        public Builder setParsingListener(ParsingListener parsingListener) {
            this.parsingListener = parsingListener;
            return this;
        }

        /**
         * Only builds the Task; nothing starts until download is called.
         */
        public Task build() {
            return new Task(this);
        }
    }

    /** Told what a template's import added (its looks, palettes and patterns). */
    public interface ParsingListener {
        void onFinishedParsing(TemplateUtils.ProcessResult processResult);
    }

    /**
     * One request's downloads: the handle list is written from the metadata callback thread while
     * cancel may iterate it, which the copy-on-write list allows.
     */
    public static final class Task {
        private final Builder request;
        /** The downloads this task has started, for cancel. */
        private final List<DownloadHandle> handles = new CopyOnWriteArrayList<>();

        private Task(Builder request) {
            this.request = request;
        }

        /** Emits the first guid once its template is there; saveTemplate imports a downloaded zip into the database. */
        public Single<String> download(final boolean saveTemplate) {
            // A template whose format version is higher than this app reads is refused before any
            // network work.
            if (Float.parseFloat(request.version) > TemplateUtils.TEMPLATE_VERSION) {
                return Single.error(new YMKNetworkAPI.TemplateVersionTooLowException());
            }
            // An empty guid list throws here; with several guids the Single still emits only the
            // first.
            final String guid = request.guids.get(0);
            if (request.downloadUrl == null) {
                // On this path every item goes through MakeupDownloader, which always unzips and
                // imports; the shared progress consumer hears every item, and the zip emits the
                // first guid once all imports are done.
                return new NetworkCacheRequests.MetadataFetchSingle(request.guids).request().flatMap(items -> {
                    List<Single<DownloadCompleteReport>> downloads = new ArrayList<>();
                    for (MakeupItemMetadata item : items) {
                        final DownloadHandle itemDownload = MakeupDownloader.create(item).setKey(DownloadKey.Guid.of(item.getGuid()))
                                .setPriority(request.priority).setSourceType(request.sourceType).build();
                        handles.add(itemDownload);
                        downloads.add(itemDownload.observeProgress(request.progressConsumer));
                    }
                    return Single.zip(downloads, reports -> guid);
                });
            }
            // The guid becomes a folder name, so one with a slash or equal to ".." is refused,
            // which keeps the folder directly under download/makeup.
            if (guid != null && (guid.contains("/") || guid.equals(".."))) {
                return Single.error(new IllegalArgumentException("Invalid guid: " + guid));
            }
            final File folder = new File(DownloadFolderHelper.getDownloadFolder() + "/makeup/" + guid);
            // Clears the previous copy first so files of an older version don't mix with the new
            // download.
            FileUtils.deleteRecursively(folder);
            DownloadHandle download = new FileDownloadRequest()
                    .setUri(URI.create(request.downloadUrl))
                    .setTargetFolder(folder)
                    .setRetryLimit(RetryLimits.getDefaultRetryCount())
                    .setKey(DownloadKey.Guid.of(guid))
                    .setPriority(request.priority)
                    .submit(NetworkTaskManagerProvider.getNetworkTaskManager());
            handles.add(download);
            // Without saveTemplate the zip is left as downloaded, neither unzipped nor imported,
            // and the guid is emitted when the file arrives.
            if (!saveTemplate) {
                return download.observeProgress(request.progressConsumer).map(report -> guid);
            }
            // A null key keeps this wrapper out of DownloadManager (the file request already
            // carries the guid key), and a null mainGuid publishes the completion on COMPLETED as
            // soon as the import ends.
            final DownloadMakeupHandle handle = new DownloadMakeupHandle(download, download.observeComplete(), null, folder, true,
                    request.sourceType, null);
            // The listener runs after the import, when getProcessResult already holds the result
            // set inside the handle's chain.
            return handle.observeProgress(request.progressConsumer).map(report -> {
                if (request.parsingListener != null) {
                    request.parsingListener.onFinishedParsing(handle.getProcessResult());
                }
                return guid;
            });
        }

        /** Stops the downloads this task has started. */
        public void cancel() {
            for (DownloadHandle handle : handles) {
                handle.cancel();
            }
        }
    }

    /**
     * An item's download: whether it is a zip to unpack. Every item goes to its own folder
     * (DownloadFolderHelper.getFolderPath), whatever its category.
     */
    public static final class MakeupItemTask {
        private final MakeupItemMetadata metadata;
        /**
         * False unless set; MakeupDownloader turns it on.
         */
        private boolean unzip;

        private MakeupItemTask(MakeupItemMetadata metadata) {
            this.metadata = metadata;
        }

        public static MakeupItemTask newBuilder(MakeupItemMetadata metadata) {
            return new MakeupItemTask(metadata);
        }

        public MakeupItemTask setCategory(long category) {
            return this;
        }

        public MakeupItemTask setUnzip(boolean unzip) {
            this.unzip = unzip;
            return this;
        }

        public TaskBuilder toTaskBuilder() {
            return new TaskBuilder(this);
        }

        /**
         * Always download/makeup/<guid>, the same folder the direct-url path of Task uses.
         */
        File getFolder() {
            return new File(DownloadFolderHelper.getFolderPath(metadata));
        }
    }

    /** The makeup item downloads the files start by the item alone: unzipped and imported. */
    public static final class MakeupDownloader {
        private MakeupDownloader() {
        }

        public static TaskBuilder create(MakeupItemMetadata metadata) {
            // Items downloaded this way are always unpacked before import.
            return MakeupItemTask.newBuilder(metadata).setUnzip(true).toTaskBuilder();
        }
    }

    public static final class TaskBuilder {
        private final MakeupItemTask task;
        /**
         * Null leaves the request unkeyed and the handle out of DownloadManager.
         */
        private DownloadKey key;
        private NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.NORMAL;
        private DownloadCallback callback;
        private YMKPrimitiveData.SourceType sourceType = YMKPrimitiveData.SourceType.DOWNLOAD;
        private boolean useCache;
        private boolean forceUpdate;
        /**
         * Three states: null announces on COMPLETED as soon as the import ends, true waits for
         * WrappedDownloadHandle.finish, false never announces.
         */
        private Boolean mainGuid;

        private TaskBuilder(MakeupItemTask task) {
            this.task = task;
        }

        public TaskBuilder setKey(DownloadKey key) {
            this.key = key;
            return this;
        }

        /** Keys the download by the item's guid, unless a key is set. */
        public TaskBuilder setGuid(String guid) {
            // Only fills an empty key: setGuid after setKey changes nothing, while setKey after
            // setGuid replaces it.
            if (key == null) {
                key = DownloadKey.Guid.of(guid);
            }
            return this;
        }

        public TaskBuilder setPriority(NetworkTaskManager.TaskPriority priority) {
            this.priority = priority;
            return this;
        }

        public TaskBuilder setCallback(DownloadCallback callback) {
            this.callback = callback;
            return this;
        }

        /** The source the item's template is imported as. */
        public TaskBuilder setSourceType(YMKPrimitiveData.SourceType sourceType) {
            this.sourceType = sourceType;
            return this;
        }

        /** Imports the template already in the item's folder, if there is one, instead of downloading it again. */
        public TaskBuilder setUseCache(boolean useCache) {
            this.useCache = useCache;
            return this;
        }

        /** Downloads the item even where the cache would serve it. */
        public TaskBuilder setForceUpdate(boolean forceUpdate) {
            this.forceUpdate = forceUpdate;
            return this;
        }

        /**
         * Part of a download of several items: the completion is announced (observeDownloadComplete) only when the
         * caller finishes the download (Cancellable.finish), and only for an item the user asked for (a main guid).
         */
        public TaskBuilder setMainGuid(boolean mainGuid) {
            this.mainGuid = mainGuid;
            return this;
        }

        /** Starts the download; its handle completes once the item is unpacked and imported. */
        public DownloadMakeupHandle build() {
            final File folder = task.getFolder();
            final URI uri = URI.create(task.metadata.getDownloadUrl());
            // Only useCache with no forceUpdate and a template file present skips the network: the
            // handle gets no download, an already completed report for the folder, and unzip off,
            // but the template is still imported again. With useCache and forceUpdate both true
            // the item is downloaded afresh.
            if (useCache && !forceUpdate && new File(folder, TEMPLATE_FILE).isFile()) {
                return new DownloadMakeupHandle(null, Single.just(new DownloadCompleteReport(key, uri, folder)), key, folder, false, sourceType, mainGuid);
            }
            // The folder is cleared before the download so the unzip fills an empty folder.
            FileUtils.deleteRecursively(folder);
            FileDownloadRequest request = new FileDownloadRequest()
                    .setUri(uri)
                    .setTargetFolder(folder)
                    .setRetryLimit(RetryLimits.getDefaultRetryCount())
                    .setPriority(priority);
            if (key != null) {
                request.setKey(key);
            }
            if (callback != null) {
                request.setCallback(callback);
            }
            DownloadHandle download = request.submit(NetworkTaskManagerProvider.getNetworkTaskManager());
            // Whether the zip is unpacked comes from the MakeupItemTask, not from this builder.
            return new DownloadMakeupHandle(download, download.observeComplete(), key, folder, task.unzip, sourceType, mainGuid);
        }
    }

    /** A download that the caller finishes when all it waits for is done. */
    public interface Cancellable {
        void finish();
    }

    /** Finishes an item download of several: announces its completion. */
    public static final class WrappedDownloadHandle implements Cancellable {
        private final DownloadMakeupHandle handle;

        public WrappedDownloadHandle(DownloadMakeupHandle handle) {
            this.handle = handle;
        }

        @Override
        public void finish() {
            // Publishes only when the handle's mainGuid is true and its import has finished; a
            // finish called earlier publishes nothing.
            handle.announce();
        }
    }

    /** Several item downloads as one: it completes when all have been imported. */
    public static final class CompositeDownloadHandle implements DownloadHandle {
        private final List<DownloadMakeupHandle> handles;

        public CompositeDownloadHandle(List<DownloadMakeupHandle> handles) {
            this.handles = handles;
        }

        /**
         * One entry per handle in list order; a handle whose import hasn't finished contributes
         * null.
         */
        public List<TemplateUtils.ProcessResult> getProcessResults() {
            List<TemplateUtils.ProcessResult> results = new ArrayList<>();
            for (DownloadMakeupHandle handle : handles) {
                results.add(handle.getProcessResult());
            }
            return results;
        }

        @Override
        public boolean hasAnyFinished() {
            // True only when every handle reports finished, and true for an empty list.
            for (DownloadHandle handle : handles) {
                if (!handle.hasAnyFinished()) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public Single<DownloadCompleteReport> observeComplete() {
            return observeProgress(event -> { });
        }

        @Override
        public Single<DownloadCompleteReport> observeProgress(Consumer<DownloadEvent> onProgress) {
            List<Single<DownloadCompleteReport>> reports = new ArrayList<>();
            for (DownloadHandle handle : handles) {
                reports.add(handle.observeProgress(onProgress));
            }
            // Waits for every handle's import and emits the last handle's report; any failure
            // fails the whole. An empty list signals NoSuchElementException.
            return Single.zip(reports, all -> (DownloadCompleteReport) all[all.length - 1]);
        }

        @Override
        public Single<DownloadCompleteReport> observeProgress(Consumer<DownloadEvent> onProgress, Scheduler scheduler) {
            return observeProgress(onProgress).observeOn(scheduler);
        }

        @Override
        public double getProgress() {
            double progress = 0;
            for (DownloadHandle handle : handles) {
                // A plain average: two handles at 1.0 and 0.5 give 0.5 + 0.25 = 0.75; an empty
                // list gives 0.
                progress += handle.getProgress() / handles.size();
            }
            return progress;
        }

        @Override
        public boolean cancel() {
            boolean cancelled = false;
            for (DownloadHandle handle : handles) {
                // The non-short-circuit or makes every handle get its cancel; the result is true
                // if any of them cancelled.
                cancelled |= handle.cancel();
            }
            return cancelled;
        }
    }

    /**
     * A download whose completion waits for its template to be imported; it stands in DownloadManager under its key
     * until then. download is null where the cache served the item.
     */
    public static final class DownloadMakeupHandle implements DownloadHandle {
        private final DownloadHandle download;
        private final Single<DownloadCompleteReport> imported;
        private final Boolean mainGuid;
        /**
         * Written inside the import chain before the report is emitted, so anyone who sees the
         * completion can read them.
         */
        private TemplateUtils.ProcessResult processResult;
        private DownloadCompleteReport report;

        DownloadMakeupHandle(DownloadHandle download, Single<DownloadCompleteReport> downloaded, final DownloadKey key,
                final File folder, final boolean unzip, final YMKPrimitiveData.SourceType sourceType, Boolean mainGuid) {
            this.download = download;
            this.mainGuid = mainGuid;
            if (key != null) {
                // Registered before the chain is built, so DownloadManager can find this handle
                // under its key while the download runs.
                DownloadManager.put(key, this);
            }
            this.imported = downloaded.map(report -> {
                if (unzip) {
                    // The downloaded file is unpacked into the item's folder, where the import
                    // then looks for the template file.
                    UnzipHelper.unzip(report.getFile(), folder);
                }
                TemplateUtils.ProcessResult result = PanelDataCenter.insertTemplateToDb(folder.getAbsolutePath(), TEMPLATE_FILE,
                        sourceType, YMKDbTransaction.Source.UPDATE_MAKEUP_ITEM);
                if (result.getError() != null) {
                    // An import error fails the Single, so observers see a failure and no
                    // completion is published.
                    throw new IllegalStateException(result.getError());
                }
                processResult = result;
                this.report = report;
                // With a null mainGuid the completion is published here; true waits for announce,
                // false never publishes.
                if (mainGuid == null) {
                    COMPLETED.onNext(report);
                }
                return report;
            }).doFinally(() -> {
                // Runs on success, error or disposal, so the key is freed in every case.
                if (key != null) {
                    DownloadManager.remove(key, this);
                }
            }).cache();
            // The cache makes the chain run once for all subscribers, and this subscription starts
            // it right away, so the import happens even if nobody observes; errors are dropped
            // here but reach later subscribers through the cache.
            this.imported.subscribe(report -> { }, error -> { });
        }

        /** What the import of the item's template added; null until it has been imported. */
        public TemplateUtils.ProcessResult getProcessResult() {
            return processResult;
        }

        void announce() {
            if (Boolean.TRUE.equals(mainGuid) && report != null) {
                COMPLETED.onNext(report);
            }
        }

        @Override
        public boolean hasAnyFinished() {
            // A cache-served handle counts as finished.
            return download == null || download.hasAnyFinished();
        }

        @Override
        public Single<DownloadCompleteReport> observeComplete() {
            return imported;
        }

        @Override
        public Single<DownloadCompleteReport> observeProgress(Consumer<DownloadEvent> onProgress) {
            // Progress comes from the download, but the Single only emits after the import; a
            // cache-served handle just waits for the import.
            return download == null ? imported : download.observeProgress(onProgress).flatMap(report -> imported);
        }

        @Override
        public Single<DownloadCompleteReport> observeProgress(Consumer<DownloadEvent> onProgress, Scheduler scheduler) {
            return download == null ? imported.observeOn(scheduler) : download.observeProgress(onProgress, scheduler).flatMap(report -> imported);
        }

        @Override
        public double getProgress() {
            // A cache-served handle reports 1; otherwise the download's progress, which can reach
            // 1 before the import is done.
            return download == null ? 1 : download.getProgress();
        }

        @Override
        public boolean cancel() {
            // A cache-served handle has nothing to cancel and returns false.
            return download != null && download.cancel();
        }
    }
}
