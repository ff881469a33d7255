/*
 * Manages fetching, downloading, unpacking and in-memory caching of SKU templates per language,
 * and is reached only through the getInstance singleton. A request moves from requestSkuMetadata
 * or downloadSkus into downloadSkuMetadata, then into chainSkuMetadataResult for each SKU. That
 * method picks one of four paths (ready, update, download only, or download and process), lets
 * callers of the same guid share one run through the language's repository, and queues parsing on
 * a single-thread priority executor. initGenericSku and initLocalSkus each keep at most one run
 * going through atomic references, and getWaitCompletable waits for the generic run and then
 * cancels it if it is still live. Almost every step re-checks isNotCurrentLanguage and the block
 * flags, so after a language switch or blockSkuDownload, pending work ends as a
 * CancellationException result. Country state is also kept here: shopping links, preview ids and
 * the brand store's hidden SKUs.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku;

import com.pf.common.checks.Checks;
import android.app.Activity;
import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;

import com.cyberlink.beautycircle.model.Sku;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBA;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.base.Objects;
import com.pf.common.concurrent.ThreadAssert;
import com.pf.common.concurrent.ThreadFactoryBuilder;
import com.pf.common.debug.NotAnError;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.rx.RxObservers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.FileUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ToastUtils;
import com.pf.common.utility.UserIdProvider;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.BooleanSupplier;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.CompletableSubject;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.ReplaySubject;
import io.reactivex.subjects.Subject;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKDbTransaction;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.CursorHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.PanelDataSource;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.debug.TraceLogger;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.TestConfigHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.BrandStoreSettingResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.CategoryResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.GetReplacedECLinkResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.setting.BuildMode;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.SkuTemplateUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.TemplateUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.CountryPrefs;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.VideoConsultationUtility;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.NetworkCacheRequests;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;

/**
 * The constructor is private and SkuManagerHolder holds the only instance, so every field below is
 * process-wide state shared by all callers of getInstance.
 */
public final class SkuManager2 {
    public static final SkuMetadata NO_SKU_METADATA = SkuMetadata.NO_SKU_METADATA;
    /**
     * These are sentinels compared by identity in isNoSku and isPerfectSku, so a separately built
     * SkuMetadata with the same id does not match. clearAll also reads PERFECT_SKU_METADATA as the
     * "not found" answer of a repository lookup.
     */
    public static final SkuMetadata NO_SKU_ID_METADATA = new SkuMetadata("NO_SKU_ID");
    public static final SkuMetadata PERFECT_SKU_METADATA = new SkuMetadata("Perfect");
    public static final SkuMetadata SKU_SET_METADATA = new SkuMetadata("SKU_SET_SKU_ID");
    /**
     * This is a single-thread executor, so work observed on skuScheduler runs one item at a time
     * in submission order. It is the default scheduler of the public downloadSkuMetadata overloads
     * and requestSkuMetadata.
     */
    static final Scheduler skuScheduler =
        Schedulers.from(
            Executors.newSingleThreadExecutor(
                new ThreadFactoryBuilder()
                    .setName("SkuManagerThread")
                    .setPriority(10)
                    .build()));
    /**
     * This lock is held whenever unzipQueue is drained and refilled (prioritizeQueuedSku,
     * cancelAllDownloads, cancelQueuedTasks) and while parseSku chooses a priority and queues its
     * task. Because of it, a priority request either finds the queued task or is recorded in
     * priorityDownloadIds before parseSku reads that set.
     */
    private static final Object drainLock = new Object();
    /**
     * This is the work queue of unzipExecutor. As a PriorityBlockingQueue it hands out tasks in
     * their own order, which is why re-offering a HIGH copy of a task can move it forward. Every
     * drained element is cast to SkuDownloadTask, so only SkuDownloadTask instances may be given
     * to unzipExecutor.
     */
    private static final BlockingQueue<Runnable> unzipQueue = new PriorityBlockingQueue();
    /**
     * The executor has one core thread, one maximum thread and zero keep-alive. SKU parsing and
     * database writes from parseSku and updateSku therefore run one task at a time, taken from
     * unzipQueue.
     */
    private static final Executor unzipExecutor =
        new ThreadPoolExecutor(1, 1,
            0L,
            TimeUnit.MILLISECONDS,
            unzipQueue,
            new ThreadFactoryBuilder()
                .setName(
                    "SkuManagerUnzipThread")
                .setPriority(
                    10)
                .build());
    /**
     * This shared do-nothing callback is used when the download toast is off. releaseCallback
     * ignores it because it is not a ProgressReportingCallback.
     */
    private static final SkuDownloadCallback NO_OP_CALLBACK = new SkuDownloadCallback() {
        @Override
        void onSkuDownloaded(String guid) {}

        @Override
        void onSkuMetadataAvailable(Collection<SkuMetadata> collection) {}
    };
    /**
     * This tracker is static, so a single foreground flag serves every activity. showToast reads
     * it to decide whether to show progress.
     */
    static final ActivityForegroundTracker lifecycleCallbacks =
                                                                 new ActivityForegroundTracker();
    /**
     * Guarded by languageLock. It is set once by setLanguageSetting, or falls back to
     * LanguageSetting.DEFAULT the first time a query or download needs it.
     */
    private LanguageSetting languageSetting;
    /**
     * Selects which group of ecLinkMap getEcLinkUri reads. When it is null, no product has a
     * shopping link.
     */
    private String activeEcLinkKey;
    /**
     * Guids sent as extraIds in the preload query that requestSkuMetadata runs when
     * options.checkPreloaded is set.
     */
    final List<String> extraSkuIds = new ArrayList();
    private final Object languageLock = new Object();
    private final Object downloadLock = new Object();
    /**
     * Holds the single running generic download. initGenericSku installs it with
     * compareAndSet(null, ...) and completeGenericSku clears it, so concurrent callers share one
     * download instead of starting their own.
     */
    private AtomicReference<GenericSkuDownload> genericSkuDownload =
                                                                       new AtomicReference();
    /**
     * The progress callback of the running downloadSkuMetadata call. Only the first caller's
     * callback is installed, and clearCallback removes and finishes it when a pipeline ends.
     */
    private final AtomicReference<SkuDownloadCallback> skuDownloadCallback =
                                                                               new AtomicReference();
    /**
     * Guids asked to go first before their unzip task was queued. prioritizeQueuedSku adds to it,
     * parseSku consumes an entry when it queues the task, and cancellation clears entries.
     */
    final Set<String> priorityDownloadIds =
                                              new CopyOnWriteArraySet<String>();
    /**
     * Starts as an empty response so isSkuWithoutItems and hasSkuItem can iterate getHideSkus
     * before any setting has arrived.
     */
    private BrandStoreSettingResponse brandStoreSetting =
                                                            new BrandStoreSettingResponse();
    /**
     * Per-SKU product URL, guarded by this. Malformed entries are never stored (see setSkuUrl).
     */
    private final Map<String, URI> skuUrls = new HashMap();
    /**
     * Copies put aside by clearCountryState; restoreCountryState brings them back once and then
     * drops them.
     */
    private BrandStoreSettingResponse savedBrandStoreSetting;
    private String savedEcLinkKey;
    /**
     * Maps an EC link id to product (or item) guid, and that guid to all link items received for
     * it. It is rebuilt wholesale by setEcLinks.
     */
    private final Map<String, Map<String, List<GetReplacedECLinkResponse.ECLinkItem>>> ecLinkMap =
                                                                                                      new HashMap();
    /**
     * Maps a product's external SKU id (exSkuId) to its preview id. isProductPreviewPending uses
     * it.
     */
    private final Map<String, Long> productPreviewIds =
                                                          new HashMap();
    /**
     * Holds one task per feature type for local loading. prioritizeSku swaps a type's NORMAL task
     * for a HIGH one, and pollLocalSkus takes the queue head each round.
     */
    private final Queue<SkuPriorityTask> localSkuQueue =
                                                           new PriorityBlockingQueue();
    /**
     * Replaced with a fresh object on reset rather than cleared. A local init that started earlier
     * marks only the object it captured, so it cannot flag the new state complete.
     */
    private final AtomicReference<LocalSkuState> localSkuState =
                                                                   new AtomicReference(
                                                                                           new LocalSkuState());
    /**
     * The shared, cached local-init run. Only compareAndSet from null installs it, and clearAll or
     * a language change in refreshLocalSkus resets it to null so the next call starts over.
     */
    private final AtomicReference<Completable> localSkuInitCompletable =
                                                                  new AtomicReference();
    /**
     * Announces each feature type whose local SKUs are loaded. As a ReplaySubject it shows late
     * awaiters earlier announcements too, and it is serialized because several language streams
     * emit into it.
     */
    private final AtomicReference<Subject<PendingSkuTask>> localSkuSubject =
                                                                           new AtomicReference(
                                                                                                   ReplaySubject.create().toSerialized());
    /**
     * Blocks only initGenericSku. skuDownloadBlocked below blocks every download path.
     */
    AtomicBoolean genericSkuBlocked = new AtomicBoolean(false);
    private final AtomicBoolean skuDownloadBlocked = new AtomicBoolean(
                                                                           false);
    /**
     * Set only by the call that installs a generic download. getWaitCompletable waits on it, and
     * completeGenericSku completes it and sets it back to null.
     */
    private final AtomicReference<Completable> genericSkuCompletable =
                                                                 new AtomicReference();
    /**
     * Guid lists registered under a caller-chosen key. The map is concurrent, so puts and gets
     * need no extra lock.
     */
    private final Map<String, List<String>> skuIdsByKey =
                                                            new ConcurrentHashMap();
    /**
     * Holds one repository per language key (and per user id in currentSkuManager). All in-memory
     * SKU state lives here.
     */
    private final SkuCacheManager cacheManager =
                                                   new SkuCacheManager(this);

    /**
     * The holder class is initialized on the first call, so the instance is created lazily and
     * exactly once by the JVM's class initialization.
     */
    public static SkuManager2 getInstance() {
        return SkuManagerHolder.INSTANCE;
    }

    private SkuManager2() {}

    /**
     * Gives every FeatureType name except UNDEFINED, in enum order. loadLocalSkuContext queues one
     * local task per entry.
     */
    public static List<String> getFeatureTypeNames() {
        List<String> txt =
            new ArrayList();
        for (SkuBeautyMode.FeatureType featureType : SkuBeautyMode.FeatureType.values())
            if (featureType != SkuBeautyMode.FeatureType.UNDEFINED)
                txt.add(featureType.toString());
        return txt;
    }

    /**
     * Only the first call sets the value. A later call keeps the first setting and only logs the
     * attempt.
     */
    public void setLanguageSetting(LanguageSetting languageSetting) {
        synchronized (this.languageLock) {
            if (this.languageSetting == null) {
                this.languageSetting =
                    Checks.checkNotNull(languageSetting);
            }
            else {
                ConsultationModeUnit.logConsultationError(
                    "SkuManager",
                    "Should not set languageSetting twice",
                    new NotAnError());
            }
        }
    }

    /**
     * Sets the default setting lazily. The memory cache is cleared only when the setting is not
     * the default, exactly one language is given, and SkuHelper reports that language as changed.
     * Multi-language or empty requests never reset it.
     */
    private void checkLanguageChange(Collection<String> languages) {
        synchronized (this.languageLock) {
            if (this.languageSetting == null) {
                ConsultationModeUnit.logConsultationEvent(
                    "SkuManager",
                    "language is empty, set to default setting before query or download");

                this.languageSetting = LanguageSetting.DEFAULT;
            }

            if (!this.languageSetting.isDefault()) {
                if ((!CollectionUtils.isEmpty(languages))
                    && (languages.size() == 1)
                    && (SkuHelper.isLanguageChanged(languages))) {
                    resetMemoryCache();
                }
            }
        }
    }

    /**
     * Shares checkLanguageChange's lazy default, so the answer is the default setting's if nothing
     * was set before the first query.
     */
    private boolean isDefaultLanguageSetting() {
        synchronized (this.languageLock) {
            if (this.languageSetting == null) {
                ConsultationModeUnit.logConsultationEvent(
                    "SkuManager",
                    "language is empty, set to default setting before query or download");

                this.languageSetting = LanguageSetting.DEFAULT;
            }

            return this.languageSetting.isDefault();
        }
    }

    /**
     * The id is sent with the preload query only; it is not downloaded on its own.
     */
    public void addExtraSkuId(String skuGuid) {
        this.extraSkuIds.add(skuGuid);
    }

    /**
     * Sends one category request per language, each observed on skuScheduler, and merges them. The
     * second flag tells each request whether a non-default language setting is in use.
     */
    public Single<SkuResult<Map<String, Collection<SkuMetadata>>>> downloadSkuMetadataMap(
        final CategoryResponse categoryResponse,
        final Collection<String> languages) {
        checkLanguageChange(languages);

        List<Single<?>> downloaders =
            Lists.newArrayList();
        final Iterator<String> iterator = languages.iterator();
        while (iterator.hasNext()) {
            downloaders.add(
                SkuDownloader2.requestByCategory(
                    categoryResponse,
                    iterator.next(),
                    !isDefaultLanguageSetting(),
                    CountryPrefs.getCurrentLanguage())
                    .observeOn(skuScheduler));
        }

        // Single.merge collects results in completion order, not language order. With an empty
        // languages collection the list is empty and the result is a successful empty map.
        return Single.merge(downloaders)
            .toList()
            .map(list -> {
                // The caches are updated from the category response and the language set is
                // recorded before the results are examined, so this also happens when one of the
                // languages failed.
                SkuResponseProcessor.updateSkuCaches(categoryResponse);
                SkuHelper.setSkuPreference(
                    new SkuRecorder(languages));

                return list;
            })
            .map(list -> {
                Map<String, Collection<SkuMetadata>> resultMap = new HashMap();

                // The first failed result, in completion order, turns the whole answer into that
                // error. Otherwise each success adds key to skus, and a later duplicate key
                // overwrites an earlier one.
                for (Object skuResultObj : (List) list) {
                    SkuResult<SkuDownloader2.SkuDownloadResult> skuResult = (SkuResult) skuResultObj;
                    if (skuResult.isSuccess()) {
                        resultMap.put(
                            skuResult.getValue().key,
                            skuResult.getValue().skus);
                    }
                    else {
                        return new SkuResult(skuResult.getError());
                    }
                }

                return new SkuResult(resultMap);
            });
    }

    /**
     * Asks for the ids tied to a post, passing the post id as an extra id at HIGH priority in the
     * user's language.
     */
    public static Single<Collection<String>> querySkuIds(String postId) {
        return fetchSkuIds(
            new SkuDownloader2.SkuQuery.Builder()
                .extraIds(Collections.singleton(postId))
                .priority(NetworkTaskManager.TaskPriority.HIGH)
                .language(UserIdProvider.getLanguage())
                .build());
    }

    public Single<SkuResult<Collection<SkuMetadata>>> requestSkuMetadata(Collection<String> skuGuids,
                                                                         SkuRequestOptions options) {
        return requestSkuMetadata(
            skuGuids,
            options,
            skuScheduler);
    }

