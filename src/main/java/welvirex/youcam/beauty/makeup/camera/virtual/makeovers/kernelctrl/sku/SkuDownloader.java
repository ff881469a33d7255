/*
 * Downloads the three zip archives of an SKU (image, content and DFP), tracks each one's progress,
 * and answers questions about archives already on disk. The constructor builds one DownloadTask
 * per DownloadType in a concurrent map, next to a finished flag for each type. download() chains
 * every task's fetch into one cached Single that emits the metadata once each archive has been
 * fetched and, when really downloaded, MD5-checked. pause() and cancel() act only on tasks whose
 * finished flag is still false. Static helpers build requests and folder paths, check, clean up or
 * relocate archives on disk, and move image and DFP folders into an account subfolder.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku;

import com.pf.common.checks.Checks;
import android.text.TextUtils;

import com.google.common.collect.ImmutableList;
import com.pf.common.concurrent.ThreadFactoryBuilder;
import com.pf.common.network.DownloadHandle;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.network.download.FileDownloadRequest;
import com.pf.common.network.report.DownloadCompleteReport;
import com.pf.common.utility.FileUtils;
import com.pf.common.utility.Log;

import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.MaybeTransformer;
import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.RetryLimits;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.lookdownload.DownloadItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.lookdownload.LookDownloadCallbacks;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.Md5Utils;

/**
 * The SKU download class.
 *
 */
public final class SkuDownloader {

