/*
 * Fetches the server's SKU metadata for the consultation look tags, counts it, downloads it one
 * tag at a time and checks whether the local database needs a refresh. fetchSkuStatus is the
 * shared entry point. It builds one network chain: the category list, then the SKU status for that
 * category's SKU ids, then metadata for every look tag. The chain is kept in skuStatusCache, so
 * countSkuDownloads, checkNeedsRefresh and every round of downloadSkus reuse one result per helper
 * instance. refreshSkuManager stands apart and rebuilds the SKU manager's local SKUs from the look
 * tags and the current language.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation;

import com.pf.common.utility.ExceptionUtils;
import android.app.Activity;

import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.StringUtils;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Action;
import io.reactivex.functions.BooleanSupplier;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.CategoryResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.sku.NetworkTaskResult;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuDao;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuResult;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.CountryPrefs;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.SkuDownloader;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.NetworkCacheRequests;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;

public final class ConsultationSkuHelper {

    private static final String TAG = "Test_Log";

    /**
     * Holds the first status Single built for this instance. Because that Single ends in cache(),
     * its result, success or error, is replayed to each later subscriber instead of repeating the
     * requests.
     */
    private final AtomicReference<Single<SkuResult<Map<String, Collection<SkuMetadata>>>>> skuStatusCache = new AtomicReference<>();

    /**
     * Emits true when local SKU data is absent or incomplete; isRefreshRequired holds the test.
     */
    SingleSource<Boolean> checkNeedsRefresh() {
        return isRefreshRequired();
    }

    /**
     * Counts every SKU metadata entry across all look tags: 3 entries under one tag and 2 under
     * another give 5. A server reporting no template gives 0, and any other failure ends the
     * Single with that error.
     */
    Single<Integer> countSkuDownloads() {
        ConsultationModeUnit.logConsultationEvent(TAG, "start create consultation sku get download count single");
        return fetchSkuStatus()
                .map(new Function<SkuResult<Map<String, Collection<SkuMetadata>>>, Collection<SkuMetadata>>() {
                    @Override
                    public Collection<SkuMetadata> apply(SkuResult<Map<String, Collection<SkuMetadata>>> s) throws Exception {
                        return flattenSkuMetadata(s);
                    }
                })
                .map(new Function<Collection<SkuMetadata>, Integer>() {
                    @Override
                    public Integer apply(Collection<SkuMetadata> allSkus) throws Exception {
                        return allSkus.size();
                    }
                });
    }

    /**
     * Merges the per-tag collections of a successful result into one list without removing
     * duplicates, so an SKU listed under two tags counts twice. A TemplateNotFoundException
     * failure is treated as an empty server, and any other error is rethrown so the Single fails.
     */
    private static Collection<SkuMetadata> flattenSkuMetadata(SkuResult<Map<String, Collection<SkuMetadata>>> s) throws Exception {
        ConsultationModeUnit.logConsultationEvent(TAG, "finish get sku metadata");
        if (s.isSuccess()) {
            ConsultationModeUnit.logConsultationEvent(TAG, "finish get sku metadata, success");
            final Collection<SkuMetadata> allSkus = new ArrayList<>();
            for (Collection<SkuMetadata> skus : s.getValue().values()) {
                allSkus.addAll(skus);
            }
            return allSkus;
        }

        if (s.getError() instanceof YMKNetworkAPI.TemplateNotFoundException) {
            ConsultationModeUnit.logConsultationEvent(TAG, "No sku in server, return empty list");
            return Collections.emptyList();
        }
        ConsultationModeUnit.logConsultationEvent(TAG, "finish get sku metadata, failed");
        throw ExceptionUtils.propagate(s.getError());
    }

    /**
     * Downloads the SKUs of each look tag in turn on the io scheduler. An empty tag list completes
     * at once, before the error and finish logging are attached.
     */
    Completable downloadSkus(Activity context, final ConsultationModeUnit.ConsultationListener listener) {
        final Collection<String> tags = ConsultationModeUnit.getLookTags();
        // The concurrent queue is a copy of the tags and is the progress state that all rounds
        // share; each round removes one tag.
        final Queue<String> queue = new ConcurrentLinkedQueue<>(tags);
        ConsultationModeUnit.logConsultationEvent(TAG, "start download sku");

        if (CollectionUtils.isEmpty(tags)) {
            return Completable.complete();
        }

        // One language per round, repeated until the queue is drained
        return Single.fromCallable(new Callable<Queue>() {
            @Override
            public Queue call() throws Exception {
                return wrapQueue(queue);
            }
        })
                .flatMap(new Function<Queue, SingleSource<Queue>>() {
                    @Override
                    public SingleSource<Queue> apply(Queue batch) throws Exception {
                        return downloadQueue(context, listener, batch);
                    }
                })
                .repeatUntil((BooleanSupplier) queue::isEmpty)
                .lastElement()
                .ignoreElement()
                .subscribeOn(Schedulers.io())
                .doOnError(skuFailConsumer())
                .doFinally(skuCompleteAction());
    }

    /**
     * Identity step that hands back the shared queue, so each repeated round sees what earlier
     * rounds left in it.
     */
    private static Queue wrapQueue(Queue queue) throws Exception {
        return queue;
    }

    /**
     * Runs one round and then emits the same queue, so repeatUntil can test whether it is drained.
     */
    private SingleSource<Queue> downloadQueue(Activity context, ConsultationModeUnit.ConsultationListener listener, Queue batch) throws Exception {
        return downloadNextLanguage(context, listener, batch).toSingleDefault(batch);
    }

    private static Action skuCompleteAction() {
        return new Action() {
            @Override
            public void run() throws Exception {
                logDownloadFinish();
            }
        };
    }

    private static Consumer<Throwable> skuFailConsumer() {
        return new Consumer<Throwable>() {
            @Override
            public void accept(Throwable th) throws Exception {
                logDownloadError(th);
            }
        };
    }

    private static void logDownloadError(Throwable e) throws Exception {
        ConsultationModeUnit.logConsultationError(TAG, "download sku failed", e);
    }

    private static void logDownloadFinish() throws Exception {
        ConsultationModeUnit.logConsultationEvent(TAG, "download sku end");
    }

    /**
     * Takes the next tag from the queue; a tag that StringUtils treats as empty ends the round
     * with nothing downloaded. Otherwise it waits for the cached status result and downloads that
     * tag's SKUs.
     */
    private Completable downloadNextLanguage(
            final Activity context, final ConsultationModeUnit.ConsultationListener listener, final Queue<String> batch) {
        final String tag = batch.poll();
        if (StringUtils.isEmpty(tag)) {
            return Completable.complete();
        }

        return fetchSkuStatus()
                .flatMapCompletable(new Function<SkuResult<Map<String, Collection<SkuMetadata>>>, CompletableSource>() {
                    @Override
                    public CompletableSource apply(SkuResult<Map<String, Collection<SkuMetadata>>> e) throws Exception {
                        return downloadLanguage(tag, context, listener, e);
                    }
                });
    }

    /**
     * A TemplateNotFoundException failure means the server has nothing, so the round completes;
     * any other failure is rethrown and fails downloadSkus. A tag with no entry, or an empty list,
     * in the map also completes without downloading.
     */
    private static CompletableSource downloadLanguage(String tag, Activity context, ConsultationModeUnit.ConsultationListener listener, SkuResult<Map<String, Collection<SkuMetadata>>> e) throws Exception {
        if (!e.isSuccess()) {
            if (e.getError() instanceof YMKNetworkAPI.TemplateNotFoundException) {
                return Completable.complete();
            }
            throw ExceptionUtils.propagate(e.getError());
        }
        final Collection<SkuMetadata> all = e.getValue().get(tag);

        if (CollectionUtils.isEmpty(all)) {
            return Completable.complete();
        } else {
            final SkuDownloader.LanguageSkuDownloader downloader =
                    new SkuDownloader.LanguageSkuDownloader(context, tag, all);

            ConsultationModeUnit.logConsultationEvent(TAG, "start download sku in language " + tag);
            // fromFuture waits on the downloader's future while subscribed, which is why
            // downloadSkus subscribes on the io scheduler.
            return Completable.fromFuture(downloader.downloadInMode(false, listener));
        }
    }

    /**
     * Rebuilds the SKU manager's local SKUs for the look tags in the current language; it does not
     * use the cached server status.
     */
    static Completable refreshSkuManager() {
        return SkuManager2.getInstance()
                .initLocalSkus(ConsultationModeUnit.getLookTags(), CountryPrefs.getCurrentLanguage());
    }

    /**
     * buildSkuStatus runs and logs on every call, but compareAndSet stores only the first chain,
     * so its requests run at most once per instance. Later calls get that stored Single, and
     * nothing here resets it.
     */
    private Single<SkuResult<Map<String, Collection<SkuMetadata>>>> fetchSkuStatus() {
        skuStatusCache.compareAndSet(null, buildSkuStatus());
        return skuStatusCache.get();
    }

    /**
     * Nothing runs until the first subscription; cache() then shares that single run with all
     * subscribers.
     */
    private static Single<SkuResult<Map<String, Collection<SkuMetadata>>>> buildSkuStatus() {
        ConsultationModeUnit.logConsultationEvent(TAG, "get status for checking sku status");
        return new NetworkCacheRequests.CategoryListRequest().request()
                .flatMap(new Function<CategoryResponse, SingleSource<SkuResult<Map<String, Collection<SkuMetadata>>>>>() {
                    @Override
                    public SingleSource<SkuResult<Map<String, Collection<SkuMetadata>>>> apply(CategoryResponse ae) throws Exception {
                        return handleCategoryResponse(ae);
                    }
                })
                .cache();
    }

    /**
     * Requests the status of the SKU ids listed in the category response, and moves on to the
     * metadata download only after that request emits.
     */
    private static SingleSource<SkuResult<Map<String, Collection<SkuMetadata>>>> handleCategoryResponse(final CategoryResponse ae) throws Exception {
        ConsultationModeUnit.logConsultationEvent(TAG, "finish get status from server, call  initConsultationSku to check sku update data");
        return new NetworkCacheRequests.SkuStatusRequest(ae.getSkuIds()).request()
                .flatMap(new Function<NetworkTaskResult, SingleSource<SkuResult<Map<String, Collection<SkuMetadata>>>>>() {
                    @Override
                    public SingleSource<SkuResult<Map<String, Collection<SkuMetadata>>>> apply(NetworkTaskResult s) throws Exception {
                        return updateSkusFromStatus(ae, s);
                    }
                });
    }

    /**
     * Downloads metadata for all look tags from the category response. The status result s is not
     * read here; it only orders this step after the status request.
     */
    private static SingleSource<SkuResult<Map<String, Collection<SkuMetadata>>>> updateSkusFromStatus(final CategoryResponse ae, NetworkTaskResult s) throws Exception {
        return SkuManager2.getInstance().downloadSkuMetadataMap(ae, ConsultationModeUnit.getLookTags());
    }

    /**
     * Waits for the cached status result but does not read it. Emits true when the database has no
     * SKU status rows or any look tag lacks metadata; tags [en, fr] with metadata only for en give
     * true.
     */
    private SingleSource<Boolean> isRefreshRequired() {
        return fetchSkuStatus().map(new Function<SkuResult<Map<String, Collection<SkuMetadata>>>, Boolean>() {
            @Override
            public Boolean apply(SkuResult<Map<String, Collection<SkuMetadata>>> h) throws Exception {
                return checkRefresh(h);
            }

            public Boolean checkRefresh(SkuResult<Map<String, Collection<SkuMetadata>>> h) throws Exception {
                return !SkuDao.SkuStatusQueries.hasSkuStatus(YmkDatabaseHelper.getReadableDatabase2()) || hasMissingSkus();
            }

            // Stops at the first look tag whose stored SKU guids give an empty metadata list, and
            // returns false only when every tag has some metadata.
            boolean hasMissingSkus() {
                for (String s : ConsultationModeUnit.getLookTags()) {
                    if (CollectionUtils.isEmpty(SkuHelper.getSkuMetadataList(SkuDao.SkuMetadataQueries.getSkuGuids(YmkDatabaseHelper.getReadableDatabase2(), s), s))) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

}