    /**
     * A null collection gives a failed SkuResult rather than an error signal. Also,
     * options.language is checked for a language change before any query.
     */
    private Single<SkuResult<Collection<SkuMetadata>>> requestSkuMetadata(final Collection<String> skuGuids,
                                                                          final SkuRequestOptions options,
                                                                          final Scheduler scheduler) {
        Exception error;
        if (skuGuids == null) {
            error = new NullPointerException();
            Log.error(
                "SkuManager",
                "requestSkuMetadataByGuids error",
                error);

            ConsultationModeUnit.logConsultationError(
                "SkuManager",
                "requestSkuMetadataByGuids error",
                error);

            return Single.just(new SkuResult(error));
        }

        checkLanguageChange(Collections.singleton(options.language));

        // Drops null and empty guids. For example, [a, "", null] leaves [a], and the mismatch is
        // logged with the full list.
        Collection<String> validGuids =
            Collections2.filter(
                skuGuids, (com.google.common.base.Predicate<String>)
                    s -> isValidGuid(s));

        if (validGuids.size() != skuGuids.size()) {
            Log.error(
                "SkuManager",
                "guids validate failed!",
                new Throwable(
                    Joiner.on(",").useForNull("null").join(skuGuids)));

            ConsultationModeUnit.logConsultationError(
                "SkuManager",
                "guids validate failed!",
                new Throwable(
                    Joiner.on(",").useForNull("null").join(skuGuids)));
        }

        // Unlike the null case, an empty set (after filtering) fails the Single itself with
        // IllegalArgumentException rather than emitting a failed SkuResult.
        if (CollectionUtils.isEmpty(validGuids)) {
            return Single.error(
                new IllegalArgumentException(
                    "empty guid collection"));
        }

        final Collection<String> originalIds = validGuids;
        List<Single<?>> queries = Lists.newArrayList();

        // The quick-launch setting is sent only when options.quickLaunch is set, otherwise it is
        // "". The same builder is reused by downloadMissingSkus, which only adds pendingGuids.
        final SkuDownloader2.SkuQuery.Builder queryBuilder =
            new SkuDownloader2.SkuQuery.Builder()
                .guids(originalIds)
                .pendingGuids(
                    Collections.emptySet())
                .allowOutOfDate(options.allowOutOfDate)
                .priority(options.priority)
                .source(options.source)
                .channel(options.channel)
                .filter(options.filter)
                .scope(options.scope)
                .language(options.language)
                .requestLanguage(options.requestLanguage)
                .country(options.country)
                .ignoreStatus(options.ignoreStatus)
                .quickLaunchSetting(options.quickLaunch ? QuickLaunchPreferenceHelper.getLaunchSetting() : "");

        // With checkPreloaded set, the ids known to the preload query (extraSkuIds plus the
        // quick-launch setting) are fetched first. The main query then runs with pendingGuids set
        // to the requested guids the preload did not return.
        if (options.checkPreloaded) {
            SkuDownloader2.SkuQuery.Builder priorityBuilder =
                new SkuDownloader2.SkuQuery.Builder()
                    .quickLaunchSetting(QuickLaunchPreferenceHelper.getLaunchSetting())
                    .extraIds(extraSkuIds)
                    .priority(options.priority)
                    .language(options.language)
                    .requestLanguage(options.requestLanguage)
                    .country(options.country);

            queries.add(
                fetchSkuIds(priorityBuilder.build())
                    .flatMap(
                        (io.reactivex.functions.Function<Collection<String>, SingleSource<SkuResult>>) (preloadedIds) -> downloadMissingSkus(
                            skuGuids,
                            queryBuilder,
                            scheduler,
                            preloadedIds)));
        }
        else {
            queries.add(
                new SkuDownloader2(queryBuilder.build())
                    .request(scheduler)
                    .map((result) -> unwrapSkuGuidResult((SkuResult) result)));
        }

        // Each branch above adds exactly one Single to queries, so the merged list has one element
        // and firstSkuResult takes it.
        return Single.merge(queries).toList().map((list) -> firstSkuResult(list));
    }

    private static boolean isValidGuid(String guid) {
        return !TextUtils.isEmpty(guid);
    }

    /**
     * Keeps the requested guids that the preload did not return. For example, skuGuids [a, b, c]
     * and preloadedIds [b] give pendingGuids [a, c].
     */
    private static SingleSource<SkuResult> downloadMissingSkus(Collection<String> skuGuids,
                                                    final SkuDownloader2.SkuQuery.Builder queryBuilder,
                                                    final Scheduler scheduler,
                                                    Collection<String> preloadedIds) throws Exception {
        Collection<String> missingIdsFiltered =
            Collections2.filter(
                skuGuids, (com.google.common.base.Predicate<String>)
                    guid -> isNotInCollection(preloadedIds, guid));

        return new SkuDownloader2(
            queryBuilder.pendingGuids(
                missingIdsFiltered)
                .build())
                .request(scheduler)
                .map((result) -> unwrapSkuMetadataResult((SkuResult) result));
    }

    private static boolean isNotInCollection(Collection<String> collection, String s) {
        return !collection.contains(s);
    }

    /**
     * Passes a failure on as a new failed result; on success it replaces the download result with
     * its skus collection.
     */
    private static SkuResult unwrapSkuMetadataResult(SkuResult result) throws Exception {
        if (!result.isSuccess()) {
            return new SkuResult(result.getError());
        }

        return new SkuResult(
            ((SkuDownloader2.SkuDownloadResult) result.getValue()).skus);
    }

    /**
     * Same unwrapping as unwrapSkuMetadataResult: the skus of a successful download, or the error.
     */
    private static SkuResult unwrapSkuGuidResult(SkuResult result) throws Exception {
        if (!result.isSuccess()) {
            return new SkuResult(result.getError());
        }

        return new SkuResult(
            ((SkuDownloader2.SkuDownloadResult) result.getValue()).skus);
    }

    /**
     * The list is known to hold exactly one element (see requestSkuMetadata).
     */
    private static SkuResult firstSkuResult(List list) throws Exception {
        return (SkuResult) list.get(0);
    }

    /**
     * Starts, or joins, the single generic download for a category. A null category gives a failed
     * result. A blocked flag, or a request language that is no longer current, gives a
     * CancellationException result without starting anything.
     */
    Observable<SkuResult<String>> initGenericSku(final CategoryResponse categoryResponse,
                                                 final SkuRequestOptions options) {
        Exception error;

        if (categoryResponse == null) {
            error = new NullPointerException();
            Log.error(
                "SkuManager",
                "initGenericSku error",
                error);

            ConsultationModeUnit.logConsultationError(
                "SkuManager",
                "initGenericSku error",
                error);

            return Observable.just(new SkuResult(error));
        }

        if ((genericSkuBlocked.get())
            || (isSkuDownloadBlocked())
            || (isNotCurrentLanguage(options.requestLanguage))) {
            Log.debug(
                "SkuManager",
                "ignore sku download, cancel download sku directly.");

            return Observable.just(
                new SkuResult(new CancellationException()));
        }

        checkLanguageChange(
            Collections.singleton(options.language));

        Log.debug(
            "SkuManager",
            "start download generic sku flow");

        GenericSkuDownload currentGenericSku = genericSkuDownload.get();
        // The new GenericSkuDownload is built before compareAndSet and dropped when another
        // download is already installed. Only the winning call sets up completion.
        boolean wasUpdated = genericSkuDownload.compareAndSet(null,
            new GenericSkuDownload(this, categoryResponse, options, !isDefaultLanguageSetting()));

        if (wasUpdated) {
            // Only the winner creates the completable that getWaitCompletable waits on. The
            // compareAndSet leaves an existing one in place.
            final CompletableSubject currentGenericSkuCompletable = CompletableSubject.create();
            genericSkuCompletable.compareAndSet(null, currentGenericSkuCompletable);

            // Local SKUs for the language are loaded before the generic download starts. doFinally
            // makes the download's end, by completion, error or disposal, release any waiters and
            // free the slot for the next download.
            return initLocalSkus(Collections.singleton(options.language), options.requestLanguage)
                .andThen(
                    genericSkuDownload.get().downloadMaybe
                        .doFinally(
                            () -> completeGenericSku(currentGenericSkuCompletable)));
        }
        else {
            // Joins the running download. It reads the value captured before compareAndSet, so in
            // a race with completeGenericSku that value may already have been replaced.
            return currentGenericSku.downloadMaybe;
        }
    }

    /**
     * The waiters are released first and then both references are cleared. The next initGenericSku
     * then installs a fresh download and completable instead of joining a finished one.
     */
    private void completeGenericSku(CompletableSubject currentGenericSkuCompletable) throws Exception {
        currentGenericSkuCompletable.onComplete();

        // reset genericSkuDownload
        genericSkuDownload.set(null);

        // reset completable
        genericSkuCompletable.set(null);
    }

    /**
     * Downloads the given guids at HIGH priority with the other options left at the builder's
     * defaults.
     */
    public Observable<SkuResult<String>> downloadSkus(String... skuGuids) {
        return downloadSkus(
            Lists.newArrayList(skuGuids),
            new SkuRequestOptions
                .SkuRequestBuilder()
                .priority(NetworkTaskManager.TaskPriority.HIGH)
                .build());
    }

    /**
     * Downloads the varargs guids with the caller's options unchanged.
     */
    public Observable<SkuResult<String>> downloadSkus(SkuRequestOptions options,
                                                      String... skuGuids) {
        return downloadSkus(
            Lists.newArrayList(skuGuids),
            options);
    }

    /**
     * Same as the varargs form: HIGH priority and default options.
     */
    public Observable<SkuResult<String>> downloadSkus(Collection<String> skuGuids) {
        return downloadSkus(
            skuGuids,
            new SkuRequestOptions
                .SkuRequestBuilder()
                .priority(NetworkTaskManager.TaskPriority.HIGH)
                .build());
    }

    /**
     * Resolves the guids to metadata and then downloads each one. A null collection gives a failed
     * result, and a block or language change gives a CancellationException result before any
     * network call.
     */
    public Observable<SkuResult<String>> downloadSkus(final Collection<String> skuGuids,
                                                      final SkuRequestOptions options) {
        Exception error;
        if (skuGuids == null) {
            error = new NullPointerException();
            Log.error(
                "SkuManager",
                "downloadSkuByGuids error",
                error);

            ConsultationModeUnit.logConsultationError(
                "SkuManager",
                "downloadSkuByGuids error",
                error);

            return Observable.just(new SkuResult(error));
        }

        if ((isSkuDownloadBlocked())
            || (isNotCurrentLanguage(options.requestLanguage))) {
            Log.debug(
                "SkuManager",
                "ignore sku download, cancel download sku directly.");

            return Observable.just(
                new SkuResult(new CancellationException()));
        }

        Log.debug(
            "SkuManager",
            "begin query deeplink sku " + skuGuids);

        // Both the metadata query and the later per-SKU work run on the io pool here, rather than
        // on skuScheduler as in the public downloadSkuMetadata overloads.
        final Scheduler scheduler = Schedulers.io();

        return requestSkuMetadata(skuGuids, options, scheduler)
            .toObservable()
            .compose((ObservableTransformer) (observable) -> (observable.flatMap(
                (io.reactivex.functions.Function<SkuResult, ObservableSource>) (result) -> downloadDeeplinkSkus(skuGuids, options, scheduler, result))));
    }

    /**
     * A failed metadata query passes on its error. Otherwise the returned metadata goes to
     * downloadSkuMetadata without overwrite, which emits one result per SKU.
     */
    private ObservableSource downloadDeeplinkSkus(Collection<String> skuGuids,
                                                  SkuRequestOptions options,
                                                  final Scheduler scheduler,
                                                  SkuResult result) throws Exception {
        if (!result.isSuccess()) {
            return Observable.just(new SkuResult(result.getError()));
        }
        else {
            Log.debug(
                "SkuManager",
                "begin download deeplink sku " + skuGuids);

            return downloadSkuMetadata((Collection) result.getValue(), options, false, scheduler);
        }
    }

    /**
     * Runs when subscribed. It removes the given SKUs from the language's repository and then
     * emits them one by one. With a featureType, matching SKUs come first; without one, input
     * order is kept.
     */
    private Observable<SkuMetadata> loadLocalSkus(final Collection<SkuMetadata> localSkus,
                                                  final SkuBeautyMode.FeatureType featureType,
                                                  final boolean isOverwrite,
                                                  final String language) {
        Observable observable = Observable.fromCallable(
            (Callable<Collection>) () -> loadLocalSkuMetadata(language, localSkus, isOverwrite))
            .flatMap(
                (result) -> wrapCollection(localSkus, result));

        // Only downloadSkuMetadata passes a type (LIPSTICK). checkLocalSkus passes null, so local
        // loading keeps input order.
        return featureType != null ?
            observable.sorted((Comparator<SkuMetadata>) (first, second) -> compareByFeatureType(featureType, first, second)) :
            observable;
    }

    /**
     * Repository removal for these SKUs, with the overwrite flag passed through. The same
     * collection is returned for wrapCollection to emit.
     */
    private Collection loadLocalSkuMetadata(String language, Collection localSkus, boolean isOverwrite) throws Exception {
        cacheManager.getRepository(language)
            .remove(localSkus, isOverwrite);
        return localSkus;
    }

    /**
     * Ignores result, which is the same collection, and emits the original SKUs in iteration
     * order.
     */
    private static ObservableSource wrapCollection(Collection localSkus, Collection result) throws Exception {
        return Observable.fromIterable(localSkus);
    }

    /**
     * Returns -1 when only first has the type, 1 when only second has it, and 0 otherwise. For
     * featureType LIPSTICK, a "lipstick" SKU before an "eyeliner" one gives 0 - 1 = -1, so the
     * lipstick sorts first; the type match ignores case.
     */
    private static int compareByFeatureType(SkuBeautyMode.FeatureType featureType,
                                            SkuMetadata first,
                                            SkuMetadata second) {
        int skuType1 =
            featureType
                .toString()
                .equalsIgnoreCase(
                    first.getType()) ?
                1 : 0;

        int skuType2 =
            featureType
                .toString()
                .equalsIgnoreCase(
                    second.getType()) ?
                1 : 0;

        return skuType2 - skuType1;
    }

    /**
     * @param isDebuggingMode lets out-of-date templates through
     */
    private io.reactivex.functions.Function<SkuMetadata, SkuResult<SkuMetadata>> createSkuCheck(final boolean isOverwrite,
                                                                                               final boolean isDebuggingMode) {
        // downloadSkuMetadata feeds options.allowOutOfDate in as isDebuggingMode, while
        // loadLocalSkuFromMap passes false. Local loading therefore rejects out-of-date SKUs
        // unless shouldUseTestConfig lets them through.
        return (skuMetadata) -> checkSku(isDebuggingMode, isOverwrite, skuMetadata);
    }

    /**
     * The date check comes first, so an out-of-date SKU fails with TemplateOutOfDateException even
     * when the generic download was cancelled. The cancellation check applies only to overwrite
     * requests, which belong to the generic download.
     */
    private SkuResult checkSku(boolean isDebuggingMode,
                               boolean isOverwrite,
                               SkuMetadata skuMetadata) throws Exception {
        if (isOutOfDate(skuMetadata, isDebuggingMode)) {
            ConsultationModeUnit.logConsultationEvent(
                "SkuManager",
                "sku " + skuMetadata.getGuid() + " out od date");

            return new SkuResult(
                new YMKNetworkAPI.TemplateOutOfDateException());
        }
        else {
            if (isOverwrite) {
                GenericSkuDownload currentGenericSku = genericSkuDownload.get();
                if (currentGenericSku != null
                    && currentGenericSku.isCancelled()) {
                    ConsultationModeUnit.logConsultationEvent(
                        "SkuManager",
                        "sku  download canceled");

                    return new SkuResult(new CancellationException());
                }
            }
            return new SkuResult(skuMetadata);
        }
    }

    /**
     * Downloads without overwrite, on skuScheduler.
     */
    public Observable<SkuResult<String>> downloadSkuMetadata(Collection<SkuMetadata> skuMetadata,
                                                             SkuRequestOptions options) {
        return downloadSkuMetadata(skuMetadata, options, false);
    }

    /**
     * Downloads on skuScheduler with the given overwrite flag.
     */
    public Observable<SkuResult<String>> downloadSkuMetadata(Collection<SkuMetadata> skuMetadata,
                                                             SkuRequestOptions options,
                                                             boolean isOverwrite) {
        return downloadSkuMetadata(skuMetadata, options, isOverwrite, skuScheduler);
    }