    /**
     * One static single-thread scheduler shared by every SkuDownloader instance. Download results,
     * MD5 checks and retry decisions for all SKUs are handled on it one at a time.
     */
    private final static Scheduler downloadScheduler = Schedulers
        .from(Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setName("SkuDownloaderThread").setPriority(Thread.MAX_PRIORITY).build()));

    private final SkuMetadata metadata;
    private final NetworkTaskManager.TaskPriority priority;
    /**
     * Holds one task per DownloadType and is filled only in the constructor. The map is read by
     * download(), pause() and cancel(), which may run on different threads.
     */
    private final Map<DownloadType, DownloadTask> tasks = new ConcurrentHashMap<>();
    /**
     * Becomes true for a type only in the doOnSuccess of its fetch. It stays false after a
     * failure, so pause() and cancel() still reach that task.
     */
    private final Map<DownloadType, Boolean> finished = new ConcurrentHashMap<>();
    /**
     * Volatile because it is written by cancel() and read inside the stream. The check runs after
     * cache(), so every subscriber sees the current value even though the download result is
     * cached.
     */
    private volatile boolean cancelled;
    private final SkuRequestOptions config;
    private Single<SkuMetadata> pendingDownload;

    /**
     * The path is used only for the image and DFP requests, which go into a subfolder; the content
     * request ignores it. Each archive's MD5 from the metadata must be non-null, because
     * DownloadTask passes it through Checks.checkNotNull.
     */
    SkuDownloader(final SkuMetadata metadata, final String path, final SkuRequestOptions requestOptions) {
        this.metadata = Checks.checkNotNull(metadata);
        this.priority = Checks.checkNotNull(requestOptions.priority);
        this.config = Checks.checkNotNull(requestOptions);

        tasks.put(DownloadType.IMAGE_ZIP, new ImageDownloadTask(new ImageSubfolderRequest(metadata, path), metadata.getImageZipMd5()));
        tasks.put(DownloadType.CONTENT_ZIP, new ContentDownloadTask(new ContentRequest(metadata), metadata.getContentZipMd5()));
        tasks.put(DownloadType.DFP_ZIP, new DfpDownloadTask(new DfpSubfolderRequest(metadata, path), metadata.getDfpZipMd5()));

        finished.put(DownloadType.IMAGE_ZIP, false);
        finished.put(DownloadType.CONTENT_ZIP, false);
        finished.put(DownloadType.DFP_ZIP, false);
    }

    /**
     * Download the files asynchronously.
     *
     * @return A {@link Single} that will emit the SKU metadata when all files were downloaded successfully.
     */
    Single<SkuMetadata> download() {
        // Gives up before creating any stream if requests for this language have been cancelled
        // through SkuManager2.
        if (SkuManager2.isCancelled((CharSequence) config.language)) {
            return Single.error(new CancellationException());
        }
        final Collection<Observable<TypedDownloadResult>> maybeFetches = new ArrayList<>();
        // Observable.concat subscribes to these fetches one after another, in the key order of the
        // ConcurrentHashMap. Each archive therefore starts downloading only after the previous one
        // has finished, and an error in one stops the ones that follow.
        for (final DownloadType type : tasks.keySet()) {
            final DownloadTask downloadTask = tasks.get(type);
            if (null == downloadTask) {
                continue;
            }
            maybeFetches.add(downloadTask.fetchFile()
                    .doOnSuccess(new Consumer<File>() {
                        @Override
                        public void accept(final File file) throws Exception {
                            finished.put(type, true);
                        }
                    })
                    .map(new Function<File, TypedDownloadResult>() {
                        @Override
                        public TypedDownloadResult apply(final File file) throws Exception {
                            return new TypedDownloadResult(type, file);
                        }
                    }).toObservable());
        }
        // cache() makes the downloads run once, on the first subscription, and replays the outcome
        // to later subscribers. Because doOnSubscribe and doFinally sit before cache(), the
        // running counter goes up and down once per download() call, not once per subscriber.
        pendingDownload = Observable.concat(maybeFetches).toList()
                .map(new Function<List<TypedDownloadResult>, SkuMetadata>() {
                    @Override
                    public SkuMetadata apply(final List<TypedDownloadResult> typedDownloadResults) throws Exception {
                        // The collected results are dropped; reaching this point only means that
                        // every fetch succeeded.
                        return metadata;
                    }
                }).doOnSubscribe(disposable -> ColorPickerSkuDownloader.running.incrementAndGet())
                .doFinally(ColorPickerSkuDownloader.running::decrementAndGet).cache().map(new Function<SkuMetadata, SkuMetadata>() {
                    @Override
                    public SkuMetadata apply(final SkuMetadata metadata) throws Exception {
                        // Example: if cancel() is called after all three archives have arrived, a
                        // later subscriber still gets a CancellationException, even though the
                        // cached result and the files on disk are complete.
                        if (cancelled) {
                            throw new CancellationException();
                        }
                        return metadata;
                    }
                });
        return pendingDownload;
    }

    /** Whether SKU files are downloading, so the panels list only the palettes that are ready. */
    public static final class ColorPickerSkuDownloader {
        /**
         * Shared by all downloaders. Its value counts the download chains that have been
         * subscribed and have not yet ended.
         */
        private static final AtomicInteger running = new AtomicInteger();

        private ColorPickerSkuDownloader() {
        }

        public static boolean isDownloading() {
            return running.get() > 0;
        }
    }

    /**
     * Cancels the network request of each unfinished task with its paused flag set. The retry
     * logic in fetchFile then restarts that download once, at HIGH priority, instead of failing.
     */
    void pause() {
        for (final DownloadType type : tasks.keySet()) {
            final Boolean fileFinished = finished.get(type);
            // Skips types that are missing from the map or whose archive already arrived, since
            // there is nothing left to stop.
            if (null == fileFinished || fileFinished) {
                continue;
            }
            final DownloadTask downloadTask = tasks.get(type);
            if (null == downloadTask) {
                continue;
            }
            downloadTask.pause();
        }
    }

    /**
     * Cancels all ongoing downloads.
     */
    void cancel() {
        // The flag is set before the network tasks are cancelled. A chain that completes in the
        // meantime is still turned into a CancellationException by the check in download().
        cancelled = true;
        for (final DownloadType type : tasks.keySet()) {
            final Boolean fileFinished = finished.get(type);
            if (null == fileFinished || fileFinished) {
                continue;
            }
            final DownloadTask downloadTask = tasks.get(type);
            if (null == downloadTask) {
                continue;
            }
            downloadTask.cancel();
        }
    }

    /**
     * A null or empty path picks the plain request; any other path picks the subfolder variant.
     * Example: guid "abc" with path "p" gives the image name "abc_IMAGE_ZIP/p", while an empty
     * path gives "abc_IMAGE_ZIP".
     */
    static SkuDownloadRequest createRequest(final SkuMetadata metadata, final DownloadType downloadType, final String path) {
        switch(downloadType) {
            case CONTENT_ZIP:
                return new ContentRequest(metadata);
            case IMAGE_ZIP:
                return TextUtils.isEmpty(path) ? new ImageRequest(metadata) : new ImageSubfolderRequest(metadata, path);
            case DFP_ZIP:
                return TextUtils.isEmpty(path) ? new DfpRequest(metadata) : new DfpSubfolderRequest(metadata, path);
            default:
                throw new UnsupportedOperationException("DownloadType doesn't match");
        }
    }

    /**
     * Resolves the folder through DownloadFolderHelper using a freshly built request, so the
     * result depends on the same name rules as createRequest.
     */
    static String getFolderPath(final SkuMetadata metadata, final DownloadType downloadType, final String path) {
        return DownloadFolderHelper.getFolderPath(createRequest(metadata, downloadType, path));
    }

    static String getFolderPath(final DownloadItem downloadItem) {
        return DownloadFolderHelper.getFolderPath(downloadItem);
    }

    static String getSubfolderPath(final DownloadItem downloadItem) {
        return DownloadFolderHelper.getFilePath(downloadItem);
    }

    /**
     * Checks whether an SKU has been downloaded.
     *
     * @param metadata the SKU metadata.
     * @param path sub path.
     * @return {@literal true} if it has been fully downloaded.
     */
    static boolean isComplete(final SkuMetadata metadata, final String path) {
        // Steps without a URI path are skipped, so an SKU that has no DFP archive can still count
        // as complete. The result is false as soon as any step that has a URI is not valid.
        for (final SkuDownloadFileHandlers.SkuDownloadStep step : ImmutableList.of(
                new SkuDownloadFileHandlers.SkuImageZipHandler(metadata, path),
                new SkuDownloadFileHandlers.SkuTemplateHandler(metadata),
                new SkuDownloadFileHandlers.SkuDfpZipHandler(metadata, path))) {
            if (step.hasUriPath() && !step.isValid()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks whether an SKU download is in progress or not.
     *
     * @param metadata the SKU metadata.
     * @param path sub path.
     * @return {@literal true} if it has at least one zip archive that is not downloaded completely.
     */
    static boolean hasDownloadInProgress(final SkuMetadata metadata, final String path) {
        // Reports true when any step that has a URI is missing its archive on disk. Steps without
        // a URI never count.
        for (final SkuDownloadFileHandlers.SkuDownloadStep step : ImmutableList.of(
                new SkuDownloadFileHandlers.SkuImageZipHandler(metadata, path),
                new SkuDownloadFileHandlers.SkuTemplateHandler(metadata),
                new SkuDownloadFileHandlers.SkuDfpZipHandler(metadata, path))) {
            if (step.hasUriPath() && step.isMissing()) {
                return true;
            }
        }
        return false;
    }

    /** The SKU's files are in place but the server lists a newer version of its metadata. */
    static boolean isUpdateRequired(final SkuMetadata metadata, final String language) {
        // The language argument is used both as the database lookup key and as the sub path for
        // the on-disk check.
        final SkuMetadata stored = SkuDao.SkuMetadataQueries.get(YmkDatabaseHelper.getReadableDatabase2(), metadata.getGuid(), language);
        // All four conditions must hold: a stored row exists, it is marked downloaded, it differs
        // from the given metadata, and no archive is missing.
        return stored != null && stored.isDownloaded() && !stored.isSame(metadata) && !hasDownloadInProgress(metadata, language);
    }

    /**
     * Deletes the archives if they are not in a valid state.
     *
     * @param metadata the SKU metadata.
     * @param path sub path.
     */
    static void cleanUp(final SkuMetadata metadata, final String path) {
        // Only steps with a URI that fail isValid() are deleted, so complete archives stay in
        // place.
        for (final SkuDownloadFileHandlers.SkuDownloadStep step : ImmutableList.of(
                new SkuDownloadFileHandlers.SkuImageZipHandler(metadata, path),
                new SkuDownloadFileHandlers.SkuTemplateHandler(metadata),
                new SkuDownloadFileHandlers.SkuDfpZipHandler(metadata, path))) {
            if (step.hasUriPath() && !step.isValid()) {
                step.deleteArchive();
            }
        }
    }

    /**
     * verify downloaded file's MD5 with the given MD5
     *
     * @param md5 origin md5
     * @param file the file to be verified
     * @return return true if MD5 are equal, throw RuntimeException if not.
     */
    static boolean verifyMd5(final String md5, final File file) {
        // Never returns false: a mismatch throws instead. Inside fetch() that error triggers
        // deletion of the destination and goes to the retry predicate in fetchFile.
        // TextUtils.equals treats two nulls as equal.
        if (!TextUtils.equals(md5, Md5Utils.getMd5(file.getPath()))) {
            throw new RuntimeException("MD5 check failed");
        }
        return true;
    }

    /**
     * Moves the image and DFP folders of an SKU into the sub folder for the given account id.
     *
     * @param metadata the SKU metadata.
     * @param accountId sub path.
     * @return {@code false} if an error occurred, otherwise {@code true}
     */
    public static boolean moveFolders(final SkuMetadata metadata, final String accountId) {
        // The content archive is skipped because it has no per-path folder. The loop stops at the
        // first failed rename and returns false. Folders of types handled earlier in DownloadType
        // order remain where they were moved.
        try {
            for (DownloadType downloadType : DownloadType.values()) {
                if (DownloadType.CONTENT_ZIP == downloadType) {
                    continue;
                }
                final File oldFolder = new File(SkuDownloader.getFolderPath(metadata, downloadType, null));
                if (oldFolder.exists()) {
                    // The folder is first renamed to a sibling whose name ends in an underscore.
                    // The original path is then recreated before the folder is moved to its
                    // account-specific location.
                    final File tmpFolder = new File(oldFolder.getAbsolutePath() + "_");
                    // A failed rename returns false; the result of mkdirs is ignored.
                    if (!oldFolder.renameTo(tmpFolder)) {
                        return false;
                    }
                    oldFolder.mkdirs();
                    if (!tmpFolder.renameTo(new File(SkuDownloader.getFolderPath(metadata, downloadType, accountId)))) {
                        return false;
                    }
                }
            }
            return true;
        } catch (final Throwable e) {
            // Any exception is logged together with the SKU guid and reported as false instead of
            // being thrown.
            Log.error("SkuDownloader", "moveFolderToNewPath " + metadata.getGuid() + " failed", e);
            return false;
        }
    }

    /**
     * Adapts an SKU archive to DownloadItem: the version is the taskId, which subclasses fill from
     * the metadata version, and the id is the type string, which every subclass sets to "sku".
     */
    public static class SkuDownloadRequest implements DownloadItem {
        private final long taskId;
        private final String name;
        private final String type;
        private final URI uri;
        private final SkuMetadata metadata;

        SkuDownloadRequest(final long taskId, final String name, final String type, final URI uri, SkuMetadata metadata) {
            this.taskId = taskId;
            this.name = name;
            this.type = type;
            this.uri = uri;
            this.metadata = metadata;
        }

        @Override
        public long getVersion() {
            return taskId;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getId() {
            return type;
        }

        @Override
        public URI getUri() {
            return uri;
        }

        public SkuMetadata getMetadata() {
            return metadata;
        }
    }

    static class ImageRequest extends SkuDownloadRequest {
        ImageRequest(final SkuMetadata metadata) {
            // The name is "<guid>_IMAGE_ZIP". The subfolder variant below appends "/" and the
            // path, and the DFP and content requests follow the same pattern.
            super(metadata.getVersion(), metadata.getGuid() + "_" + DownloadType.IMAGE_ZIP, "sku", metadata.getImageZipUri(), metadata);
        }
    }

    static class ImageSubfolderRequest extends SkuDownloadRequest {
        ImageSubfolderRequest(final SkuMetadata metadata, final String path) {
            super(metadata.getVersion(), metadata.getGuid() + "_" + DownloadType.IMAGE_ZIP + "/" + path, "sku", metadata.getImageZipUri(), metadata);
        }
    }

    static class DfpRequest extends SkuDownloadRequest {
        DfpRequest(final SkuMetadata metadata) {
            super(metadata.getVersion(), metadata.getGuid() + "_" + DownloadType.DFP_ZIP, "sku", metadata.getDfpZipUri(), metadata);
        }
    }

    static class DfpSubfolderRequest extends SkuDownloadRequest {
        DfpSubfolderRequest(final SkuMetadata metadata, final String path) {
            super(metadata.getVersion(), metadata.getGuid() + "_" + DownloadType.DFP_ZIP + "/" + path, "sku", metadata.getDfpZipUri(), metadata);
        }
    }

    static class ContentRequest extends SkuDownloadRequest {
        ContentRequest(final SkuMetadata metadata) {
            super(metadata.getVersion(), metadata.getGuid() + "_" + DownloadType.CONTENT_ZIP, "sku", metadata.getContentZipUri(), metadata);
        }
    }

    /**
     * Each task keeps its own priority copy, so raising it to HIGH after a pause affects only that
     * archive. retryCount is never reset and limits retries over the task's whole life.
     */
    private class DownloadTask {
        protected final DownloadItem request;
        private final String md5;
        private volatile boolean paused;
        private volatile DownloadHandle networkTask;
        private volatile NetworkTaskManager.TaskPriority priority;
        private int retryCount;

        private DownloadTask(final DownloadItem request, String md5) {
            this.priority = SkuDownloader.this.priority;
            this.request = Checks.checkNotNull(request);
            this.md5 = Checks.checkNotNull(md5);
        }

        /**
         * The chain is re-subscribed on each retry. That calls checkUrl() and fetch() again, and
         * fetch() submits a new network request. checkUrl() either passes or throws, so it does
         * not make the chain empty; a bad URL is tried three times before the error reaches
         * download().
         */
        private Single<File> fetchFile() {
            return Single.just(request).filter(new Predicate<DownloadItem>() {
                        @Override
                        public boolean test(DownloadItem downloadItem) throws Exception {
                            return checkUrl();
                        }
                    }).compose(new MaybeTransformer<DownloadItem, File>() {
                        @Override
                        public MaybeSource<File> apply(final Maybe<DownloadItem> upstream) {
                            return upstream
                                    .flatMap(new Function<DownloadItem, MaybeSource<File>>() {
                                        @Override
                                        public MaybeSource<File> apply(DownloadItem result) throws Exception {
                                            return fetch();
                                        }
                                    });
                        }
                    })
                    .observeOn(downloadScheduler)
                    .retry(new Predicate<Throwable>() {
                        @Override
                        public boolean test(final Throwable throwable) throws Exception {
                            // A paused task is restarted once with high priority; other failures get two more tries.
                            if (paused && throwable instanceof CancellationException) {
                                paused = false;
                                priority = NetworkTaskManager.TaskPriority.HIGH;
                                return true;
                            }
                            return retryCount++ < 2 && !(throwable instanceof CancellationException);
                        }
                    })
                    .toSingle();
        }

        /**
         * The flag must be set before cancelling so that the resulting CancellationException is
         * seen as a pause and not as a final cancel.
         */
        private void pause() {
            paused = true;
            cancel();
        }

        protected boolean checkUrl() {
            if (null == request.getUri() || null == request.getUri().getHost()) {
                throw new IllegalArgumentException("metadata url is not valid, please check");
            }
            return true;
        }

        /**
         * Removes anything left at the destination and creates its parent directories. Each
         * attempt therefore starts from an empty file, and the doOnError below reuses this to
         * delete a partial or corrupt download.
         */
        private File getDestinationFile() {
            final File file = new File(getSubfolderPath(request));
            FileUtils.deleteRecursively(file);
            file.getParentFile().mkdirs();
            return file;
        }

        protected MaybeSource<File> fetch() {
            final FileDownloadRequest fileDownloadRequest = new FileDownloadRequest()
                    .setUri(request.getUri())
                    .setDestination(getDestinationFile())
                    .setPriority(priority)
                    .setCallback(LookDownloadCallbacks.noOp);
            // Once a paused task has been raised to HIGH, the request is submitted without the
            // default retry limit.
            if (priority != NetworkTaskManager.TaskPriority.HIGH) {
                fileDownloadRequest.setRetryLimit(RetryLimits.getDefaultRetryCount());
            }
            // Stored so that cancel() reaches the request currently in flight; each retry replaces
            // it with the new request.
            this.networkTask = fileDownloadRequest.submit(NetworkTaskManagerProvider.getNetworkTaskManager());
            return networkTask.observeComplete()
                    .observeOn(downloadScheduler)
                    .map(new Function<DownloadCompleteReport, File>() {
                        @Override
                        public File apply(DownloadCompleteReport downloadCompleteReport) throws Exception {
                            return downloadCompleteReport.getFile();
                        }
                    })
                    .filter(new Predicate<File>() {
                        @Override
                        public boolean test(File file) throws Exception {
                            return verifyMd5(md5, file);
                        }
                    })
                    .doOnError(new Consumer<Throwable>() {
                        @Override
                        public void accept(final Throwable throwable) throws Exception {
                            // Deletes whatever was written before the failure, including a file
                            // whose MD5 did not match, so that no broken archive stays on disk.
                            FileUtils.deleteRecursively(getDestinationFile());
                        }
                    });
        }

        /**
         * Returns false when no request has been submitted yet. Otherwise it returns the result of
         * the handle's own cancel().
         */
        boolean cancel() {
            if (null != networkTask) {
                return networkTask.cancel();
            }
            return false;
        }
    }

    private final class ContentDownloadTask extends DownloadTask {
        private ContentDownloadTask(final DownloadItem request, final String md5) {
            super(request, md5);
        }
    }

    private final class ImageDownloadTask extends DownloadTask {
        private ImageDownloadTask(final DownloadItem request, final String md5) {
            super(request, md5);
        }
    }

    private final class DfpDownloadTask extends DownloadTask {
        private DfpDownloadTask(final DownloadItem request, final String md5) {
            super(request, md5);
        }

        /**
         * A DFP archive is optional. With no usable URI, the fetch emits SkuInfo.NO_FILE without
         * touching the network or checking the MD5, and the SKU still completes.
         */
        @Override
        protected MaybeSource<File> fetch() {
            if (null == request.getUri() || null == request.getUri().getHost()) {
                return Maybe.just(SkuInfo.NO_FILE);
            }
            return super.fetch();
        }

        @Override
        protected boolean checkUrl() {
            return true;
        }
    }

    /**
     * Also fixes the order in which moveFolders visits the types.
     */
    public enum DownloadType {
        CONTENT_ZIP, IMAGE_ZIP, DFP_ZIP
    }

    /**
     * Pairs a type with its fetched file. download() collects these into a list but does not use
     * them.
     */
    private static final class TypedDownloadResult {
        private final DownloadType type;
        private final File file;

        private TypedDownloadResult(final DownloadType type, final File file) {
            this.type = type;
            this.file = file;
        }
    }
}
