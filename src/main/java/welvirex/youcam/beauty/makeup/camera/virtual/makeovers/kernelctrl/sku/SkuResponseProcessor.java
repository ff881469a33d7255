/*
 * Fetches SKU data from the server in two stages and folds it into a cache snapshot.
 * fetchSkuTreeList asks for the SKU tree of each feature type in turn, turning a failed type into
 * an empty list. fetchSkuSnapshot splits the combined entries into blocks, queries metadata one
 * block after another, and builds a SkuSnapshot that also names cached ids this fetch did not
 * touch. The CancellationToken is checked after each server reply and between stages, and a
 * CancellationException passes through the error handlers that otherwise swallow failures.
 * updateSkuCaches saves status caches from a CategoryResponse.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.ExceptionUtils;
import com.pf.common.utility.PartitionIterator;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CancellationException;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.CategoryResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.sku.SkuTreeResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.NetworkCacheRequests;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;

final class SkuResponseProcessor {
    /**
     * Used by fetchSkuIds, which offers no way to cancel.
     */
    private static final CancellationToken NEVER_CANCELLED = new CancellationToken() {
        @Override
        public boolean isCancelled() {
            return false;
        }
    };

    static Single<SkuCacheStrategies.SkuSnapshot> fetchSkuSnapshot(SkuDownloader2.SkuQuery query, CancellationToken cancellationToken) {
        // map makes one collection of blocks, concatMap queries them in order, flatMapIterable
        // flattens each block's metadata and toList gathers all of it for buildSnapshot.
        return fetchSkuTreeList(query, cancellationToken).toObservable().map(skuTreeList -> splitIntoBlocks(cancellationToken, skuTreeList))
                .concatMap((io.reactivex.functions.Function)((io.reactivex.functions.Function<Collection, io.reactivex.ObservableSource>) metadataColl -> queryBlocks(query, cancellationToken, metadataColl))).flatMapIterable(io.reactivex.internal.functions.Functions.identity()).toList()
                .map(metadataList -> buildSnapshot(cancellationToken, query, (List) metadataList));
    }

    private static Collection splitIntoBlocks(CancellationToken cancellationToken, List skuTreeList) throws Exception {
        ConsultationModeUnit.logConsultationEvent("SkuManager", "get all sku tree from server, prepare block iterator for query metadata");
        throwIfCancelled(cancellationToken);
        // Splits the entry count into ranges with 30 as the block size; each block is sent as one
        // metadata query.
        Iterator<PartitionIterator.Range> blockIt = new PartitionIterator(skuTreeList.size(), 30);
        Collection<List<SkuTreeResponse.SkuCacheEntry>> chunks = new ArrayList();
        while (blockIt.hasNext()) {
            PartitionIterator.Range block = blockIt.next();
            // subList is a view backed by skuTreeList, not a copy.
            chunks.add(skuTreeList.subList(block.start, block.end));
        }
        ConsultationModeUnit.logConsultationEvent("SkuManager", "get all sku tree from server, finish prepare block iterator for query metadata");
        return chunks;
    }

    private static io.reactivex.ObservableSource queryBlocks(SkuDownloader2.SkuQuery query, CancellationToken cancellationToken, Collection blocks) throws Exception {
        // concatMap queries blocks one after another, so results keep block order.
        return io.reactivex.Observable.fromIterable(blocks)
                .concatMap((io.reactivex.functions.Function<List, io.reactivex.ObservableSource>) metadataList -> queryBlock(query, cancellationToken, metadataList));
    }

    private static io.reactivex.ObservableSource queryBlock(SkuDownloader2.SkuQuery query, CancellationToken cancellationToken, List metadataList) throws Exception {
        return querySkuMetadata(metadataList, query, cancellationToken).toObservable();
    }

    private static SkuCacheStrategies.SkuSnapshot buildSnapshot(CancellationToken cancellationToken, SkuDownloader2.SkuQuery query, List metadataList) throws Exception {
        ConsultationModeUnit.logConsultationEvent("SkuManager", "get sku metadata from server finish, begin update cache");
        throwIfCancelled(cancellationToken);
        SkuCacheStrategies.SkuBuilder builder = new SkuCacheStrategies.SkuBuilder(metadataList);
        ConsultationModeUnit.logConsultationEvent("SkuManager", "check sku language and consultation status");
        // && binds tighter than ||, so the cache is marked either when the language check finds
        // the list cached or when in quick launch consultation.
        if (query.languageCheckEnabled && SkuHelper.isSkuListCached(Collections.singleton(query.language)) || SkuHelper.isQuickLaunchConsultation()) {
            ConsultationModeUnit.logConsultationEvent("SkuManager", "sku language changed or consultation expired, evict all sku cache");
            builder.markLoaded();
        }
        ConsultationModeUnit.logConsultationEvent("SkuManager", "start finding updated skus");
        // Extra ids are cached ids for the language that are neither in this fetch nor deleted;
        // cached {a,b,c}, fetched {a}, deleted {c} gives {b}.
        Collection<String> cachedIds = SkuHelper.getSkuIds(query.language);
        Collection<String> deletedIds = (Collection) PanelDataCenter.getDeletedSkuIds().get();
        Collection<String> updatedIds = Collections2.transform(metadataList, SkuMetadata::getGuid);
        // filter and transform are lazy views, so the contains tests run when the builder reads
        // them.
        builder.withExtraIds(Collections2.filter(cachedIds, id -> isNotCached(updatedIds, deletedIds, id)));
        ConsultationModeUnit.logConsultationEvent("SkuManager", "finish finding updated skus");
        return builder.build();
    }

    private static boolean isNotCached(Collection updatedIds, Collection deletedIds, String id) {
        return !updatedIds.contains(id) && !deletedIds.contains(id);
    }

    static Single<Collection<String>> fetchSkuIds(SkuDownloader2.SkuQuery query) {
        return fetchSkuTreeList(query, NEVER_CANCELLED)
                .map(skuTreeList -> toSkuIds(skuTreeList));
    }

    /**
     * A lazy view that maps each tree entry to its SKU guid.
     */
    private static Collection toSkuIds(List skuTreeList) throws Exception {
        return Collections2.transform(skuTreeList, new Function() {
            @Override
            public Object apply(Object input) {
                return toSkuId((SkuTreeResponse.SkuCacheEntry) input);
            }

            public String toSkuId(SkuTreeResponse.SkuCacheEntry skuTree) {
                return skuTree.getSkuGuid();
            }
        });
    }

    private static Single<List<SkuTreeResponse.SkuCacheEntry>> fetchSkuTreeList(SkuDownloader2.SkuQuery query, CancellationToken cancellationToken) {
        // Feature types are queried one at a time in order and their entries joined into one list.
        return io.reactivex.Observable.fromIterable(SkuManager2.getFeatureTypeNames())
                .concatMap((io.reactivex.functions.Function)((io.reactivex.functions.Function<String, io.reactivex.ObservableSource>) type -> querySkuTree(query, cancellationToken, type))).flatMapIterable(io.reactivex.internal.functions.Functions.identity()).toList();
    }

    private static io.reactivex.ObservableSource querySkuTree(SkuDownloader2.SkuQuery query, CancellationToken cancellationToken, String type) {
        // A failure for one type yields an empty list, so the other types still load; only
        // cancellation fails the whole fetch.
        return querySkuTreeByType(type, query).toObservable().map(response -> processSkuTree(cancellationToken, response))
                .onErrorReturn(e -> emptyTreeOnError(e));
    }

    private static List processSkuTree(CancellationToken cancellationToken, SkuTreeResponse response) throws Exception {
        ConsultationModeUnit.logConsultationEvent("SkuManager", " get sku tree returned with response");
        throwIfCancelled(cancellationToken);
        // Returns the response's list itself, not a copy.
        return response.getSkus();
    }

    private static List emptyTreeOnError(Throwable e) throws Exception {
        // Lets cancellation escape onErrorReturn so the whole stream ends with it.
        rethrowIfCancellation(e);
        ConsultationModeUnit.logConsultationError("SkuManager", " get sku tree failed, return empty collection", e);
        return Collections.emptyList();
    }

    private static Single<SkuTreeResponse> querySkuTreeByType(String type, SkuDownloader2.SkuQuery query) {
        ConsultationModeUnit.logConsultationEvent("SkuManager", "querySkuTreeByType type=" + type + ", brandId=" + query.brandId + ", secretIds=" + query.secretIds + ", priority=" + query.priority);
        // REFRESH_WHEN_EXPIRED lets the cache layer answer until its entry expires.
        return new NetworkCacheRequests.SkuTreeRequest(type, query).setPriority(query.priority).setCacheStrategy(CacheStrategies.Strategy.REFRESH_WHEN_EXPIRED).request();
    }

    private static Single<Collection<SkuMetadata>> querySkuMetadata(Collection<SkuTreeResponse.SkuCacheEntry> skuEntries, SkuDownloader2.SkuQuery query, CancellationToken cancellationToken) {
        // Copies the query with its guids replaced by this block's entry guids.
        SkuDownloader2.SkuQuery querySkuQuery = (new SkuDownloader2.SkuQuery.Builder(query)).guids(Collections2.transform(skuEntries, new Function() {
            @Override
            public Object apply(Object input) {
                return toSkuId((SkuTreeResponse.SkuCacheEntry) input);
            }

            public String toSkuId(SkuTreeResponse.SkuCacheEntry skuTree) {
                return skuTree.getSkuGuid();
            }
        })).build();
        ConsultationModeUnit.logConsultationEvent("SkuManager", "begin query sku " + skuEntries + " metadata from server with priority " + querySkuQuery.priority);
        return (new NetworkCacheRequests.SkuMetadataRequest(querySkuQuery, skuEntries)).setPriority(querySkuQuery.priority).setCacheStrategy(CacheStrategies.Strategy.REFRESH_WHEN_EXPIRED)
                .request().map(metadataList -> processMetadata(cancellationToken, (Collection) metadataList))
                .onErrorReturn(e -> emptyMetadataOnError(e));
    }

    private static Collection<SkuMetadata> processMetadata(CancellationToken cancellationToken, Collection metadataList) throws Exception {
        ConsultationModeUnit.logConsultationEvent("SkuManager", "get skumetadata from server success");
        throwIfCancelled(cancellationToken);
        return metadataList;
    }

    private static Collection<SkuMetadata> emptyMetadataOnError(Throwable e) throws Exception {
        rethrowIfCancellation(e);
        ConsultationModeUnit.logConsultationEvent("SkuManager", "get sku metadata failed, return empty collection");
        return Collections.emptyList();
    }

    /**
     * Thrown inside RxJava operators, the unchecked CancellationException becomes an onError
     * signal.
     */
    private static void throwIfCancelled(CancellationToken cancellationToken) {
        if (cancellationToken.isCancelled()) {
            ConsultationModeUnit.logConsultationEvent("SkuManager", "Cancel reuqest generic sku");
            throw new CancellationException();
        }
    }

    private static void rethrowIfCancellation(Throwable e) {
        if (e instanceof CancellationException) {
            // Keeps the cancellation as the stream's error instead of an empty result.
            throw ExceptionUtils.propagate(e);
        }
    }

    /**
     * Called from GenericSkuDownload for each query result; saves the status array first, then
     * brand status.
     */
    static void updateSkuCaches(CategoryResponse response) {
        ConsultationModeUnit.logConsultationEvent("SkuManager", "update sku status cache");
        SkuHelper.saveSkuStatusArray(response);
        ConsultationModeUnit.logConsultationEvent("SkuManager", "update brand sku status cache");
        SkuHelper.saveBrandSkuStatus(response);
        ConsultationModeUnit.logConsultationEvent("SkuManager", "finish query generic sku metadata flow, return result");
    }
}