    /**
     * Emits one SkuResult per SKU: the guid when ready, or the error. A null collection gives one
     * failed result, and a block or language change gives one CancellationException result.
     */
    private Observable<SkuResult<String>> downloadSkuMetadata(final Collection<SkuMetadata> skuMetadata,
                                                              final SkuRequestOptions options,
                                                              final boolean isOverwrite,
                                                              final Scheduler scheduler) {
        Log.debug(
            "SkuManager",
            "begin download sku by " + "metadata");

        Exception error;
        if (skuMetadata == null) {
            error = new NullPointerException();
            Log.error(
                "SkuManager",
                "downloadSkuByMetadata error",
                error);

            ConsultationModeUnit.logConsultationError(
                "SkuManager",
                "downloadSkuByMetadata error",
                error);

            return Observable.just(new SkuResult(error));
        }
        else if ((isNotCurrentLanguage(options.requestLanguage))
            || (isSkuDownloadBlocked())) {
            return Observable.just(
                new SkuResult(new CancellationException()));
        }
        else {
            final String language = options.language;

            // Only one progress callback is active at a time. When another call already installed
            // one, the new callback is finished at once and the existing one also receives this
            // batch of metadata.
            SkuDownloadCallback newCallback = createDownloadCallback(language);
            if (!skuDownloadCallback.compareAndSet(null, newCallback)) {
                releaseCallback(newCallback);
            }

            SkuDownloadCallback currentSkuDownloadCallback = skuDownloadCallback.get();
            if (currentSkuDownloadCallback != null) {
                currentSkuDownloadCallback.onSkuMetadataAvailable(skuMetadata);
            }

            // Makes sure the language's repository exists before loadLocalSkus and
            // chainSkuMetadataResult call getRepository for it.
            cacheManager
                .prepare(Collections.singleton(language));

            // The order is: drop each SKU from memory, sort lipstick first, check the date, decide
            // and run the per-SKU path, report progress, and finally release whatever callback is
            // current.
            return loadLocalSkus(skuMetadata, SkuBeautyMode.FeatureType.LIPSTICK, isOverwrite, language)
                .subscribeOn(scheduler)
                .map(createSkuCheck(isOverwrite, options.allowOutOfDate))
                .flatMap((result) -> chainSkuMetadataResult(options, isOverwrite, language, scheduler, (SkuResult) result))
                .doOnNext(
                    (Consumer<SkuResult>) (result) -> notifyCallbackSuccess(result))
                .doFinally(
                    () -> clearCallback());
        }
    }

    /**
     * Decides what a single SKU needs and returns the shared run for it. Failures and cancellation
     * checks come before the lock, so they never register anything in the repository.
     */
    private ObservableSource chainSkuMetadataResult(SkuRequestOptions options,
                                                    boolean isOverwrite,
                                                    String language,
                                                    final Scheduler scheduler,
                                                    SkuResult result) throws Exception {
        if (!result.isSuccess()) {
            return Observable.just(new SkuResult(result.getError()));
        }
        if (isNotCurrentLanguage(options.requestLanguage)) {
            return Observable.just(
                new SkuResult(new CancellationException()));
        }

        final SkuMetadata skuMetadata = (SkuMetadata) result.getValue();

        if (isOverwrite) {
            GenericSkuDownload currentGenericSku = genericSkuDownload.get();
            if (currentGenericSku != null
                && currentGenericSku.isCancelled()) {
                Log.debug(
                    "SkuManager",
                    "generic sku been canceled, " + "cancel downlaod sku " + skuMetadata.getGuid());

                return Observable.just(
                    new SkuResult(new CancellationException()));
            }
        }

        // Holding downloadLock across the checks and putProcessing ensures a second call for the
        // same guid sees the first call's processing entry instead of starting a duplicate run.
        synchronized (this.downloadLock) {
            Log.debug(
                "SkuManager",
                "begin check if sku " + skuMetadata.getGuid() + " is ready");

            final SkuCacheManager.SkuRepository repository = cacheManager.getRepository(language);
            SkuDownloader downloader = repository.getDownloader(skuMetadata.getGuid());
            if (downloader != null) {
                Log.debug(
                    "SkuManager",
                    skuMetadata.getGuid() + " is downloading");

                // A HIGH request that finds a downloader already running for this guid calls
                // pause() on it; nothing else changes for that downloader here.
                if (options.priority == NetworkTaskManager.TaskPriority.HIGH) {
                    downloader.pause();
                }
            }

            // An in-flight run for this guid is shared. The caller gets the same cached
            // observable, and a HIGH request also tries to move the guid's queued unzip task
            // ahead.
            Observable<SkuResult<String>> waitingProcess = repository.getProcessing(skuMetadata.getGuid());
            if (waitingProcess != null) {
                Log.debug(
                    "SkuManager",
                    skuMetadata.getGuid() + " is processing");

                if (options.priority == NetworkTaskManager.TaskPriority.HIGH) {
                    prioritizeQueuedSku(skuMetadata.getGuid());
                }

                return waitingProcess;
            }

            // A ready SKU returns its guid at once and registers no processing entry. With
            // overwrite, the repository is first told to retain it.
            boolean isReady = repository.isReady(skuMetadata);

            Log.debug(
                "SkuManager",
                "finish check if sku " + skuMetadata.getGuid() + " is ready");

            ConsultationModeUnit.logConsultationEvent(
                "SkuManager",
                "sku is ready=" + isReady);

            final Observable action;
            if (isReady) {
                if (isOverwrite) {
                    repository.retain(skuMetadata);
                }

                ConsultationModeUnit.logConsultationEvent("SkuManager", "return  sku " + skuMetadata.getGuid() + " is ready");
                return Observable.just(new SkuResult(skuMetadata.getGuid()));
            }

            // The order of checks matters: an update requirement wins over a plain file download,
            // which wins over full download-and-process. Anything else is only marked ready from
            // existing data.
            if (isJustUpdate(skuMetadata, language)) {
                ConsultationModeUnit
                    .logConsultationEvent("SkuManager", "isJustUpdate id: " + skuMetadata.getGuid());
                action = updateSkuMetadata(skuMetadata, options.priority, isOverwrite, options, scheduler);
            }
            else if (isJustDownload(skuMetadata, language)) {
                ConsultationModeUnit
                    .logConsultationEvent("SkuManager", "isJustDownload id: " + skuMetadata.getGuid());

                // The downloader is registered before download() is called, so concurrent calls
                // see it in the branch above. finishChainDownload removes it when the download
                // ends.
                SkuDownloader downloader1 = new SkuDownloader(skuMetadata, language, options);
                repository.putDownloader(skuMetadata.getGuid(), downloader1);
                action = chainJustDownload(skuMetadata, downloader1.download(), options);
            }
            else if (isNeedDownloadAndProcess(skuMetadata, language)) {
                ConsultationModeUnit
                    .logConsultationEvent("SkuManager", "isNeedDownloadAndProcess id: " + skuMetadata.getGuid());

                SkuDownloader downloader1 = new SkuDownloader(skuMetadata, language, options);
                repository.putDownloader(skuMetadata.getGuid(), downloader1);
                action = chainDownloadAndProcess(skuMetadata, downloader1.download(), options.priority, isOverwrite, options, scheduler);
            }
            else {
                ConsultationModeUnit.logConsultationEvent("SkuManager", "chainReportReady id: " + skuMetadata.getGuid());
                action = reportSkuReady(skuMetadata, options);
            }

            // doFinally sits upstream of cache(), so the processing entry is removed exactly once
            // when the run ends. cache() also means late subscribers get the same results without
            // a second run.
            Observable processing = action.doFinally(() -> markRepositoryDone(repository, skuMetadata)).cache();
            repository.putProcessing(skuMetadata.getGuid(), processing);
            return processing;
        }
    }

    /**
     * Without this removal, later requests for the guid would keep receiving the finished cached
     * run instead of a fresh readiness check.
     */
    private static void markRepositoryDone(SkuCacheManager.SkuRepository repository,
                                           SkuMetadata skuMetadata) throws Exception {
        repository.removeProcessing(skuMetadata.getGuid());
    }

    /**
     * Only successful results carry a guid string. Failures are not counted as progress.
     */
    private void notifyCallbackSuccess(SkuResult result) throws Exception {
        SkuDownloadCallback callback = skuDownloadCallback.get();
        if ((callback != null)
            && (result.isSuccess())) {
            callback.onSkuDownloaded((String) result.getValue());
        }
    }

    /**
     * Clears whatever callback is current at the moment, then finishes it if it reports progress.
     */
    private void clearCallback() throws Exception {
        releaseCallback(skuDownloadCallback.getAndSet(null));
    }

    /**
     * Completing the progress subject ends its buffer pipeline. NO_OP_CALLBACK and other types
     * need no cleanup.
     */
    private static void releaseCallback(SkuDownloadCallback callback) {
        if (callback instanceof ProgressReportingCallback) {
            ((ProgressReportingCallback) callback).finish();
        }
    }

    /**
     * Empties the unzip queue and offers every task back. A task for this id is swapped for a HIGH
     * copy so the priority queue can order it earlier. If no queued task matched, the id goes into
     * priorityDownloadIds for parseSku to pick up.
     */
    private void prioritizeQueuedSku(String id) {
        synchronized (drainLock) {
            Collection<Runnable> queued =
                new ArrayList();

            unzipQueue.drainTo(queued);
            boolean replaced = false;
            for (Runnable runnable : queued) {
                SkuDownloadTask task = (SkuDownloadTask) runnable;

                if (TextUtils.equals(task.getMetadata().getGuid(), id)) {
                    SkuDownloadTask prioritized = SkuDownloadTask.copyWithPriority(task, NetworkTaskManager.TaskPriority.HIGH);
                    unzipQueue.offer(prioritized);
                    replaced = true;
                    continue;
                }

                unzipQueue.offer(task);
            }
            if (!replaced) {
                priorityDownloadIds.add(id);
            }
        }
    }

    /**
     * True when the database already holds status metadata for this language, that metadata has no
     * download in progress, and SKU test mode is off.
     */
    private static boolean isJustDownload(SkuMetadata skuMetadata, String language) {
        Log.debug(
            "SkuManager",
            "check sku " + skuMetadata.getGuid() + " just need download");

        SkuMetadata existingMetadata =
            SkuDao.SkuStatusQueries.getMetadata(
                YmkDatabaseHelper.getReadableDatabase2(),
                skuMetadata.getGuid(),
                language);

        return (existingMetadata != null)
            && (!SkuDownloader.hasDownloadInProgress(existingMetadata, language))
            && (!QuickLaunchPreferenceHelper.QuickLaunchFlags.isSkuTestMode());
    }

    /**
     * Same rule as isJustDownload, but it reads the status map loaded once per language by
     * loadLocalSkuContext instead of querying the database for each SKU.
     */
    private static boolean isJustDownloadFromMap(SkuMetadata skuMetadata,
                                                 Map<String, SkuMetadata> metadataMap,
                                                 String language) {
        SkuMetadata existingMetadata = metadataMap.get(skuMetadata.getGuid());

        return (existingMetadata != null)
            && (!SkuDownloader.hasDownloadInProgress(existingMetadata, language))
            && (!QuickLaunchPreferenceHelper.QuickLaunchFlags.isSkuTestMode());
    }

    /**
     * Delegates to SkuDownloader. chainSkuMetadataResult and checkLocalSkuState check this before
     * either download test.
     */
    public static boolean isJustUpdate(final SkuMetadata skuMetadata, final String language) {
        return SkuDownloader.isUpdateRequired(skuMetadata, language);
    }

    /**
     * A sku has to be downloaded and processed when it has a pending status or download,
     * or when neither the panel data nor the panel info knows it.
     */
    private static boolean isNeedDownloadAndProcess(SkuMetadata skuMetadata, String language) {
        if ((SkuDao.SkuStatusQueries.exists(YmkDatabaseHelper.getReadableDatabase2(), skuMetadata.getGuid(), language))
            || (SkuDownloader.hasDownloadInProgress(skuMetadata, language))) {
            return true;
        }
        List<?> ids = PanelDataCenter.getItemIds(
            skuMetadata.getGuid(),
            new ItemSubType[]{});
        if (ids.size() != 0) {
            return false;
        }
        return PanelDataSource.PanelInfoRepository.getBySku(YmkDatabaseHelper.getReadableDatabase2(),
            skuMetadata.getGuid()).size() == 0;
    }

    /**
     * True when a status row was loaded for the guid or a download is in progress. Unlike
     * isNeedDownloadAndProcess it does not consult panel data, so during local loading a SKU with
     * neither is put into the cache as ready.
     */
    private static boolean isNeedDownloadFromMap(SkuMetadata skuMetadata,
                                                 Map<String, SkuMetadata> metadataMap,
                                                 String language) {
        return (metadataMap.containsKey(skuMetadata.getGuid()))
            || (SkuDownloader.hasDownloadInProgress(skuMetadata, language));
    }

    /**
     * Wraps a downloader's Single for chaining. The downloaded value is dropped and the requested
     * metadata is passed on, and the downloader's registration is removed however the Single ends.
     */
    private ObservableSource<SkuResult> chainDownload(final SkuMetadata skuMetadata,
                                                                   Single<SkuMetadata> downloaderObservable,
                                                                   final String language,
                                                                   final Scheduler scheduler) {
        return downloaderObservable
            .observeOn(scheduler)
            .doFinally(() -> finishChainDownload(language, skuMetadata))
            .map((metadata) -> toSkuResult(skuMetadata, metadata))
            .doOnSuccess((Consumer<SkuResult>) (result) -> logDownloadSuccess(skuMetadata, result))
            .doOnError((error) -> logDownloadFailure(skuMetadata, error))
            .toObservable();
    }

    /**
     * Removing the downloader lets a later request for the guid start a new download instead of
     * pausing or waiting on this finished one.
     */
    private void finishChainDownload(String language,
                                     SkuMetadata skuMetadata) throws Exception {
        SkuCacheManager.SkuRepository repository = cacheManager.getRepository(language);

        ConsultationModeUnit.logConsultationEvent(
            "SkuManager",
            "chainDownload#doFinally");

        repository.removeDownloader(skuMetadata.getGuid());
    }

    /**
     * The second argument, the downloader's value, is ignored; the result wraps the metadata the
     * request started with.
     */
    private static SkuResult toSkuResult(SkuMetadata skuMetadata,
                                         SkuMetadata metadata) throws Exception {
        return new SkuResult(skuMetadata);
    }

    /**
     * Used only for logging; the result passes through unchanged.
     */
    private static void logDownloadSuccess(SkuMetadata skuMetadata,
                                           SkuResult result) throws Exception {
        ConsultationModeUnit.logConsultationEvent("SkuManager", "download sku success " + skuMetadata.getGuid());
    }

    /**
     * Logs the failure; the error itself still reaches the caller.
     */
    private static void logDownloadFailure(SkuMetadata skuMetadata, Throwable error) throws Exception {
        ConsultationModeUnit.logConsultationEvent("SkuManager", "download sku failed " + skuMetadata.getGuid());
    }

    /**
     * Used when the stored metadata is current but files must be fetched. The stored copy, with
     * the request's extra info and flags copied in, is first put into memory as ready; the files
     * are then downloaded and the guid is emitted.
     */
    private Observable<SkuResult<String>> chainJustDownload(final SkuMetadata skuMetadata,
                                                            final Single<SkuMetadata> downloaderObservable,
                                                            final SkuRequestOptions options) {
        SkuMetadata existingMetadata =
            SkuDao.SkuStatusQueries.getMetadata(
                YmkDatabaseHelper.getReadableDatabase2(),
                skuMetadata.getGuid(),
                options.language);

        // The stored row lacks the request-specific extra info and flags, so the copy that goes
        // into memory must take them from the requested metadata.
        if (existingMetadata != null) {
            existingMetadata.setExtraInfo(skuMetadata.getExtraInfo());
            existingMetadata.setExtraFlags(skuMetadata.getExtraFlags());
        }

        // Any error along the chain becomes a failed SkuResult, so the cached processing
        // observable ends normally rather than with an error.
        return reportSkuReady(
            existingMetadata,
            options)
            .flatMap((result) -> chainJustDownloadNext(skuMetadata, downloaderObservable, options, result))
            .map((result) -> toSkuId((SkuResult) result))
            .onErrorReturn((error) -> handleJustDownloadError((Throwable) error));
    }

    /**
     * The ready result is not inspected; the download starts next on skuScheduler for the
     * requested metadata.
     */
    private ObservableSource chainJustDownloadNext(final SkuMetadata skuMetadata,
                                                   Single downloaderObservable,
                                                   final SkuRequestOptions options,
                                                   SkuResult result) throws Exception {
        return chainDownload(skuMetadata, downloaderObservable, options.language, skuScheduler);
    }

