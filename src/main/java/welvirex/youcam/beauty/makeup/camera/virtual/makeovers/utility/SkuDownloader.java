/*
 * Downloads SKU data through SkuManager2 on RxJava streams and reports the outcome through a
 * ListenableFuture. It also holds the global quick-launch configuration for batch and color-picker
 * modes. An instance gathers ids, can show a progress dialog, and hands a result stream to
 * runDownload. runDownload counts results on the main thread, fails the future if any id is
 * missing, then downloads series logos for the SKUs that arrived before completing. The subclasses
 * differ in how they build that stream: from per-language metadata, in partitions of 30 ids, or
 * with quick-launch request options. Paired static applyConfig and resetConfig methods switch
 * preference flags, swap the current config and refresh the cached quickLaunchEnabled flag.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

import android.app.Activity;
import android.text.TextUtils;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuDao;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.debug.TraceLogger;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuRequestOptions;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuResult;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.ProductItemInfoUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationLog;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.CustomerLogoHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.dialogs.ProgressDialog;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorEventTracker;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.CustomColorStore;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.PhotoChooser;

public class SkuDownloader {

    private final static String TAG = "SkuDownloader";
    /**
     * Cached result of refreshQuickLaunchFlag. It changes only when that method runs, not when
     * preferences change elsewhere.
     */
    private static boolean quickLaunchEnabled;
    protected final Activity activity;
    /**
     * A set, so duplicate ids collapse. For example, ["a", "a", "b"] gives size 2, which both the
     * dialog maximum and the success check in runDownload use.
     */
    protected Set<String> skuIds = Sets.newHashSet();
    /**
     * The future handed back by every download method. It is completed by runDownload's
     * subscriber, or by LanguageSkuDownloader when collecting metadata fails.
     */
    protected final SettableFuture<Void> resultFuture = SettableFuture.create();
    /**
     * Filled with the ids that did not come back when a run fails its size check.
     */
    private final Set<String> failedSkuIds = Sets.newHashSet();
    /**
     * Counts every emitted result, successful or failed, and is touched only on the main thread.
     */
    private int completedCount;
    private ProgressDialog progressDialog;

    private SkuDownloader(Activity activity, List<String> skuIds) {
        this.activity = activity;
        this.skuIds.addAll(skuIds);
    }

    private SkuDownloader(Activity activity) {
        this(activity, Collections.emptyList());
    }

    protected void showProgressDialog() {
        progressDialog = new ProgressDialog(activity);
        // The maximum is fixed from skuIds at the moment the dialog is created.
        progressDialog.setMax(skuIds.size());
        progressDialog.show();
    }

    public ListenableFuture<Void> download(boolean showDownloadDialog) {
        // Uses the NO_OP listener, so the onConfirm and onCancel calls in runDownload have no
        // effect.
        return downloadInMode(showDownloadDialog, ConsultationModeUnit.ConsultationListener.NO_OP);
    }

    public ListenableFuture<Void> downloadInMode(boolean showDownloadDialog, ConsultationModeUnit.ConsultationListener listener) {
        if (showDownloadDialog) {
            // The dialog is shown before the stream starts, so the first results can already
            // advance it.
            showProgressDialog();
        }
        io.reactivex.Observable<SkuResult<String>> source = SkuManager2.getInstance().downloadSkus(skuIds);
        runDownload(source, listener);
        return resultFuture;
    }

    /**
     * Shared pipeline for all downloaders: count each result, collect the ids that succeeded, fail
     * if any is missing, fetch series logos, then always clean up and complete resultFuture with
     * success or error.
     */
    void runDownload(io.reactivex.Observable<SkuResult<String>> source, ConsultationModeUnit.ConsultationListener listener) {
        // Results are observed on the scheduler from io.reactivex.android.schedulers.AndroidSchedulers, so the counter and
        // progress dialog are touched from one thread only.
        source.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doOnNext(new io.reactivex.functions.Consumer<SkuResult<String>>() {
            @Override
            public void accept(SkuResult<String> result) throws Exception {
                // onConfirm fires once per emitted result, not once per run.
                listener.onConfirm();
                // Failures advance the progress too. For example, 3 ids with 1 failure still reach
                // 3 of 3.
                completedCount++;
                if (progressDialog != null) {
                    progressDialog.setProgress(completedCount);
                }
            }
        }).toList().map(
                new io.reactivex.functions.Function<List<SkuResult<String>>, Collection<String>>() {
                    @Override
                    public Collection<String> apply(List<SkuResult<String>> results) throws Exception {
                        final Collection<String> downloaded = new ArrayList<>();
                        for (SkuResult<String> result : results) {
                            if (result.isSuccess()) {
                                downloaded.add(result.getValue());
                            }
                            else {
                                Log.debug(TAG, "download sku failed", result.getError());
                                ConsultationLog.debug(TAG, "download sku failed", result.getError());
                            }
                        }
                        // Success is judged by count against the instance's skuIds field. For
                        // example, 5 requested and 4 succeeded gives the error path.
                        if (downloaded.size() != skuIds.size()) {
                            // The filter keeps ids that are missing, so failedSkuIds holds the
                            // failures.
                            failedSkuIds.addAll(Collections2.filter(skuIds, new Predicate<String>() {
                                @Override
                                public boolean apply(String skuId) {
                                    return !downloaded.contains(skuId);
                                }
                            }));
                            // Throwing inside map turns the Single into an error, which skips the
                            // logo step and reaches the error consumer that sets the exception on
                            // resultFuture.
                            throw new YMKNetworkAPI.DownloadFailedException();
                        }
                        return downloaded;
                    }
                }
        ).flatMap(new io.reactivex.functions.Function<Collection<String>, io.reactivex.SingleSource<Collection<String>>>() {
            @Override
            public io.reactivex.SingleSource<Collection<String>> apply(final Collection<String> skuIds) throws Exception {
                ConsultationLog.debug(TAG, "download sku success");
                final Collection<SkuMetadata> skuMetadataList = new ArrayList<>();
                for (String skuId : skuIds) {
                    // Metadata is read from SkuManager2 for each downloaded id, and the logo
                    // download step receives this list.
                    skuMetadataList.add(SkuManager2.getInstance().getSku(skuId, false));
                }

                // The logo source depends on consultation mode. Because andThen continues only
                // when the logo Completable completes, a logo error fails the whole future.
                return (QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode() ? CustomerLogoHelper.downloadSkuSeriesLogos(skuMetadataList) : ProductItemInfoUnit.downloadSkuSeriesLogos(skuMetadataList))
                        .doOnComplete(new io.reactivex.functions.Action() {
                            @Override
                            public void run() throws Exception {
                                Log.debug(TAG, "finished download sku series logo");
                                ConsultationLog.debug(TAG, "finished download sku series logo");
                            }
                        })
                        .doOnError(new io.reactivex.functions.Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                ConsultationLog.debug(TAG, "failed download sku series logo", throwable);
                            }
                        })
                        .andThen(io.reactivex.Single.fromCallable(new Callable<Collection<String>>() {
                            @Override
                            public Collection<String> call() throws Exception {
                                return skuIds;
                            }
                        }));
            }
        }).doFinally(new io.reactivex.functions.Action() {
            @Override
            public void run() throws Exception {
                // doFinally runs on success, error or disposal, so onCancel is called at the end
                // of every run, including successful ones.
                listener.onCancel();
                // The dialog is dismissed only if it is still showing and the activity passes the
                // permission check; otherwise it is left as is.
                if (progressDialog != null && progressDialog.isShowing() && PermissionChecker.forActivity(activity).pass()) {
                    progressDialog.dismiss();
                }
            }
        }).subscribe(new io.reactivex.functions.Consumer<Collection<String>>() {
            @Override
            public void accept(Collection<String> skuIds) throws Exception {
                ConsultationLog.debug(TAG, "download sku and logo finish");
                // The future type is Void, so null is the only success value.
                resultFuture.set(null);
            }
        }, new io.reactivex.functions.Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                ConsultationLog.debug(TAG, "download sku and logo failed", throwable);
                resultFuture.setException(throwable);
            }
        });
    }

    public static int getErrorStringRes(Throwable throwable) {
        // A default of 0 falls through to the network_not_available message.
        return getErrorStringRes(throwable, 0);
    }

    public static int getErrorStringRes(Throwable throwable, int defaultResId) {
        if (throwable instanceof YMKNetworkAPI.TemplateNotFoundException) {
            return R.string.common_error_item_does_not_exist;
        }
        if (throwable instanceof YMKNetworkAPI.TemplateNotSupportException) {
            return R.string.Message_Dialog_update_app_to_try;
        }
        if (throwable instanceof YMKNetworkAPI.TemplateOutOfDateException) {
            return R.string.Message_Dialog_link_out_of_date;
        }
        // Unmatched errors get the caller's default. For example, a plain RuntimeException with
        // default 0 yields network_not_available, and with a non-zero id yields that id.
        return defaultResId == 0 ? R.string.network_not_available : defaultResId;
    }

    /** Batch-mode preparation run before the launcher's brand check. */
    public static final Batch BATCH = new Batch();

    /**
     * Holder with a private constructor, reached only through the BATCH constant.
     */
    public static final class Batch {
        private Batch() {
        }

        /** The project holds no batch-mode step to run before a brand check: a no-op. */
        public void prepare() {
        }
    }

    // caches whether any quick launch mode is active
    public static void refreshQuickLaunchFlag() {
        // True when either color-picker or batch mode is set. The apply and reset methods call
        // this after changing those flags so the cache matches them.
        quickLaunchEnabled = QuickLaunchPreferenceHelper.isColorPickerMode() || QuickLaunchPreferenceHelper.isBatchMode();
    }

    public static boolean isQuickLaunchEnabled() {
        return quickLaunchEnabled;
    }

    /**
     * Starts with an empty id set and fills it from the metadata guids, so the size check in
     * runDownload compares against those guids.
     */
    public static class LanguageSkuDownloader extends SkuDownloader {
        private final String language;
        private final Collection<SkuMetadata> skus;

        public LanguageSkuDownloader(Activity activity, String language, Collection<SkuMetadata> skus) {
            super(activity);
            this.language = language;
            this.skus = skus;
        }

        @Override
        public ListenableFuture<Void> downloadInMode(boolean showDownloadDialog, ConsultationModeUnit.ConsultationListener listener) {
            // The trace section opened here is closed by doFinally in the chain below.
            final TraceLogger.TraceSection section = TraceLogger.begin(TAG, "downloadSku with language " + language);
            ConsultationLog.debug(TAG, "downloadSku with language " + language);
            // The metadata is processed on a background scheduler, and the download starts on the
            // scheduler from io.reactivex.android.schedulers.AndroidSchedulers. The trace section is closed on both success and
            // error.
            io.reactivex.Single.just(skus)
                    .map(this::collectSkuIds)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doFinally(section::close).subscribe(collection -> startDownload(listener, collection), resultFuture::setException);
            return resultFuture;
        }

        /**
         * Adds each metadata guid to skuIds as a side effect and returns the input unchanged, so
         * the next step receives the original metadata.
         */
        private Collection collectSkuIds(Collection<SkuMetadata> collection) throws Exception {
            skuIds.addAll(Collections2.transform(collection, SkuMetadata::getGuid));
            return collection;
        }

        private void startDownload(ConsultationModeUnit.ConsultationListener listener, Collection<SkuMetadata> skus) throws Exception {
            boolean ignoreStatus = false;

            // ignore status if consultation is enabled on a test server and not started from a deep link
            if (QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode() && YMKNetworkAPI.isTestServer() && !ConsultationModeUnit.isFromDeepLink()) {
                ignoreStatus = true;
            }

            ConsultationLog.debug(TAG, "start download sku, ignoreStatus=" + ignoreStatus + ", consultation enable=" + QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode() + ", isTestServer=" + YMKNetworkAPI.isTestServer() + ", isActivate=" + ConsultationModeUnit.isFromDeepLink());
            // Metadata requests run at LOW priority and carry the language as their request id.
            SkuRequestOptions option = new SkuRequestOptions.SkuRequestBuilder()
                    .priority(NetworkTaskManager.TaskPriority.LOW)
                    .ignoreStatus(ignoreStatus)
                    .requestId(language)
                    .build();
            runDownload(SkuManager2.getInstance().downloadSkuMetadata(skus, option, true), listener);
        }
    }

    /**
     * The ids are copied at construction, so later changes to the caller's collection do not
     * affect the download.
     */
    public static class BatchSkuDownloader extends SkuDownloader {

        /**
         * Static and shared across instances, set by applyConfig and cleared by resetConfig.
         */
        private static volatile boolean downloading;

        private static DownloadConfig currentConfig = DownloadConfig.DEFAULT;

        public BatchSkuDownloader(Activity activity, Collection<String> skuIds) {
            super(activity, ImmutableList.copyOf(skuIds));
        }

        @Override
        public ListenableFuture<Void> downloadInMode(boolean showDownloadDialog, ConsultationModeUnit.ConsultationListener listener) {

            if (showDownloadDialog) {
                showProgressDialog();
            }

            // Ids are sent in groups of 30. For example, 65 ids become requests of 30, 30 and 5,
            // and flatMap merges their results. Order does not matter because runDownload checks
            // only count and membership.
            io.reactivex.Observable<SkuResult<String>> source = io.reactivex.Observable.fromIterable(Lists.partition(ImmutableList.copyOf(skuIds), 30))
                    .flatMap(batch -> downloadBatch(batch));

            runDownload(source, listener);

            return resultFuture;
        }

        private static io.reactivex.ObservableSource<SkuResult<String>> downloadBatch(List<String> batch) throws Exception{
            // Each partition is requested at HIGH priority with the quickLaunch option set.
            return SkuManager2.getInstance().downloadSkus(batch
                    , new SkuRequestOptions.SkuRequestBuilder().priority(NetworkTaskManager.TaskPriority.HIGH).quickLaunch(true).build());
        }

        public static io.reactivex.Completable applyConfigAsync(DownloadConfig config) {
            // Applies the config on the scheduler from io.reactivex.schedulers.Schedulers, off the caller's
            // thread.
            return io.reactivex.Completable.fromRunnable((Runnable) () -> applyConfig(config)).subscribeOn(io.reactivex.schedulers.Schedulers.io());
        }

        private static void applyConfig(DownloadConfig config) {
            // Resetting first clears any earlier batch state, including deleting its stored SKUs
            // by key, before the new key is saved.
            resetConfig();
            QuickLaunchPreferenceHelper.setBatchMode(true);
            QuickLaunchPreferenceHelper.setBatchKey(config.key);
            downloading = true;
            currentConfig = config;
            // The reinitialize future is only handed to AsyncHelper.addCallback and is not waited
            // on here.
            AsyncHelper.addCallback(YMKNetworkAPI.reinitialize());
            // The cache is refreshed after the batch flag is set, so isQuickLaunchEnabled reports
            // true.
            refreshQuickLaunchFlag();
        }

        public static boolean isDownloading() {
            return downloading;
        }

        public static void resetConfig() {
            // Nothing happens unless batch mode is on, so calling this twice is harmless.
            if (QuickLaunchPreferenceHelper.isBatchMode()) {
                String hash = QuickLaunchPreferenceHelper.getBatchKey();
                if (!TextUtils.isEmpty(hash)) {
                    // Rows tied to the stored batch key are deleted. requireNonNull throws if the
                    // writable database is null.
                    SkuDao.deleteByKey(Objects.requireNonNull(YmkDatabaseHelper.getWritableDatabase2()), hash);
                }
                downloading = false;
                currentConfig = DownloadConfig.DEFAULT;
                QuickLaunchPreferenceHelper.setBatchKey("");
                QuickLaunchPreferenceHelper.setBatchMode(false);
                refreshQuickLaunchFlag();
            }
        }

        public static DownloadConfig getConfig() {
            return currentConfig;
        }

        public static class DownloadConfig {
            /**
             * The defaults have empty language, region and key; getConfig returns these before any
             * apply and after a reset.
             */
            static final DownloadConfig DEFAULT = new DownloadConfig.DownloadConfigBuilder().build();
            public final String language;
            public final String region;
            public final String key;
            public DownloadConfig(DownloadConfig.DownloadConfigBuilder builder) {
                this.language = builder.language;
                this.region = builder.region;
                this.key = builder.key;
            }

            public static class DownloadConfigBuilder {
                String language = "";
                String region = "";
                String key = "";

                public DownloadConfig.DownloadConfigBuilder setLanguage(String language) {
                    this.language = language;
                    return this;
                }

                public DownloadConfig.DownloadConfigBuilder setRegion(String region) {
                    this.region = region;
                    return this;
                }

                public DownloadConfig.DownloadConfigBuilder setKey(String key) {
                    this.key = key;
                    return this;
                }

                public DownloadConfig build() {
                    return new DownloadConfig(this);
                }
            }
        }
    }

    /**
     * Holds its own static downloading flag and config, independent of BatchSkuDownloader.
     */
    public static final class ColorPickerSkuDownloader extends SkuDownloader {

        private static volatile boolean downloading;

        private static ColorPickerConfig currentConfig = ColorPickerConfig.DEFAULT;

        public ColorPickerSkuDownloader(Activity activity, List<String> skuIds) {
            super(activity, skuIds);
        }

        @Override
        public ListenableFuture<Void> downloadInMode(boolean showDownloadDialog, ConsultationModeUnit.ConsultationListener listener) {
            if (showDownloadDialog) {
                showProgressDialog();
            }

            // Downloads at HIGH priority with the quickLaunch option set, with no partitioning.
            io.reactivex.Observable<SkuResult<String>> source = SkuManager2.getInstance().downloadSkus(skuIds
                        , new SkuRequestOptions.SkuRequestBuilder().priority(NetworkTaskManager.TaskPriority.HIGH).quickLaunch(true).build());
            runDownload(source, listener);

            return resultFuture;
        }

        public static io.reactivex.Completable applyConfigAsync(ColorPickerConfig config) {
            return io.reactivex.Completable.fromRunnable((Runnable) () -> applyConfig(config)).subscribeOn(io.reactivex.schedulers.Schedulers.io());
        }

        private static void applyConfig(ColorPickerConfig config) {
            resetConfig();
            QuickLaunchPreferenceHelper.setColorPickerMode(true);
            // Entering color-picker mode also clears the normal-launch flag, and resetConfig
            // restores it.
            QuickLaunchPreferenceHelper.setNormalLaunch(false);
            downloading = true;
            currentConfig = config;
            AsyncHelper.addCallback(YMKNetworkAPI.reinitialize());
            refreshQuickLaunchFlag();

            // Stored photos are cleared when the mode is entered, as they are when it is left.
            PhotoChooser.clearPhotos();
        }

        public static boolean isDownloading() {
            return downloading;
        }

        public static void resetConfig() {
            // Only acts while color-picker mode is on. It also resets the custom color store and
            // the event tracker.
            if (QuickLaunchPreferenceHelper.isColorPickerMode()) {
                downloading = false;
                currentConfig = ColorPickerConfig.DEFAULT;
                QuickLaunchPreferenceHelper.setColorPickerMode(false);
                QuickLaunchPreferenceHelper.setNormalLaunch(true);
                CustomColorStore.getInstance().reset();
                ColorEventTracker.getInstance().reset();
                refreshQuickLaunchFlag();

                PhotoChooser.clearPhotos();
            }
        }

        public static ColorPickerUnit.ConsoleEnv getConsoleEnv() {
            // Before any apply or after a reset, the getters below read DEFAULT: ConsoleEnv.NONE,
            // empty lists, an empty title and enabled false.
            return currentConfig.consoleEnv;
        }

        public static List<String> getSkuIds() {
            return currentConfig.skuIds;
        }

        public static List<String> getExtraSkuIds() {
            return currentConfig.extraSkuIds;
        }


        public static String getTitle() {
            return currentConfig.title;
        }

        public static boolean isEnabled() {
            return currentConfig.enabled;
        }

        /** Color picker configs carry no special look: none. */
        public static boolean hasSpecialLook() {
            return false;
        }

        /** Color picker configs carry no special look: none. */
        public static String getSpecialLookGuid() {
            return null;
        }

        public static boolean hasTitle() {
            // False for an empty title, so DEFAULT reports no title.
            return !TextUtils.isEmpty(currentConfig.title);
        }

        public static class ColorPickerConfig {
            static final ColorPickerConfig DEFAULT = new ColorPickerConfigBuilder().build();
            final ColorPickerUnit.ConsoleEnv consoleEnv;
            final List<String> skuIds;
            final String title;
            final boolean enabled;
            final List<String> extraSkuIds;


            public ColorPickerConfig(ColorPickerConfigBuilder builder) {
                this.consoleEnv = builder.consoleEnv;
                // ImmutableList.copyOf throws NullPointerException for a null list or a null
                // element, so skuIds must be set to a non-null list.
                this.skuIds = ImmutableList.copyOf(builder.skuIds);
                this.title = builder.title;
                this.enabled = builder.enabled;
                // An empty extra list is stored as Collections.emptyList() instead of being
                // copied.
                this.extraSkuIds = CollectionUtils.isEmpty(builder.extraSkuIds) ? Collections.emptyList(): ImmutableList.copyOf(builder.extraSkuIds);
            }

            public static class ColorPickerConfigBuilder {
                ColorPickerUnit.ConsoleEnv consoleEnv = ColorPickerUnit.ConsoleEnv.NONE;
                List<String> skuIds = Collections.emptyList();
                String title = "";
                boolean enabled;
                List<String> extraSkuIds = Collections.emptyList();

                public ColorPickerConfigBuilder setConsoleEnv(ColorPickerUnit.ConsoleEnv consoleEnv) {
                    this.consoleEnv = consoleEnv;
                    return this;
                }

                public ColorPickerConfigBuilder setSkuIds(List<String> skuIds) {
                    this.skuIds = skuIds;
                    return this;
                }

                public ColorPickerConfigBuilder setTitle(String title) {
                    this.title = title;
                    return this;
                }

                public ColorPickerConfigBuilder setEnabled(boolean enabled) {
                    this.enabled = enabled;
                    return this;
                }

                public ColorPickerConfigBuilder setExtraSkuIds(List<String> extraSkuIds) {
                    this.extraSkuIds = extraSkuIds;
                    return this;
                }

                public ColorPickerConfig build() {
                    return new ColorPickerConfig(this);
                }
            }
        }
    }
}