    /**
     * Turns the metadata result of chainDownload into the guid result that callers expect.
     */
    private static SkuResult toSkuId(SkuResult result) throws Exception {
        return new SkuResult(((SkuMetadata) result.getValue()).getGuid());
    }

    /**
     * Logs the failure and passes it on as a failed SkuResult.
     */
    private static SkuResult handleJustDownloadError(Throwable error) throws Exception {
        ConsultationModeUnit.logConsultationError("SkuManager", "chainJustDownload", error);

        return new SkuResult(error);
    }

    /**
     * Downloads first, then parses and stores the SKU on the unzip executor, and observes the
     * outcome back on the given scheduler. An error at any stage becomes a failed SkuResult.
     */
    private Observable<SkuResult<String>> chainDownloadAndProcess(final SkuMetadata skuMetadata,
                                                                  Single<SkuMetadata> downloaderObservable,
                                                                  final NetworkTaskManager.TaskPriority priority,
                                                                  final boolean isOverwrite,
                                                                  final SkuRequestOptions options,
                                                                  final Scheduler scheduler) {
        return Single.fromObservable(chainDownload(skuMetadata, downloaderObservable, options.language, scheduler))
            .flatMap(
                (io.reactivex.functions.Function<SkuResult, SingleSource<SkuResult<String>>>) (result) -> processDownloadedSku(priority, isOverwrite, options, result))
            .observeOn(scheduler)
            .doOnSuccess((Consumer<SkuResult>) (result) -> logDownloadAndProcessSuccess(skuMetadata, result))
            .onErrorReturn((error) -> handleDownloadAndProcessError(error))
            .toObservable();
    }

    /**
     * chainDownload gives the requested metadata back on success, so its guid becomes the result
     * passed to parseSku.
     */
    private SingleSource<SkuResult<String>> processDownloadedSku(NetworkTaskManager.TaskPriority priority,
                                              boolean isOverwrite,
                                              SkuRequestOptions options,
                                              SkuResult result) throws Exception {
        SkuMetadata skuMetadata = (SkuMetadata) result.getValue();
        return parseSku(new SkuResult<String>(skuMetadata.getGuid()), skuMetadata,
            priority, isOverwrite, options);
    }

    /**
     * Logging only; it is reached only on success.
     */
    private static void logDownloadAndProcessSuccess(SkuMetadata skuMetadata,
                                                     SkuResult result) throws Exception {
        Log.debug(
            "SkuManager",
            "sku " + skuMetadata.getGuid() + " " + "chainDownloadAndProcess success");
    }

    /**
     * Logs the failure and passes it on as a failed SkuResult.
     */
    private static SkuResult handleDownloadAndProcessError(Throwable error) throws Exception {
        ConsultationModeUnit.logConsultationError(
            "SkuManager",
            "chainDownloadAndProcess",
            error);

        return new SkuResult(error);
    }

    /**
     * Queues parsing and storing of one SKU on unzipExecutor and returns a Single for its outcome.
     * It fails fast with CancellationException when an overwrite belongs to a cancelled generic
     * download or the request language is no longer current.
     */
    private Single<SkuResult<String>> parseSku(final SkuResult<String> originalResult,
                                               final SkuMetadata skuMetadata,
                                               final NetworkTaskManager.TaskPriority taskPriority,
                                               final boolean isOverwrite,
                                               final SkuRequestOptions options) {
        if (isOverwrite) {
            GenericSkuDownload currentGenericSku = genericSkuDownload.get();
            if (currentGenericSku != null
                && currentGenericSku.isCancelled()) {
                return Single.error(new CancellationException());
            }
        }

        if (isNotCurrentLanguage(options.requestLanguage)) {
            return Single.error(new CancellationException());
        }

        // The subject is serialized because it is completed from the unzip thread while the caller
        // subscribes from another.
        final Subject updateSubject = PublishSubject.create()
            .toSerialized();

        // The priority choice and the queueing happen under drainLock, so a concurrent
        // prioritizeQueuedSku cannot slip between reading priorityDownloadIds and the task
        // entering the queue.
        synchronized (drainLock) {
            NetworkTaskManager.TaskPriority prioritizedTask;

            // remove both tests and consumes the id: a guid that was asked to go first before it
            // was queued gets HIGH once, and later tasks for it use the requested priority.
            if (priorityDownloadIds.remove(skuMetadata.getGuid())) {
                prioritizedTask = NetworkTaskManager.TaskPriority.HIGH;
            }
            else {
                prioritizedTask = taskPriority;
            }

            final NetworkTaskManager.TaskPriority finalPriority = prioritizedTask;
            unzipExecutor.execute(
                new SkuDownloadTask(
                    new SkuDownloadTask.CancellableTask() {
                        @Override
                        public void run() {
                            try {
                                // A task cancelled while queued, or one whose request language
                                // changed, ends with CancellationException and touches neither the
                                // database nor the cache.
                                if ((!this.isCancelled())
                                    && (!isNotCurrentLanguage(options.requestLanguage))) {
                                    Log.debug(
                                        "SkuManager",
                                        "begin parse sku and insert db " + skuMetadata.getGuid() + " with priority " + finalPriority);

                                    // A HIGH request raises the worker's Android thread priority
                                    // to 0 for this task; the finally block sets it back.
                                    if (taskPriority == NetworkTaskManager.TaskPriority.HIGH) {
                                        Log.debug(
                                            "SkuManager",
                                            "change thread priority, old:" + Process.getThreadPriority(
                                                Process.myTid()) + ", new:0");

                                        Process.setThreadPriority(0);
                                    }

                                    // With a download in progress and no status row, the full
                                    // download handler parses the files. With a status row, or
                                    // with no download in progress, storeAndProcessSkus replaces
                                    // the SKU's data from the downloaded files.
                                    if (SkuDownloader.hasDownloadInProgress(skuMetadata, options.language)) {
                                        if (!SkuDao.SkuStatusQueries.exists(YmkDatabaseHelper.getReadableDatabase2(), skuMetadata.getGuid(), options.language)) {
                                            Log.debug(
                                                "SkuManager",
                                                "sku " + skuMetadata.getGuid() + " " + "begin parse sku");

                                            SkuDownloadFileHandlers.SkuDownloadAllHandler handler =
                                                new SkuDownloadFileHandlers.SkuDownloadAllHandler(skuMetadata, options.language);

                                            handler.execute();
                                        }
                                        else {
                                            Log.debug(
                                                "SkuManager",
                                                "sku " + skuMetadata.getGuid() + " " + "begin update sku");

                                            storeAndProcessSkus(Collections.singletonList(skuMetadata), options.language);
                                        }
                                    }
                                    else {
                                        Log.debug(
                                            "SkuManager",
                                            "sku " + skuMetadata.getGuid() + " " + "begin update sku");

                                        storeAndProcessSkus(Collections.singletonList(skuMetadata), options.language);
                                    }

                                    Log.debug(
                                        "SkuManager",
                                        "finish parse sku and insert db" + skuMetadata.getGuid());

                                    // The SKU enters memory only after the database work
                                    // succeeded. putSkuInMemoryCache throws CancellationException
                                    // if the language changed meanwhile, and the catch below turns
                                    // that into an error.
                                    putSkuInMemoryCache(
                                        SkuManager2.createSkuInfo(skuMetadata, options.language),
                                        options);

                                    ConsultationModeUnit.logConsultationEvent("SkuManager", "load sku success " + skuMetadata.getGuid());
                                    updateSubject.onNext(originalResult);
                                    updateSubject.onComplete();
                                    return;
                                }
                                else {

                                    updateSubject.onError(new CancellationException());
                                }
                            }
                            catch (Throwable e) {

                                updateSubject.onError(e);
                            }
                            finally {

                                // Runs on every path, so the single worker thread goes back to
                                // Android priority 10 before it takes the next task, whatever this
                                // task set.
                                if (Process.getThreadPriority(Process.myTid()) != 10) {
                                    Process.setThreadPriority(10);
                                }
                            }
                        }
                    }, skuMetadata, finalPriority));
        }

        // singleOrError passes the one result emitted above; an error from the task fails the
        // Single.
        return updateSubject.singleOrError();
    }

    /**
     * Single.just plus flatMap means the update is queued only when subscribed. Any error becomes
     * a failed SkuResult observed on the given scheduler.
     */
    private Observable<SkuResult<String>> updateSkuMetadata(final SkuMetadata skuMetadata,
                                                            final NetworkTaskManager.TaskPriority taskPriority,
                                                            final boolean isOverwrite,
                                                            final SkuRequestOptions options,
                                                            final Scheduler scheduler) {
        return Single.just(skuMetadata)
            .flatMap((io.reactivex.functions.Function<SkuMetadata, SingleSource<SkuResult<String>>>) (metadata) -> chainUpdateSku(skuMetadata, taskPriority, isOverwrite, options, metadata))
            .observeOn(scheduler)
            .onErrorReturn((error) -> handleUpdateError(error))
            .toObservable();
    }

    /**
     * The emitted metadata is the same object passed in; updateSku receives the original.
     */
    private SingleSource<SkuResult<String>> chainUpdateSku(SkuMetadata skuMetadata,
                                        NetworkTaskManager.TaskPriority taskPriority,
                                        boolean isOverwrite,
                                        SkuRequestOptions options,
                                        SkuMetadata skuMetadata1) throws Exception {
        return updateSku(
            skuMetadata, taskPriority, isOverwrite, options);
    }

    /**
     * Logs the failure and passes it on as a failed SkuResult.
     */
    private static SkuResult handleUpdateError(Throwable error) throws Exception {
        ConsultationModeUnit.logConsultationError(
            "SkuManager",
            "chainUpdate",
            error);

        return new SkuResult(error);
    }

    /**
     * Like parseSku, but it always runs storeAndProcessSkus. It queues the task at the requested
     * priority without drainLock and without consulting priorityDownloadIds.
     */
    private Single<SkuResult<String>> updateSku(final SkuMetadata skuMetadata,
                                                final NetworkTaskManager.TaskPriority taskPriority,
                                                final boolean isOverwrite,
                                                final SkuRequestOptions options) {
        if (isOverwrite) {
            GenericSkuDownload currentGenericSku = genericSkuDownload.get();
            if (currentGenericSku != null
                && currentGenericSku.isCancelled()) {
                return Single.error(new CancellationException());
            }
        }

        if (isNotCurrentLanguage(options.requestLanguage)) {
            return Single.error(new CancellationException());
        }

        final Subject updateSubject =
            PublishSubject.create().toSerialized();

        unzipExecutor.execute(
            new SkuDownloadTask(
                new SkuDownloadTask.CancellableTask() {
                    @Override
                    public void run() {
                        // A task cancelled while queued, or one whose request language changed,
                        // ends with CancellationException and changes nothing.
                        if ((!this.isCancelled())
                            && (!isNotCurrentLanguage(options.requestLanguage))) {
                            try {
                                storeAndProcessSkus(
                                    Collections.singletonList(skuMetadata),
                                    options.language);

                                putSkuInMemoryCache(
                                    SkuManager2.createSkuInfo(skuMetadata, options.language),
                                    options);

                                ConsultationModeUnit.logConsultationEvent(
                                    "SkuManager",
                                    "update sku success " + skuMetadata.getGuid());

                                updateSubject.onNext(new SkuResult(skuMetadata.getGuid()));
                                updateSubject.onComplete();
                            }
                            catch (Throwable e) {
                                updateSubject.onError(e);
                            }
                            return;
                        }

                        updateSubject.onError(
                            new CancellationException());
                    }
                }, skuMetadata, taskPriority));

        return updateSubject.singleOrError();
    }

    /**
     * Puts already stored metadata into memory and emits its guid. A language change makes
     * markSkuReady throw, which becomes a failed SkuResult.
     */
    private Observable<SkuResult<String>> reportSkuReady(final SkuMetadata skuMetadata,
                                                         final SkuRequestOptions options) {
        return Single.just(skuMetadata).map((metadata) -> markSkuReady(options, metadata))
            .onErrorReturn((error) -> handleReportReadyError(error))
            .toObservable();
    }

    /**
     * Throwing here, instead of returning a result, lets reportSkuReady's onErrorReturn log the
     * cancellation.
     */
    private SkuResult<String> markSkuReady(SkuRequestOptions options,
                                   SkuMetadata skuMetadata) throws Exception {
        if (isNotCurrentLanguage(options.requestLanguage)) {
            throw new CancellationException();
        }
        else {
            putSkuInMemoryCache(createSkuInfo(skuMetadata, options.language), options);

            return new SkuResult(skuMetadata.getGuid());
        }
    }

    /**
     * Logs the failure and passes it on as a failed SkuResult.
     */
    private static SkuResult handleReportReadyError(Throwable error) throws Exception {
        ConsultationModeUnit.logConsultationError("SkuManager", "chainReportReady", error);

        return new SkuResult(error);
    }

    /**
     * Each path that marks a SKU ready ends here, so a stale language never writes into the
     * current cache; the CancellationException tells callers to stop.
     */
    private void putSkuInMemoryCache(SkuInfo skuInfo, SkuRequestOptions options) {
        if (isNotCurrentLanguage(options.requestLanguage)) {
            throw new CancellationException();
        }
        else {
            ConsultationModeUnit.logConsultationEvent("SkuManager", "put sku " + skuInfo.getMetadata().getGuid() + " into memory cache");

            cacheManager
                .getRepository(options.language)
                .put(skuInfo);
        }
    }

    /**
     * The image zip folder is always filled in. The DFP zip folder is filled in only when the
     * metadata has a DFP URI with a non-empty path, otherwise it is SkuInfo.NO_FILE.
     */
    static SkuInfo createSkuInfo(SkuMetadata skuMetadata, String language) {
        File imageZip =
            new File(
                SkuDownloader.getFolderPath(
                    skuMetadata,
                    SkuDownloader.DownloadType.IMAGE_ZIP,
                    language));

        File dfpZip = SkuInfo.NO_FILE;
        if ((skuMetadata.getDfpZipUri() != null)
            && (!TextUtils.isEmpty(skuMetadata.getDfpZipUri().getPath()))) {
            dfpZip =
                new File(
                    SkuDownloader.getFolderPath(
                        skuMetadata,
                        SkuDownloader.DownloadType.DFP_ZIP,
                        language));
        }

        return new SkuInfo(
            skuMetadata,
            imageZip,
            dfpZip,
            skuMetadata.getExtraInfo());
    }

    /**
     * Drops these guids from the in-memory cache only; database rows and files stay.
     */
    public void evictSkus(Iterable<String> skuGuids) {
        cacheManager
            .evict(skuGuids);
    }

    /**
     * Null guids are dropped first. The rest are flagged deleted in the database and removed from
     * the language's memory cache only (shouldRemoveFromData false), and template listeners are
     * then notified.
     */
    public static void markSkusDeleted(final List<String> skuGuids, final String language) {
        ArrayList<String> removeIds =
            Lists.newArrayList(
                Iterables.filter(skuGuids, Predicates.notNull()));

        SQLiteDatabase database = YmkDatabaseHelper.getWritableDatabase2();
        boolean isMarked =
            SkuDao.SkuMetadataQueries.markAsDeleted(database, removeIds);
        ConsultationModeUnit.logConsultationEvent(
            "SkuManager",
            "SkuCacheDAO.markAsDeleted success=" + isMarked + " marked ids:" + removeIds);

        // Lists.transform is a lazy view, so each guid is looked up in the language's SkuManager
        // when removeSkus reads the list, after markAsDeleted has run.
        List<SkuMetadata> skuMetadata =
            Lists.transform(
                ImmutableList.copyOf(removeIds),
                (guid) -> toSkuMetadata(language, guid));

        // The static method goes through the singleton because removeSkus needs the instance's
        // cacheManager.
        getInstance().removeSkus(database, skuMetadata, false, language);
        TemplateUtils.notifyTemplatesChanged();
    }

    /**
     * Null guids were already filtered out by markSkusDeleted, so checkNotNull holds for every
     * element.
     */
    private static SkuMetadata toSkuMetadata(String language, String guid) {
        Checks.checkNotNull(guid);

        return getSkuManagerFor(language)
            .getSkuMetadata(guid);
    }

    /**
     * Clears the deleted flag in the database, then restores the guids in the repository keyed by
     * UserIdProvider.getUserId(), which is the same repository currentSkuManager reads.
     */
    public static void unmarkSkusDeleted(List<String> skuGuids) {
        boolean isSuccess =
            SkuDao.SkuMetadataQueries.unmarkDeleted(
                YmkDatabaseHelper.getWritableDatabase2(),
                skuGuids);

        getInstance()
            .cacheManager
            .getRepository(UserIdProvider.getUserId())
            .restore(skuGuids);

        ConsultationModeUnit.logConsultationEvent("SkuManager", "SkuCacheDAO.unmarkDeleted success=" + isSuccess + " unmarked ids:" + skuGuids);

        TemplateUtils.notifyTemplatesChanged();
    }

    /**
     * The category list request must finish before the ids are fetched. Its response is not passed
     * on; fetchSkuIdsSingle reads only the query.
     */
    private static Single<Collection<String>> fetchSkuIds(final SkuDownloader2.SkuQuery skuQuery) {
        return new NetworkCacheRequests.CategoryListRequest()
            .setPriority(skuQuery.priority)
            .request()
            .flatMap(
                (io.reactivex.functions.Function<CategoryResponse, SingleSource<? extends Collection<String>>>)
                    (response) -> fetchSkuIdsSingle(skuQuery, response));
    }

    /**
     * The category response parameter is unused; the ids come from SkuResponseProcessor for the
     * query alone.
     */
    private static SingleSource fetchSkuIdsSingle(SkuDownloader2.SkuQuery skuQuery,
                                                  CategoryResponse response) throws Exception {
        return SkuResponseProcessor.fetchSkuIds(skuQuery);
    }

    /**
     * bool is true in the SECRET build mode or SKU test mode. Only when neither holds and the test
     * config is enabled does the test config's expiry setting decide.
     */
    public static boolean shouldUseTestConfig() {
        boolean bool;

        if ((!BuildMode.SECRET.isCurrent())
            && (!QuickLaunchPreferenceHelper.QuickLaunchFlags.isSkuTestMode())) {
            bool = false;
        }
        else {
            bool = true;
        }

        // Traces: a SECRET build gives true; a normal build with test config enabled and expiry
        // ignored gives true; a normal build with test config disabled gives false.
        return (TestConfigHelper.getInstance()
            .isTestConfigEnabled())
            && (!bool) ?
            TestConfigHelper.getInstance()
                .isSkuExpiryIgnored() :
            bool;
    }

    /**
     * Clears every language repository in cacheManager. The NotAnError is passed only so the call
     * shows up in the consultation error log.
     */
    void resetMemoryCache() {
        ConsultationModeUnit.logConsultationError("SkuManager", "reset memory cache in SkuManager", new NotAnError());

        cacheManager.clear();
    }

    /**
     * Subscribing to the wait completable cancels a generic download once it is found finished or
     * still pending; see getWaitCompletable. The user's repository is then loaded.
     */
    public void init() {
        getWaitCompletable()
            .subscribe(
                RxObservers.empty());

        cacheManager
            .getRepository(UserIdProvider.getUserId())
            .load();
    }

    /**
     * Wipes downloaded SKUs for each recorded language, except those listed in the not-removable
     * table, then resets all memory and local-load state. It must run off the main thread and
     * returns early if the database cannot be opened.
     */
    public void clearAll() {
        ThreadAssert.assertNotMainThread();
        ConsultationModeUnit.logConsultationError("SkuManager", "clearAll()", new NotAnError());

        TraceLogger.TraceSection overall =
            TraceLogger.begin("SkuManager", "cleanSkuAndAllCaches");

        TraceLogger.TraceSection section =
            TraceLogger.begin("SkuManager", "YMKDatabase.getWritableDatabase");

        final SQLiteDatabase database = YmkDatabaseHelper.getWritableDatabase2();
        section.close();

        if (database == null) {
            Log.error(
                "SkuManager",
                "YMKDatabase.getWritableDatabase returns null!",
                new NullPointerException());

            return;
        }

        // The table is loaded once and used for every language. Its skuIds decide which SKUs
        // survive, and its templateIds decide which templates deleteSkuTemplates keeps.
        final NotRemovableTable notRemovableTable =
            NotRemovableTable.load(
                database);

        section = TraceLogger.begin("SkuManager", "SkuCacheDAO.getAllIds");
        for (String language : SkuHelper.getSkuPreference().getLanguages()) {
            List<String> skuIds =
                SkuDao.SkuMetadataQueries.getAllIds(database, language);

            section.close();

            final List<String> toDeleteSkuIds = new ArrayList();
            // An empty protection list means everything for the language is deleted. Otherwise
            // each id is checked and logged as kept or deleted.
            if (CollectionUtils.isEmpty(notRemovableTable.skuIds)) {
                toDeleteSkuIds.addAll(skuIds);
                ConsultationModeUnit.logConsultationEvent(
                    "SkuManager",
                    "delete all sku data and downloaded files, " + "because notRemovableTable.skuIds " + "is empty");
            }
            else {
                for (String skuId : skuIds) {
                    if (!notRemovableTable.skuIds.contains(skuId)) {
                        toDeleteSkuIds.add(skuId);

                        ConsultationModeUnit
                            .logConsultationEvent(
                                "SkuManager",
                                "delete sku data and download files, id: " + skuId);
                    }
                    else {
                        ConsultationModeUnit.logConsultationEvent("SkuManager", "keep sku data and download files, id: " + skuId);
                    }
                }
            }

            // Template deletion runs in one transaction per language. If it fails, clearAll
            // returns at once, so later languages and the metadata and memory resets below are
            // skipped.
            if (!CursorHelper.callInTransaction(database,
                () -> deleteSkuTemplates(toDeleteSkuIds, database, notRemovableTable),
                YMKDbTransaction.Source.DELETE_ALL_SKU_METADATA_AND_TEMPLATE)) {
                return;
            }

            for (String skuId : toDeleteSkuIds) {
                section =
                    TraceLogger.begin("SkuManager", "getSkuMetadataByGUID");

                // A SKU the current repository cannot find comes back as PERFECT_SKU_METADATA, so
                // the database row for this language is tried next. If that is missing too, the
                // SKU is skipped because there is no metadata to locate its folders.
                SkuMetadata skuMetadata = currentSkuManager()
                    .getSkuMetadata(skuId);

                section.close();

                if (skuMetadata == PERFECT_SKU_METADATA) {
                    skuMetadata =
                        SkuDao.SkuMetadataQueries
                            .get(database, skuId, language);

                    if (skuMetadata == null) {
                        skuMetadata = PERFECT_SKU_METADATA;
                    }
                }

                if (skuMetadata == PERFECT_SKU_METADATA) {
                    continue;
                }

                section =
                    TraceLogger.begin("SkuManager", "deleteDownloadFiles");

                deleteDownloadFiles(skuMetadata);
                section.close();
            }
        }

        section = TraceLogger.begin("SkuManager", "SkuCacheHelper.evictAll");
        // Runs after every language's templates and files are gone and clears all SKU metadata
        // through SkuHelper.
        boolean isMarked = SkuHelper.deleteAllSkuMetadata();
        section.close();
        ConsultationModeUnit.logConsultationEvent("SkuManager", "SkuCacheHelper.evictAll() return " + isMarked);

        // New state objects are installed rather than reset. Completing the old subject ends any
        // awaitLocalSku waiter with no match, and clearing the init completable lets the next
        // initLocalSkus load again.
        localSkuState.set(new LocalSkuState());
        localSkuInitCompletable.set(null);
        localSkuSubject.getAndSet(ReplaySubject.<PendingSkuTask>create().toSerialized()).onComplete();

        section = TraceLogger.begin("SkuManager", "resetData");

        resetMemoryCache();
        section.close();

        section = TraceLogger.begin("SkuManager", "SkuRequester.RequestProductPreview.cleanCache");
        // The product preview cache is cleared too, so previews are fetched fresh after the reset.
        SkuRequester.ProductPreviewRequester.resetPreviewCache();
        section.close();

        ConsultationModeUnit.logConsultationEvent("SkuManager", "end of clearAll()");

        overall.close();
    }

    /**
     * Runs inside clearAll's transaction. Templates listed in the not-removable table survive, and
     * the Boolean tells CursorHelper whether to commit.
     */
    private static Boolean deleteSkuTemplates(List toDeleteSkuIds,
                                              SQLiteDatabase database,
                                              NotRemovableTable notRemovableTable) throws Exception {
        TraceLogger.TraceSection section =
            TraceLogger.begin(
                "SkuManager",
                "TemplateUtils.deleteSkuTemplates, " + toDeleteSkuIds.size() + " skus will be deleted...");

        boolean isDeleted = PanelDataCenter.deleteSkuTemplates(
            database,
            toDeleteSkuIds,
            notRemovableTable.templateIds);
        section.close();

        return isDeleted;
    }

    /**
     * Removes a single SKU from memory and, if it is not protected, from templates and disk.
     */
    public void removeSku(SkuMetadata skuMetadata, String language) {
        removeSkus(
            YmkDatabaseHelper.getWritableDatabase2(),
            Collections.singletonList(skuMetadata),
            true,
            language);
    }

    /**
     * Removes the SKUs from the language's memory cache. With shouldRemoveFromData set, it also
     * deletes the templates and files of those not listed as removable-protected. An empty list is
     * logged and ignored.
     */
    private void removeSkus(SQLiteDatabase database,
                            List<SkuMetadata> skuMetadataList,
                            boolean shouldRemoveFromData,
                            String language) {
        if (CollectionUtils.isEmpty(skuMetadataList)) {
            Exception error = new NullPointerException();

            Log.error(
                "SkuManager",
                "removeSku error",
                error);

            ConsultationModeUnit.logConsultationError(
                "SkuManager",
                "removeSku error",
                error);

            return;
        }

        ConsultationModeUnit.logConsultationEvent("SkuManager", "[removeSku] sku ids: " + Lists.transform(skuMetadataList, SkuMetadata::getGuid));


        // The memory step runs for every SKU, protected or not; the table below limits only data
        // removal.
        cacheManager
            .getRepository(language)
            .remove(skuMetadataList, shouldRemoveFromData);

        if (shouldRemoveFromData) {
            NotRemovableTable notRemovableTable =
                NotRemovableTable.load(database);

            List<SkuMetadata> removingSkus = new ArrayList();
            for (SkuMetadata metadata : skuMetadataList) {
                if (!notRemovableTable.skuIds.contains(metadata.getGuid())) {
                    removingSkus.add(metadata);
                }
            }

            List<String> removingSkuIds = Lists.transform(removingSkus, SkuMetadata::getGuid);
            // Files are deleted only when template deletion succeeded, so a failed delete never
            // leaves templates pointing at missing files.
            if (PanelDataCenter.deleteSkuTemplates(
                database,
                removingSkuIds,
                notRemovableTable.templateIds)) {

                for (Iterator iterator = removingSkus.iterator(); iterator.hasNext(); ) {
                    SkuMetadata metadata = (SkuMetadata) iterator.next();

                    deleteDownloadFiles(metadata);
                }
            }

            ConsultationModeUnit.logConsultationEvent("SkuManager", "[removeSku] delete data sku ids: " + removingSkuIds);
        }
    }

    /**
     * Replaces the stored data of these SKUs from freshly downloaded files, synchronously on the
     * caller's thread (the unzip worker, in parseSku and updateSku).
     */
    public void storeAndProcessSkus(final List<SkuMetadata> skuMetadata, final String language) {
        final SQLiteDatabase database = YmkDatabaseHelper.getWritableDatabase2();

        new Runnable() {
            @Override
            public void run() {
                // The order is: drop from memory, delete old templates and files, then parse the
                // new files. Parsing before deleting would have the old templates wipe what was
                // just written.
                removeSkus(database, skuMetadata, false, language);

                deleteSkuData();
                processSkuDownloads();
            }

            // A failed template delete throws SQLiteException before any file is touched. parseSku
            // and updateSku turn that into an error result.
            void deleteSkuData() {
                NotRemovableTable notRemovableTable =
                    NotRemovableTable.load(database);

                Boolean isDeleted =
                    PanelDataCenter
                        .deleteSkuTemplates(
                            database,
                            Lists.transform(skuMetadata, SkuMetadata::getGuid),
                            notRemovableTable.templateIds);

                if (!isDeleted) {
                    throw new SQLiteException();
                }
                for (SkuMetadata metadata : skuMetadata) {
                    if (!notRemovableTable.skuIds.contains(metadata.getGuid())) {
                        // The stored metadata, when present, is used to locate the folders to
                        // delete, because the paths are derived from metadata and the stored copy
                        // matches what was written before.
                        SkuMetadata existingMetadata =
                            SkuDao.SkuStatusQueries.getMetadata(YmkDatabaseHelper.getReadableDatabase2(),
                                metadata.getGuid(), language);
                        if (existingMetadata != null) {
                            metadata = existingMetadata;
                        }
                        deleteLanguageDownloadFiles(metadata, language);
                    }
                }
            }

            // Each SKU is parsed from its downloaded files, and its status row is then removed. A
            // remaining status row is what makes isNeedDownloadAndProcess ask for processing
            // again.
            void processSkuDownloads() {
                for (SkuMetadata metadata : skuMetadata) {
                    new SkuDownloadFileHandlers.SkuDownloadAllHandler(metadata, language).execute();

                    SkuDao.SkuStatusQueries.remove(YmkDatabaseHelper.getWritableDatabase2(), metadata.getGuid(), language);
                }
            }
        }.run();
    }

    /**
     * Removes the SKUs the database marks removable. The video consultation SKUs saved in
     * preferences are spared only when the isBA check answers within 5 seconds with a result.
     */
    public void refreshVideoConsultationSkus(SQLiteDatabase database) {
        ThreadAssert.assertNotMainThread();
        try {
            List<String> videoConsultationSkuGuids =
                QuickLaunchPreferenceHelper.getStringList("PREFERENCE_KEY_VIDEO_CONSULTATION_SKUS");

            boolean hasCreditIF = false;
            if (!CollectionUtils.isEmpty(videoConsultationSkuGuids)) {
                // A signed-out user is checked with id -1. get blocks for up to 5 seconds, which
                // is why the method asserts that it is not on the main thread.
                DoNetworkBA.Result<DoNetworkBA.IsBAResult> result =
                    (DoNetworkBA.Result) VideoConsultationUtility.isBA(AccountManager.getUserInfo() != null ?
                        AccountManager.getUserInfo().id :
                        -1L, false).get(5L, TimeUnit.SECONDS);

                // The list is spared only when both the response and its result are present;
                // otherwise every removable id is removed.
                hasCreditIF = result != null && result.getResult() != null;
            }


            removeSkuIds(
                database,
                SkuDao.SkuMetadataQueries.getRemovableIds(database),
                hasCreditIF ?
                    videoConsultationSkuGuids :
                    Collections.emptyList());
        }
        catch (Throwable e) {
            // Any failure, including a timeout, falls back to removing every removable id without
            // sparing any.
            ConsultationModeUnit.logConsultationError("SkuManager", "", e);
            removeSkuIds(database, SkuDao.SkuMetadataQueries.getRemovableIds(database));
        }
    }

    /**
     * Removes the given ids with nothing spared.
     */
    private void removeSkuIds(SQLiteDatabase database,
                              List<String> removeSkuGuids) {
        removeSkuIds(database, removeSkuGuids, null);
    }

    /**
     * Ids found in ignoreSkuGuids are skipped; a null or empty ignore list skips none. If nothing
     * is left, the method returns before touching the database.
     */
    private void removeSkuIds(SQLiteDatabase database,
                              List<String> removeSkuGuids,
                              List<String> ignoreSkuGuids) {
        List<String> skuGuids = new ArrayList();

        for (String guid : removeSkuGuids) {
            if ((CollectionUtils.isEmpty(ignoreSkuGuids))
                || (!ignoreSkuGuids.contains(guid)))
                skuGuids.add(guid);
        }

        if (CollectionUtils.isEmpty(skuGuids)) {
            return;
        }

        List<SkuMetadata> skuMetadataList = new ArrayList();

        // For each recorded language, each guid's metadata is read before its metadata and status
        // rows are deleted, so removeSkus still has the metadata needed to find the guid's
        // templates and folders.
        for (String language : SkuHelper.getSkuPreference().getLanguages()) {
            for (String guid : skuGuids) {
                SkuMetadata metadata =
                    SkuDao.SkuMetadataQueries.get(
                        database, guid, language);

                SkuDao.SkuMetadataQueries
                    .delete(database, guid);

                SkuDao.SkuStatusQueries
                    .remove(database, guid, language);

                if (metadata != null) {
                    skuMetadataList.add(metadata);
                }
            }

            removeSkus(database, skuMetadataList, true, language);
        }
    }

    /**
     * Deletes the language's folder for each download type. Every folder is attempted even after a
     * failure, because the delete call comes before && result; the return value is true only if
     * all deletions succeeded.
     */
    private static boolean deleteLanguageDownloadFiles(SkuMetadata skuMetadata, String language) {
        SkuDownloader.DownloadType[] downloadTypes =
            SkuDownloader.DownloadType.values();

        int length = downloadTypes.length;
        boolean result = true;

        for (int index = 0; index < length; ++index) {
            result = (FileUtils.deleteRecursively(
                new File(
                    SkuDownloader.getFolderPath(
                        skuMetadata,
                        downloadTypes[index],
                        language))))
                && (result);
        }

        return result;
    }

    /**
     * Same as deleteLanguageDownloadFiles but passes a null language to getFolderPath. clearAll
     * and removeSkus use this form.
     */
    private static boolean deleteDownloadFiles(SkuMetadata skuMetadata) {
        SkuDownloader.DownloadType[] downloadTypes =
            SkuDownloader.DownloadType.values();

        int length = downloadTypes.length;
        boolean result = true;

        for (int index = 0; index < length; ++index) {
            result = (FileUtils.deleteRecursively(
                new File(
                    SkuDownloader.getFolderPath(
                        skuMetadata,
                        downloadTypes[index],
                        null))))
                && (result);
        }

        return result;
    }

    /**
     * Returns a SkuManager view over the language's repository; a new wrapper is built on each
     * call.
     */
    public static SkuManager getSkuManagerFor(String language) {
        return getInstance()
            .skuManagerFor(language);
    }

    public static SkuManager getCurrentSkuManager() {
        return getInstance()
            .currentSkuManager();
    }

    /**
     * The wrapper only reads from the repository; the state stays in cacheManager.
     */
    private SkuManager skuManagerFor(String language) {
        return new SkuManager(
            cacheManager.getRepository(language));
    }

    /**
     * Keyed by UserIdProvider.getUserId(), matching init and unmarkSkusDeleted. A new wrapper is
     * built on each call.
     */
    public SkuManager currentSkuManager() {
        return new SkuManager(
            cacheManager.getRepository(UserIdProvider.getUserId()));
    }

    /** Whether the SKU's items are contours (their seek bar hides); a deleted SKU counts when white-listed. */
    public boolean matchesContour(String skuGuid, String itemGuid, boolean whiteListed) {
        // itemGuid is not used; only the SKU's subtypes are checked.
        return SkuTemplateUtils.hasSubType(getSku(skuGuid, whiteListed), ItemSubType.CONTOUR);
    }

    public boolean matchesHighlight(String skuGuid, String itemGuid, boolean whiteListed) {
        return SkuTemplateUtils.hasSubType(getSku(skuGuid, whiteListed), ItemSubType.HIGHLIGHT);
    }

    /** A brand customer's own SKU: the server names its customer. */
    public static boolean isCustomerSku(SkuMetadata sku) {
        return sku != null && (sku.getCustomerId() > 0 || !TextUtils.isEmpty(sku.getCustomerGuid()));
    }

    /** The ready SKU of the guid; a missing one is NO_SKU_METADATA (logged unless missingAllowed). */
    public SkuMetadata getSku(String skuGuid, boolean missingAllowed) {
        return currentSkuManager().findSkuMetadata(skuGuid, missingAllowed);
    }

    public String getItemName(String skuGuid, String itemGuid) {
        return getItemName(skuGuid, itemGuid, false);
    }

    /** The name of the SKU's item (shade), or "" when the SKU or item is not known. */
    public String getItemName(String skuGuid, String itemGuid, boolean missingAllowed) {
        final SkuMetadata.SkuChoice item = currentSkuManager().getSkuItem(skuGuid, itemGuid, missingAllowed);
        return item != null ? item.getName() : "";
    }

    /** The SKU's item (choice) of the guid, or null when the SKU or item is not known. */
    public SkuMetadata.SkuChoice getSkuChoice(String skuGuid, String itemGuid, boolean missingAllowed) {
        return currentSkuManager().getSkuItem(skuGuid, itemGuid, missingAllowed);
    }

    /**
     * The ready SKU of this type that the guid names or that holds the item of the guid;
     * PERFECT_SKU_METADATA (not ready) when there is none. White-listed SKUs' items count even
     * when they are missing.
     */
    public SkuMetadata getSkuMetadata(String typeId, String guid, Collection<String> whiteList) {
        final SkuManager manager = currentSkuManager();
        // whiteList must be non-null, because contains is called on it for each SKU whose own guid
        // does not match.
        for (SkuMetadata sku : manager.getSkusByType(typeId)) {
            if (sku.getGuid().equals(guid)
                    || manager.getSkuItem(sku.getGuid(), guid, whiteList.contains(sku.getGuid())) != null) {
                return sku;
            }
        }
        return PERFECT_SKU_METADATA;
    }

    /** The URL of the SKU's file of this name (a category's image), or "" when there is none. */
    public String getImageUrl(String skuGuid, String name, boolean missingAllowed) {
        return currentSkuManager().getSkuFileUrl(skuGuid, name, missingAllowed);
    }

    /** The SKU's downloaded image of this name (from its image zip), or "" when it has none. */
    public String getFallbackImageUrl(String skuGuid, String name, boolean missingAllowed) {
        return currentSkuManager().getSkuImagePath(skuGuid, name, missingAllowed);
    }

    public String getSkuThumbnailPath(String skuGuid, boolean missingAllowed) {
        // A missing SKU gives NO_SKU_METADATA's thumbnail path.
        return getSku(skuGuid, missingAllowed).getThumbnailPath();
    }

    /** The downloaded thumbnail of the SKU's item (palette), or "" when it has none. */
    public String getPaletteThumbnailPath(String skuGuid, String itemGuid, boolean missingAllowed) {
        return currentSkuManager().getSkuImagePath(skuGuid, itemGuid, missingAllowed);
    }

    /** A SKU on offer for a time only: the server gave it an end date. */
    public static boolean isTimeLimitedSku(String skuGuid) {
        // missingAllowed is true here, so a SKU that is not found is judged by NO_SKU_METADATA's
        // end time.
        return getInstance().getSku(skuGuid, true).getEndTime() > 0;
    }

    /** Whether the SKU may be left with no item chosen; no SKU data marks that, so it may not. */
    public boolean isEmptySelectionAllowed(String skuGuid, String itemGuid) {
        return false;
    }

    /** Whether the SKU's item shows as a thumbnail: the item is known and the SKU has thumbnails. */
    public boolean hasItemThumbnail(String skuGuid, String itemGuid) {
        return currentSkuManager().getSkuItem(skuGuid, itemGuid, true) != null
                && SkuUnit2.hasThumbnail(getSku(skuGuid, true));
    }

    /** The ready SKU of the guid when it is of this type (category), else NO_SKU_METADATA. */
    public SkuMetadata getMetadata(String skuGuid, String category) {
        final SkuMetadata sku = getSku(skuGuid, true);
        // For example, a ready "lipstick" SKU asked for with category "lipstick" is returned; with
        // "eyeliner", the result is NO_SKU_METADATA. The match is exact and case-sensitive.
        return sku.getType().equals(category) ? sku : NO_SKU_METADATA;
    }

    /** The SKU's downloaded image of its type (category), or "" when it has none. */
    public String getSkuImagePath(String skuGuid, String category) {
        return currentSkuManager().getSkuImagePath(skuGuid, category, true);
    }

    /** A SKU that comes with the app: the perfect SKU or one without a guid. */
    public static boolean isBuiltinSku(SkuMetadata metadata) {
        // metadata must be non-null, because getGuid is called when it is not the perfect
        // sentinel.
        return isPerfectSku(metadata) || TextUtils.isEmpty(metadata.getGuid());
    }

    /** The name of the SKU's palette (item), or "" when it is not a palette of a SKU of this type. */
    public String getPaletteName(String skuGuid, String itemGuid, String category) {
        return getMetadata(skuGuid, category) == NO_SKU_METADATA ? "" : getItemName(skuGuid, itemGuid, true);
    }

    /** The subtitle of the palette's SKU, or "" when it is not a SKU of this type. */
    public String getPaletteSubtitle(String skuGuid, String itemGuid, String category) {
        return getMetadata(skuGuid, category) == NO_SKU_METADATA ? "" : currentSkuManager().getSkuSubtitle(skuGuid, true);
    }

    /** The SKU's display name and the palette's name, or "" when the palette is not known. */
    public String getPaletteFullName(String skuGuid, String itemGuid, String category) {
        final String name = getPaletteName(skuGuid, itemGuid, category);
        // trim removes the joining space when the display name is empty. For example, "" and
        // "Rose" give "Rose", while "Matte" and "Rose" give "Matte Rose".
        return TextUtils.isEmpty(name) ? "" : (currentSkuManager().getSkuDisplayName(skuGuid, true) + " " + name).trim();
    }

    /** The name read out for the SKU's item: its SKU's display name and its own, or "" when the item is not known. */
    public String getAccessibilityName(String skuGuid, String itemGuid, boolean missingAllowed) {
        final String name = getItemName(skuGuid, itemGuid, missingAllowed);
        return TextUtils.isEmpty(name) ? "" : (currentSkuManager().getSkuDisplayName(skuGuid, missingAllowed) + " " + name).trim();
    }

    /**
     * Out of date means the start time is later than now or the end time is earlier than now,
     * unless debugging or shouldUseTestConfig lets it pass. With start 1000, end 5000 and now
     * 6000, until < now, so the SKU is out of date.
     */
    static boolean isOutOfDate(SkuMetadata skuMetadata, boolean isDebuggingMode) {
        long now = System.currentTimeMillis();
        long since = skuMetadata.getStartTime();
        long until = skuMetadata.getEndTime();

        return (!isDebuggingMode)
            && (!shouldUseTestConfig())
            && ((since > now)
            || (until < now));
    }

    /**
     * An empty subtype set matches every SKU. Otherwise one matching subtype is enough.
     */
    public static boolean matchesSubTypes(SkuMetadata skuMetadata, Collection<ItemSubType> subTypes) {
        boolean match;
        if (subTypes.isEmpty()) {
            match = true;
        }
        else {
            match = false;
            for (ItemSubType itemSubType : subTypes) {
                if (SkuTemplateUtils.hasSubType(skuMetadata, itemSubType)) {
                    match = true;
                    break;
                }
            }
        }

        return match;
    }

    /**
     * The string compared here is the id of NO_SKU_ID_METADATA, so this tests the id while isNoSku
     * tests the object.
     */
    public static boolean isNoSkuId(String skuId) {
        return "NO_SKU_ID".equals(skuId);
    }

    /**
     * Identity comparison: only the NO_SKU_ID_METADATA constant matches.
     */
    public static boolean isNoSku(SkuMetadata skuMetadata) {
        return NO_SKU_ID_METADATA == skuMetadata;
    }

    /**
     * The string compared here is the id of PERFECT_SKU_METADATA, so this tests the id while
     * isPerfectSku tests the object.
     */
    public static boolean isPerfectSkuId(String skuId) {
        return "Perfect".equals(skuId);
    }

    /**
     * Identity comparison: only the PERFECT_SKU_METADATA constant matches.
     */
    public static boolean isPerfectSku(SkuMetadata skuMetadata) {
        return PERFECT_SKU_METADATA == skuMetadata;
    }

    /**
     * Replaces the setting that isSkuWithoutItems and hasSkuItem consult.
     */
    public void setBrandStoreSetting(BrandStoreSettingResponse brandStoreSetting) {
        this.brandStoreSetting = brandStoreSetting;
    }

    /**
     * Before the country changes, the country's brand store setting and shopping link key are put
     * aside and cleared; restoreCountryState brings them back when the change is cancelled.
     */
    public synchronized void clearCountryState() {
        savedBrandStoreSetting = brandStoreSetting;
        savedEcLinkKey = activeEcLinkKey;
        brandStoreSetting = new BrandStoreSettingResponse();
        activeEcLinkKey = null;
    }

    /**
     * The saved pair is restored once; savedBrandStoreSetting is then nulled, so a second call, or
     * a call without clearCountryState before it, changes nothing.
     */
    public synchronized void restoreCountryState() {
        if (savedBrandStoreSetting != null) {
            brandStoreSetting = savedBrandStoreSetting;
            activeEcLinkKey = savedEcLinkKey;
            savedBrandStoreSetting = null;
        }
    }

    /**
     * A hidden-SKU entry with no items hides the whole SKU. An entry that lists items hides only
     * those items (see hasSkuItem).
     */
    boolean isSkuWithoutItems(CharSequence skuGuid) {
        for (BrandStoreSettingResponse.SkuItemsEntry skuItemsEntry : brandStoreSetting.getHideSkus()) {
            if (TextUtils.equals(skuItemsEntry.skuGUID, skuGuid)
                && (CollectionUtils.isEmpty((Collection) skuItemsEntry.items))) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when a hidden-SKU entry for this SKU lists the item guid.
     */
    public boolean hasSkuItem(String skuId, String itemGuid) {
        for (BrandStoreSettingResponse.SkuItemsEntry skuItemsEntry : brandStoreSetting.getHideSkus()) {
            if (TextUtils.equals(skuId, skuItemsEntry.skuGUID)
                && skuItemsEntry.items.contains(itemGuid)) {
                return true;
            }
        }

        return false;
    }

    /**
     * An empty guid is ignored and an empty uri removes the entry. A uri that URI.create rejects
     * is logged, and any earlier value for the guid stays.
     */
    public synchronized void setSkuUrl(String skuGuid, String uri) {
        if (TextUtils.isEmpty(skuGuid)) {
            return;
        }

        if (TextUtils.isEmpty(uri)) {
            skuUrls.remove(skuGuid);
            return;
        }

        try {
            skuUrls.put(skuGuid, URI.create(uri));
        }
        catch (Exception e) {
            ConsultationModeUnit.logConsultationError("SkuManager", "", e);
        }
    }

    public synchronized URI getSkuUrl(String skuGuid) {
        return skuUrls.get(skuGuid);
    }

    public synchronized void setActiveEcLinkKey(String ecLinkKey) {
        this.activeEcLinkKey = ecLinkKey;
    }

    /**
     * Rebuilds the map from scratch: each link's id maps each item's guid to the list of items
     * received for it, and repeated guids add to the same list. A null list leaves the map empty.
     */
    public synchronized void setEcLinks(List<GetReplacedECLinkResponse.ECLink> ecLinkList) {
        synchronized (this.ecLinkMap) {
            ecLinkMap.clear();
            if (ecLinkList == null) {
                return;
            }

            Iterator ecLinkListIterator = ecLinkList.iterator();
            while (ecLinkListIterator.hasNext()) {
                GetReplacedECLinkResponse.ECLink ecLink =
                    (GetReplacedECLinkResponse.ECLink) ecLinkListIterator.next();

                Map<String, List<GetReplacedECLinkResponse.ECLinkItem>> productECLinkMap;
                if (!ecLinkMap.containsKey(ecLink.id)) {
                    productECLinkMap = new HashMap();
                    ecLinkMap.put(ecLink.id, productECLinkMap);
                }
                else {
                    productECLinkMap = ecLinkMap.get(ecLink.id);
                }

                if (productECLinkMap != null) {
                    Iterator itemListIterator = ecLink.items.iterator();
                    while (itemListIterator.hasNext()) {
                        GetReplacedECLinkResponse.ECLinkItem item = (GetReplacedECLinkResponse.ECLinkItem) itemListIterator.next();
                        List itemList;

                        if (!productECLinkMap.containsKey(item.guid)) {
                            itemList =
                                new ArrayList();

                            productECLinkMap.put(item.guid, itemList);
                        }
                        else {
                            itemList = (List) productECLinkMap.get(item.guid);
                        }

                        if (itemList != null) {
                            itemList.add(item);
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks up the active link group, then the product's items, and returns the link of the first
     * item that fits. An item fits when the caller gives no item guid, the item has no item guid,
     * or the guids are equal. For example, items [itemGuid "x", itemGuid ""] asked for "y" return
     * the second link.
     */
    public synchronized Uri getEcLinkUri(String productGuid,
                                         String itemGuid) {
        if (activeEcLinkKey == null) {
            return null;
        }
        Map<String, List<GetReplacedECLinkResponse.ECLinkItem>> ECLinkMap = ecLinkMap.get(activeEcLinkKey);
        if (ECLinkMap == null) {
            return null;
        }

        List itemList = ECLinkMap.get(productGuid);
        if (itemList == null) {
            return null;
        }

        Iterator iterator = itemList.iterator();
        while (iterator.hasNext()) {
            GetReplacedECLinkResponse.ECLinkItem ecLinkItem = (GetReplacedECLinkResponse.ECLinkItem) iterator.next();
            if (ecLinkItem != null
                && ((itemGuid == null)
                || (ecLinkItem.itemGuid == null)
                || (ecLinkItem.itemGuid.isEmpty())
                || (ecLinkItem.itemGuid.equals(itemGuid)))) {
                return ecLinkItem.link;
            }
        }

        return null;
    }

    public synchronized void clearProductPreviews() {
        productPreviewIds.clear();
    }

    /**
     * A null list keeps the current previews. Otherwise the map is replaced, skipping null entries
     * and entries without exSkuId; a repeated exSkuId keeps the last id.
     */
    public synchronized void setProductPreviews(List<Sku.SkuId> skuIds) {
        if (skuIds == null) {
            return;
        }

        clearProductPreviews();
        Iterator skuIdIterator = skuIds.iterator();
        while (skuIdIterator.hasNext()) {
            Sku.SkuId skuId = (Sku.SkuId) skuIdIterator.next();
            if ((skuId != null)
                && (skuId.exSkuId != null)) {
                productPreviewIds.put(skuId.exSkuId, skuId.id);
            }
        }

        ConsultationModeUnit
            .logConsultationEvent("SkuManager", "productPreviewMap.size=" + productPreviewIds.size());
    }

    /** Adds a page of preview SKU ids to those already known. */
    public synchronized void addPreviewSkus(List<Sku.SkuId> skuIds) {
        // skuIds must be non-null here. Entries are merged into the existing map, and a repeated
        // exSkuId overwrites the earlier id.
        for (Sku.SkuId skuId : skuIds) {
            if (skuId != null && skuId.exSkuId != null) {
                productPreviewIds.put(skuId.exSkuId, skuId.id);
            }
        }
    }

    /** Whether the request of the key (the generic download's language) was cancelled. */
    static boolean isCancelled(CharSequence requestKey) {
        // True only when a generic download is running, it is cancelled, and its language equals
        // the key. With no download running, the answer is false.
        final GenericSkuDownload download = getInstance().genericSkuDownload.get();
        return download != null && download.isCancelled() && TextUtils.equals(download.getLanguage(), requestKey);
    }

    /** A request from a named source (not the app's own SKU lists) leaves the database as it is. */
    static boolean shouldSkipDbUpdate(String source) {
        return !TextUtils.isEmpty(source);
    }

    /**
     * An empty guid gives null without a map lookup.
     */
    public synchronized Long getProductPreviewId(String productGuid) {
        return TextUtils.isEmpty(productGuid) ? null : productPreviewIds.get(productGuid);
    }

    /**
     * A preview is pending when the product has a preview id but neither a shopping link nor a
     * product URL. For example, a preview id with no link and no URL gives true.
     */
    public synchronized boolean isProductPreviewPending(String productGuid,
                                                        String itemGuid) {
        return (getEcLinkUri(productGuid, itemGuid) == null)
            && (getSkuUrl(productGuid) == null)
            && (getProductPreviewId(productGuid) != null);
    }

    /**
     * Resets the local-load state when a single new language is requested under a non-default
     * setting, then starts a load unless one is running or done, downloads are blocked, or the
     * language is stale.
     */
    public void refreshLocalSkus(Collection<String> languages) {
        String targetLanguage;
        synchronized (this.languageLock) {
            if (this.languageSetting == null) {
                ConsultationModeUnit.logConsultationEvent("SkuManager", "language is empty, set to default setting before query or download");

                this.languageSetting = LanguageSetting.DEFAULT;
            }

            if (!this.languageSetting.isDefault()) {
                if ((!CollectionUtils.isEmpty(languages))
                    && (languages.size() == 1)) {
                    if (SkuHelper.isLanguageChanged(languages)) {
                        localSkuInitCompletable.set(null);
                        localSkuState.set(new LocalSkuState());
                    }
                }
            }
        }

        targetLanguage = CountryPrefs.getCurrentLanguage();

        // A non-null completable means a load was already started, so the method returns without
        // starting a second one.
        if ((localSkuInitCompletable.get() == null)
            && (!isSkuDownloadBlocked())
            && (!isNotCurrentLanguage(targetLanguage))) {
            Completable completable = initLocalSkus(languages, targetLanguage);
            completable.subscribe(
                RxObservers.empty());
        }
    }

    /**
     * Moves the feature type to the front of local loading and then waits until that type has been
     * announced for the language. Because the announcements are replayed, an already loaded type
     * completes at once.
     */
    public Completable prioritizeSku(final String featureType,
                                     final String language) {
        return Completable.fromRunnable((Runnable) () -> promoteQueued(featureType))
            .andThen(awaitLocalSku(featureType, language))
            .subscribeOn(Schedulers.io());
    }

    /**
     * SkuPriorityTask equality ignores priority, so remove finds the type's task at any priority,
     * and the HIGH task replaces it only when one was queued. A type already taken from the queue
     * is not re-added.
     */
    private void promoteQueued(String featureType) {
        if (localSkuQueue.remove(new SkuPriorityTask(featureType, NetworkTaskManager.TaskPriority.NORMAL))) {
            localSkuQueue.offer(new SkuPriorityTask(featureType, NetworkTaskManager.TaskPriority.HIGH));
        }
    }

    /**
     * Reads the subject current at call time. If clearAll swaps it, the old one completes, and the
     * waiter finishes with no matching item.
     */
    private Completable awaitLocalSku(final String featureType,
                                      final String language) {
        return localSkuSubject.get()
            .filter(
                (Predicate<PendingSkuTask>) (pending) -> isMatchingLocalSku(featureType, language, pending))
            .firstElement()
            .ignoreElement();
    }

    /**
     * Both strings are compared with TextUtils.equals, so a null language matches only a null.
     */
    private static boolean isMatchingLocalSku(String featureType, String language, PendingSkuTask pending) throws Exception {
        return (TextUtils.equals(featureType, pending.featureType))
            && (TextUtils.equals(language, pending.language));
    }

    /**
     * Same promotion as prioritizeSku on the io pool, but nobody waits for the load.
     */
    public void prioritizeSkuAsync(final String featureType) {
        Completable.fromRunnable(new Runnable() {
            @Override
            public void run() {
                promoteQueuedAsync(featureType);
            }
        }).subscribeOn(Schedulers.io()).subscribe();
    }

    /**
     * Same remove-then-offer step as promoteQueued.
     */
    private void promoteQueuedAsync(String featureType) {
        if (localSkuQueue.remove(new SkuPriorityTask(featureType, NetworkTaskManager.TaskPriority.NORMAL))) {
            localSkuQueue.offer(new SkuPriorityTask(featureType, NetworkTaskManager.TaskPriority.HIGH));
        }
    }

    /**
     * Returns at once once local loading has completed, fails with CancellationException while
     * blocked or after a language change, and otherwise returns the shared cached load on the io
     * pool.
     */
    public Completable initLocalSkus(Collection<String> languages, final String currentLanguage) {
        if (localSkuState.get().completed) {
            ConsultationModeUnit.logConsultationEvent("SkuManager", "init local sku already complete, just complete init.");

            return Completable.complete();
        }

        if ((isSkuDownloadBlocked())
            || (isNotCurrentLanguage(currentLanguage))) {
            Log.debug("SkuManager", "ignore sku download, cancel download sku directly."
            );

            return Completable.error(new CancellationException());
        }

        // The new init is built before compareAndSet even when one is already installed, and is
        // then dropped; callers share the installed one.
        localSkuInitCompletable.compareAndSet(null, createLocalSkuInit(languages, localSkuState.get(), currentLanguage));

        Completable target = localSkuInitCompletable.get();
        if (target == null) {
            ConsultationModeUnit.logConsultationEvent("SkuManager", "init local sku completable is null, just complete init.");
        }

        // get can return null when clearAll or refreshLocalSkus reset the reference between the
        // compareAndSet and the read; an empty completion is returned then.
        if (target == null) {
            target = Completable.complete();
        }

        return target.subscribeOn(Schedulers.io());
    }

    /**
     * Prepares the languages' repositories, then runs all languages' local streams merged, and
     * marks the captured state complete. cache() makes later subscribers share this single run and
     * its outcome.
     */
    private Completable createLocalSkuInit(final Iterable<String> languages,
                                           final LocalSkuState state,
                                           final String currentLanguage) {
        List<Observable<String>> observables =
            Lists.newArrayList();

        for (String language : languages) {
            observables.add(createLocalSkuObservable(language, currentLanguage));
        }

        // The state object is captured when the init is built, so a reset that installs a new
        // LocalSkuState is not marked complete by this older run.
        return Completable.fromRunnable((Runnable) () -> prepareLocalSkuCache(languages))
            .andThen(Completable.fromObservable(Observable.merge(observables)))
            .doOnComplete(() -> markLocalSkuState(state))
            .cache();
    }

    /**
     * Creates the repositories before the streams read them with findRepository.
     */
    private void prepareLocalSkuCache(Iterable languages) {
        cacheManager
            .prepare(languages);
    }

    /**
     * volatile ensures the flag set on the load thread is seen by isLocalSkuInitialized and
     * initLocalSkus.
     */
    private static void markLocalSkuState(LocalSkuState state) throws Exception {
        state.completed = true;
    }

    /**
     * Loads one language's local SKUs, emitting a feature type name each time that type is done.
     */
    private Observable<String> createLocalSkuObservable(final String language,
                                                        final String currentLanguage) {
        ConsultationModeUnit.logConsultationEvent("SkuManager", "createLoadLocalSkuObservable for language " + language);

        // The subject is captured at build time, so after a reset the old run keeps announcing
        // into the discarded subject rather than the new one.
        final Subject<PendingSkuTask> subject = localSkuSubject.get();

        return Observable.fromCallable(
            (Callable<LoadLocalSkuContext>) () -> loadLocalSkuContext(language))
            .flatMap(
                (context) -> (pollLocalSkus(language, currentLanguage, subject, context)));
    }

    /**
     * Queues a NORMAL task for each feature type, then reads all status rows for the language once
     * so later checks use the map instead of querying for each SKU.
     */
    private LoadLocalSkuContext loadLocalSkuContext(String language) throws Exception {
        for (String featureType : getFeatureTypeNames()) {
            localSkuQueue.offer(new SkuPriorityTask(featureType, NetworkTaskManager.TaskPriority.NORMAL));
        }

        return new LoadLocalSkuContext(
            localSkuQueue,
            SkuDao.SkuStatusQueries.getAll(
                YmkDatabaseHelper.getReadableDatabase2(),
                language));
    }

    private ObservableSource pollLocalSkus(final String language,
                                           final String currentLanguage,
                                           final Subject<PendingSkuTask> subject,
                                           final LoadLocalSkuContext context) throws Exception {
        // Each round takes the head of the shared queue, loads that type's SKUs, and announces the
        // type. repeatUntil keeps going until localSkuQueue is empty, which is the same queue as
        // context.queue.
        return Observable.fromCallable((Callable<SkuPriorityTask>) context.queue::poll)
            .flatMap((task) -> loadLocalSku(context, language, currentLanguage, task))
            .map(
                (featureType) -> emitLocalSku(currentLanguage, subject, language, (String) featureType))
            .repeatUntil((BooleanSupplier) localSkuQueue::isEmpty);
    }

    /**
     * Uses the preloaded status map of the context for the task's feature type.
     */
    private ObservableSource loadLocalSku(LoadLocalSkuContext context,
                                          String language,
                                          String currentLanguage,
                                          SkuPriorityTask task) throws Exception {
        return loadLocalSkuFromMap(task.featureType, context.skuMetadataMap, language, currentLanguage).toObservable();
    }

    /**
     * Throws CancellationException when downloads are blocked or the language has changed, which
     * ends the merged init with an error. Otherwise it announces the type so awaitLocalSku waiters
     * can proceed.
     */
    private String emitLocalSku(String currentLanguage,
                                Subject<PendingSkuTask> subject,
                                String language,
                                String featureType) throws Exception {
        if ((isSkuDownloadBlocked())
            || (isNotCurrentLanguage(currentLanguage))) {
            Log.debug("SkuManager", "ignore sku download, cancel download sku directly.");

            throw new CancellationException();
        }

        subject.onNext(
            new PendingSkuTask(featureType, language));

        return featureType;
    }

    /**
     * For one feature type, it gathers the stored SKUs, drops them from memory, rejects
     * out-of-date ones, and puts the ready ones back. The type name is emitted once every SKU is
     * checked, whatever each SKU's outcome.
     */
    private Single<String> loadLocalSkuFromMap(final String featureType,
                                               final Map<String, SkuMetadata> skuMetadataMap,
                                               final String language,
                                               final String currentLanguage) {
        return Single.just(featureType)
            .map((value) -> getLocalSkusByType(featureType, language, value))
            .toObservable()
            .flatMap((skus) -> checkLocalSkus(language, skus))
            .map(createSkuCheck(false, false))
            .flatMap(
                (result) -> checkLocalSkuState(currentLanguage, language, skuMetadataMap, (SkuResult) result))
            .toList()
            .map(
                (list) -> toFeatureType(featureType, (List) list));
    }

    /**
     * The value argument equals featureType and is unused; the SKUs come from SkuHelper for this
     * type and language.
     */
    private static Collection getLocalSkusByType(String featureType, String language, String value) throws Exception {
        Collection<SkuMetadata> skus =
            SkuHelper.getSkusByType(
                Collections.singleton(featureType),
                language);

        ConsultationModeUnit.logConsultationEvent("SkuManager", "get local sku by type return skus " + skus);

        return skus;
    }

    private ObservableSource checkLocalSkus(String language,
                                            Collection skus) throws Exception {
        // No feature type is given, so no sort, and no overwrite.
        return loadLocalSkus(skus, null, false, language);
    }

    /**
     * Puts a stored SKU into memory only when nothing remains to be downloaded or updated for it.
     * Any pending work answers "Template not ready" and is left for the download paths.
     */
    private ObservableSource checkLocalSkuState(String currentLanguage,
                                                String language,
                                                Map skuMetadataMap,
                                                SkuResult result) throws Exception {
        if ((!result.isSuccess())
            || (isSkuDownloadBlocked())
            || (isNotCurrentLanguage(currentLanguage))) {
            return Observable.just(new SkuResult(result.getError()));
        }

        SkuMetadata localSkuMetadata = (SkuMetadata) result.getValue();
        // cacheManager's lock keeps the repository lookups and the final put atomic with respect
        // to other cache changes.
        Lock lock = cacheManager.getLock();
        lock.lock();
        try {
            SkuCacheManager.SkuRepository repository = cacheManager.findRepository(language);
            if (repository == null) {
                return Observable.just(
                    new SkuResult(new RuntimeException("Template not ready")));
            }

            if (repository.contains(localSkuMetadata.getGuid())) {
                ConsultationModeUnit.logConsultationEvent("SkuManager", "return  sku " + localSkuMetadata.getGuid() + " is ready");

                return Observable.just(new SkuResult(localSkuMetadata.getGuid()));
            }

            if (repository.isDownloading(localSkuMetadata.getGuid())) {
                ConsultationModeUnit.logConsultationEvent("SkuManager", "is downloading id: " + localSkuMetadata.getGuid());

                return Observable.just(new SkuResult(new RuntimeException("Template not ready")));
            }

            if (isJustUpdate(localSkuMetadata, language)) {
                ConsultationModeUnit.logConsultationEvent("SkuManager", "isJustUpdate id: " + localSkuMetadata.getGuid());
                return Observable.just(new SkuResult(new RuntimeException("Template not ready")));
            }

            if (isJustDownloadFromMap(localSkuMetadata, skuMetadataMap, language)) {
                ConsultationModeUnit.logConsultationEvent("SkuManager", "isJustDownload id: " + localSkuMetadata.getGuid());
                return Observable.just(new SkuResult(new RuntimeException("Template not ready")));
            }

            if (isNeedDownloadFromMap(localSkuMetadata, skuMetadataMap, language)) {
                ConsultationModeUnit.logConsultationEvent("SkuManager", "isNeedDownloadAndProcess id: " + localSkuMetadata.getGuid());
                return Observable.just(new SkuResult(new RuntimeException("Template not ready")));
            }

            ConsultationModeUnit.logConsultationEvent("SkuManager", "chainReportReady id: " + localSkuMetadata.getGuid());

            // Reached when the SKU is not in memory, is not downloading, and has no update,
            // download or status row. It is added as ready with its file paths.
            repository.put(createSkuInfo(localSkuMetadata, language));

            return Observable.just(new SkuResult(localSkuMetadata.getGuid()));
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Reads the current state object, which is replaced with an incomplete one by clearAll or a
     * language change.
     */
    public boolean isLocalSkuInitialized() {
        return localSkuState.get().completed;
    }

    /**
     * Delegates to SkuHelper; this instance's repositories are not touched.
     */
    public static void evictAllCaches() {
        SkuHelper.evictAllSkuCaches();
    }

    /**
     * Lets initGenericSku start downloads again; other paths ignore this flag.
     */
    public void allowGenericSkuDownload() {
        Log.debug("SkuManager", "allowDownloadGenericSku");

        genericSkuBlocked.set(false);
    }

    /**
     * Makes later initGenericSku calls return a CancellationException result. A download already
     * running is not stopped.
     */
    public void blockGenericSkuDownload() {
        Log.debug("SkuManager", "blockDownloadGenericSku");

        genericSkuBlocked.set(true);
    }

    /**
     * Lets every download path proceed again.
     */
    public void allowSkuDownload() {
        Log.debug("SkuManager", "allowDownloadSku");

        skuDownloadBlocked.set(false);
    }

    /**
     * Makes later download, local-load and emit checks answer with CancellationException. Work
     * already queued on unzipExecutor still runs.
     */
    public void blockSkuDownload() {
        Log.debug("SkuManager", "blockDownloadSku");

        skuDownloadBlocked.set(true);
    }

    /**
     * Read at each step, so blocking takes effect at the next check inside a running pipeline.
     */
    private boolean isSkuDownloadBlocked() {
        return skuDownloadBlocked.get();
    }

    /**
     * Waits on the io pool; see getWaitCompletable for what happens once the wait is over.
     */
    public Completable awaitGenericSku() {
        return getWaitCompletable()
            .subscribeOn(
                Schedulers.io());
    }

    /**
     * Cancels the generic download and every queued unzip task. The canceled tasks go back to the
     * queue, as in cancelQueuedTasks, so the executor ends them.
     */
    public void cancelAllDownloads() {
        final GenericSkuDownload currentGenericSku = genericSkuDownload.get();
        if (currentGenericSku != null && !currentGenericSku.isCancelled()) {
            currentGenericSku.cancel();
        }
        // Each drained task is cancelled but still offered back. The executor then runs it, and
        // its run method ends at the isCancelled check with a CancellationException.
        synchronized (drainLock) {
            final Collection<Runnable> queue = new ArrayList<>();
            unzipQueue.drainTo(queue);
            for (Runnable runnable : queue) {
                ((SkuDownloadTask) runnable).cancel();
                unzipQueue.offer(runnable);
            }
            // Clearing the set keeps later parseSku calls from promoting guids that were asked for
            // before the cancel.
            priorityDownloadIds.clear();
        }
    }

    /**
     * First waits for the running generic download's completable; if there is none, it completes
     * at once. Then, if a generic download is still installed and not cancelled, it cancels it,
     * evicts its SKUs from memory, and cancels their queued unzip tasks.
     */
    private Completable getWaitCompletable() {
        // The completable is read when this method is called, not when it is subscribed, so a
        // generic download started later is not waited for.
        final Completable target = genericSkuCompletable.get();

        return Completable.concatArray((target == null) ?
                Completable.complete() :
                target,

            Completable.fromRunnable(new Runnable() {
                @Override
                public void run() {
                    // Once completeGenericSku has run, the reference is null and nothing is
                    // cancelled. Only a download that is still installed at this moment gets
                    // cancelled.
                    GenericSkuDownload currentGenericSku = genericSkuDownload.get();
                    if ((currentGenericSku == null)
                        || (currentGenericSku.isCancelled())) {
                        return;
                    }

                    currentGenericSku.cancel();

                    evictCanceledSkus(currentGenericSku.getSkuIds());
                    cancelQueuedTasks(currentGenericSku.getSkuIds());
                }

                private void evictCanceledSkus(Collection<String> skuGuids) {
                    cacheManager.evict(skuGuids);
                }

                // Cancels queued tasks for these guids and forgets their priority requests. Every
                // drained task, cancelled or not, is offered back in the second loop so none is
                // lost.
                private void cancelQueuedTasks(Collection<String> skuGuidList) {
                    synchronized (SkuManager2.drainLock) {
                        Collection<Runnable> queue = new ArrayList();
                        SkuManager2.unzipQueue.drainTo(queue);

                        for (Runnable runnable : queue) {
                            SkuDownloadTask task = (SkuDownloadTask) runnable;
                            SkuMetadata skuMetadata = task.getMetadata();
                            if (skuGuidList.contains(skuMetadata.getGuid())) {
                                task.cancel();

                                priorityDownloadIds.remove(skuMetadata.getGuid());
                            }
                        }

                        for (Runnable runnable : queue) {
                            SkuManager2.unzipQueue.offer(runnable);
                        }
                    }
                }
            }));
    }

    /**
     * Progress toasts appear only when the test config enables them; otherwise the shared
     * NO_OP_CALLBACK is used.
     */
    private SkuDownloadCallback createDownloadCallback(String language) {
        return TestConfigHelper.getInstance()
            .isSkuDownloadToastEnabled() ?
            new ProgressReportingCallback(language) :
            NO_OP_CALLBACK;
    }

    /**
     * The caller must register these callbacks with the Application for isForeground to change.
     */
    public static Application.ActivityLifecycleCallbacks getLifecycleCallbacks() {
        return lifecycleCallbacks;
    }

    /**
     * TextUtils.equals treats two nulls as equal, so a null request language counts as current
     * only while the current language is also null.
     */
    static boolean isNotCurrentLanguage(CharSequence language) {
        return !TextUtils.equals(CountryPrefs.getCurrentLanguage(), language);
    }

    /**
     * Replaces any list already registered under the key.
     */
    public void setSkuIdsForKey(String key, List<String> skuGuids) {
        skuIdsByKey.put(key, skuGuids);
    }

    /**
     * A missing or empty list gives an empty immutable list; otherwise the stored list itself is
     * returned.
     */
    public List<String> getSkuIdsForKey(String key) {
        List<String> skuGuids = skuIdsByKey.get(key);
        if (CollectionUtils.isEmpty(skuGuids)) {
            return Collections.emptyList();
        }
        else {
            return skuGuids;
        }
    }

    public void clearSkuIdsByKey() {
        skuIdsByKey.clear();
    }

    /**
     * False when the key has no list or an empty one. For example, key "k" with [a, b] asked about
     * "c" gives true, and asked about "a" gives false.
     */
    public boolean isSkuIdMissing(String key, String id) {
        List<String> existingSkuGuids = skuIdsByKey.get(key);

        return !CollectionUtils.isEmpty(existingSkuGuids)
            && (!existingSkuGuids.contains(id));
    }

    /**
     * The list only signals that the type's SKUs have all been checked; the type name is what gets
     * announced.
     */
    private static String toFeatureType(String featureType, List list) throws Exception {
        return featureType;
    }

    /**
     * Foreground means an activity is resumed: resume sets the flag and pause clears it. The other
     * callbacks do nothing.
     */
    static final class ActivityForegroundTracker
        implements Application.ActivityLifecycleCallbacks {
        private boolean foreground;

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {}

        @Override
        public void onActivityDestroyed(Activity activity) {}

        @Override
        public void onActivityPaused(Activity activity) {

            foreground = false;
        }

        @Override
        public void onActivityResumed(Activity activity) {

            foreground = true;
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

        @Override
        public void onActivityStarted(Activity activity) {}

        @Override
        public void onActivityStopped(Activity activity) {}

        boolean isForeground() {
            return foreground;
        }
    }

    /**
     * A plain holder so each reset can install a new instance that older runs do not share.
     */
    private static final class LocalSkuState {
        private volatile boolean completed;
    }

    /**
     * Pairs the shared priority queue with one language's status rows, keyed by guid, as read once
     * by loadLocalSkuContext.
     */
    private static final class LoadLocalSkuContext {
        private final Queue<SkuManager2.SkuPriorityTask> queue;
        private final Map<String, SkuMetadata> skuMetadataMap;

        private LoadLocalSkuContext(Queue<SkuManager2.SkuPriorityTask> queue, Map<String, SkuMetadata> skuMetadataMap) {
            this.queue = queue;
            this.skuMetadataMap = skuMetadataMap;
        }
    }

    /**
     * The item announced on localSkuSubject when a feature type is loaded for a language.
     */
    private static final class PendingSkuTask {
        private final String featureType;
        private final String language;

        private PendingSkuTask(String featureType, String language) {
            this.featureType = featureType;
            this.language = language;
        }
    }

    /**
     * A local-load task for one feature type, ordered in localSkuQueue by the priority given to
     * SkuTask.
     */
    private static final class SkuPriorityTask
        extends SkuTask {
        private final String featureType;

        private SkuPriorityTask(String featureType, NetworkTaskManager.TaskPriority priority) {
            super(priority);
            this.featureType = featureType;
        }

        /**
         * Only the feature type counts. For example, ("lipstick", NORMAL) equals ("lipstick",
         * HIGH), which lets promoteQueued remove a type's task without knowing its priority.
         */
        @Override
        public boolean equals(Object other) {
            return ((other instanceof SkuPriorityTask))
                && (featureType.equals(((SkuPriorityTask) other).featureType));
        }

        @Override
        public int hashCode() {
            // Consistent with equals: the hash comes from featureType alone.
            return Objects.hashCode(featureType);
        }
    }

    /**
     * Holder idiom: the instance is created when this class is first used, which is when
     * getInstance is first called.
     */
    private static class SkuManagerHolder {
        private static final SkuManager2 INSTANCE =
            new SkuManager2();
    }

    /**
     * Callbacks are told the metadata a download will cover, then each guid that finishes.
     */
    private abstract static class SkuDownloadCallback {
        abstract void onSkuDownloaded(String guid);

        abstract void onSkuMetadataAvailable(Collection<SkuMetadata> skus);
    }

    /**
     * Shows a "Sku Downloads n/m" toast while the app is in the foreground. n counts the distinct
     * new SKUs finished so far, and m counts the SKUs that were not in the repository when their
     * metadata arrived.
     */
    private final class ProgressReportingCallback
        extends SkuDownloadCallback {
        private final PublishSubject<Integer> progressSubject =
            PublishSubject.create();

        private final Collection<String> reportedIds = new ArrayList();
        private final String language;
        private Collection<String> remainingIds;
        private volatile int reportedCount;

        private ProgressReportingCallback(String language) {
            super();
            // Counts are grouped every 100 ms and empty groups are dropped. Only the last count of
            // a group is shown, on the main thread, and errors are ignored.
            progressSubject
                .buffer(100L, 100L,
                    TimeUnit.MILLISECONDS)
                .filter(
                    (Predicate<List<Integer>>) (list) -> (hasItems(list)))
                .map(
                    (list) -> buildProgressText((List) list))
                .observeOn(
                    AndroidSchedulers.mainThread())
                .subscribe(
                    (Consumer<CharSequence>) (sequence) -> showToast(sequence),
                    Functions.emptyConsumer());

            this.language = language;
        }

        private static boolean hasItems(List list) throws Exception {
            return !CollectionUtils.isEmpty((Collection) list);
        }

        /**
         * Completes the subject, which ends the buffer pipeline subscribed in the constructor.
         */
        private void finish() {
            progressSubject.onComplete();
        }

        /**
         * Uses the last count of the group against the current number of remaining ids. For
         * example, counts [2, 3] with 10 remaining ids give "Sku Downloads 3/10". It locks on this
         * because remainingIds is replaced in synchronized methods.
         */
        private CharSequence buildProgressText(List list) throws Exception {
            synchronized (this) {
                Integer percent = (Integer) list.get(list.size() - 1);

                StringBuilder msg = new StringBuilder("Sku Downloads ");
                Joiner
                    .on("/")
                    .appendTo(msg, percent, remainingIds.size());

                return msg;
            }
        }

        /**
         * Nothing is shown while no activity is resumed; the count keeps going and the next group
         * may show.
         */
        private static void showToast(CharSequence text) throws Exception {
            boolean isForeground =
                lifecycleCallbacks
                    .isForeground();

            if (isForeground) {
                new ToastUtils.Builder()
                    .withDefaults()
                    .setText(text)
                    .show();
            }
        }

        @Override
        synchronized void onSkuMetadataAvailable(Collection<SkuMetadata> collection) {
            // A null metadata entry gets "" as its id.
            Collection<String> updatingIds =
                Collections2.transform(
                    collection,
                    new Function() {
                        @Override
                        public Object apply(Object input) {
                            return idOf(
                                (SkuMetadata) input);
                        }

                        final String idOf(SkuMetadata input) {
                            return input != null ?
                                input.getGuid() :
                                "";
                        }
                    });

            SkuCacheManager.SkuRepository repository =
                cacheManager
                    .getRepository(language);

            // The first batch sets the remaining ids to those not already in the repository. Later
            // batches append only ids in neither the repository nor the list. For example,
            // remaining [a, b] and a new batch [b, c], with nothing cached, give [a, b, c].
            if (CollectionUtils.isEmpty(remainingIds)) {
                remainingIds = ImmutableList
                    .copyOf(
                        Collections2.filter(updatingIds,
                            Predicates.not(
                                Predicates
                                    .in(repository.getGuids()))));
            }
            else {
                ImmutableList universe =
                    ImmutableList
                        .copyOf(
                            Collections2.filter(updatingIds,
                                Predicates.not(
                                    Predicates
                                        .or(
                                            Predicates.in(
                                                repository.getGuids()),
                                            Predicates.in(remainingIds)))));

                remainingIds = ImmutableList.copyOf(
                    Iterables.concat(remainingIds, universe));
            }
        }

        /**
         * Counts each remaining guid once. A guid downloaded twice, or one that was never listed,
         * leaves the count unchanged.
         */
        @Override
        synchronized void onSkuDownloaded(String guid) {
            if ((this.remainingIds.contains(guid))
                && (!this.reportedIds.contains(guid))) {
                this.reportedIds.add(guid);
                this.progressSubject.onNext(
                    ++this.reportedCount);
            }
        }
    }
}
