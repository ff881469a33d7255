/*
 * Decides whether SKU metadata can be served from the local store or must come from a network
 * result, one cache strategy per kind of request. Each DataHandler subclass does three things.
 * getCachePolicy reports whether the stored data is expired. getFromCache returns an
 * already-completed future, which is failed when any requested SKU is absent. updateCache writes
 * the network result to the database unless the query source says to skip that, then returns the
 * metadata. SkuBuilder and SkuSnapshot bundle metadata with a loaded flag and extra ids, and
 * GetSkuTreeByTypeDataHandler hands its work to a tree provider.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.cache.CachePolicy;
import com.google.common.base.Preconditions;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.CategoryResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.sku.NetworkTaskResult;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.sku.SkuTreeResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.DataHandlers;

public final class SkuCacheStrategies {

    /**
     * Serves a fixed set of SKU ids as a SkuSnapshot rather than a bare collection.
     */
    public static final class SkuIdsCacheStrategy extends CacheStrategies.DataHandler<SkuSnapshot, NetworkTaskResult> {
        private final Collection<String> skuIds;
        private final SkuDownloader2.SkuQuery skuFilter;

        public SkuIdsCacheStrategy(Collection<String> skuIds, SkuDownloader2.SkuQuery skuFilter) {
            // Both arguments are checked here, so a null fails at construction with a
            // NullPointerException instead of later in getFromCache or updateCache.
            this.skuIds = Preconditions.checkNotNull(skuIds);
            this.skuFilter = Preconditions.checkNotNull(skuFilter);
        }

        @Override
        public CachePolicy getCachePolicy() {
            // Expiry comes from the global refresh flag, not from the requested ids, so every
            // instance reports the same state at a given moment.
            return new CachePolicy.Builder()
                    .expired(SkuHelper.needsRefresh())
                    .build();
        }

        @Override
        public ListenableFuture<SkuSnapshot> getFromCache() {
            // Nulls are dropped so that each absent id lowers the count. For example, 3 requested
            // ids with one not stored gives 2 metadatas, 2 != 3, and the result is a
            // CacheMissingException.
            Collection<SkuMetadata> metadatas = Collections2.filter(SkuHelper.loadSkuMetadataList(skuIds, skuFilter.language), Predicates.notNull());
            // An empty id collection also yields a miss, because the empty metadata collection
            // fails the isEmpty check before the sizes are compared.
            return CollectionUtils.isEmpty(metadatas) || metadatas.size() != skuIds.size() ?
                    Futures.<SkuSnapshot>immediateFailedFuture(new DataHandlers.CacheMissingException()) :
                    Futures.immediateFuture(new SkuBuilder(metadatas).build());
        }

        @Override
        public SkuSnapshot updateCache(NetworkTaskResult result) {
            Collection<SkuMetadata> skuMetadataCollection = result.getSkuMetadata();
            // The snapshot is built from the network metadata, so the returned value does not
            // depend on whether the database write below happens.
            SkuBuilder ret = new SkuBuilder(skuMetadataCollection);

            // An empty retained-id set is passed, unlike SkuListCacheStrategy, which passes the
            // query's retainedSkuIds.
            if (!SkuManager2.shouldSkipDbUpdate(skuFilter.source))
                SkuHelper.updateAllSkuMetadata(result.getSkus(), Collections.<String>emptySet(), skuFilter);

            // markLoaded and withExtraIds are not called here, so the snapshot has loaded false
            // and an empty extraIds list.
            return ret.build();
        }
    }

    /**
     * All cache work is done by the helper built from the SKU tree provider; only the policy
     * lookup is overridden, so that it can be logged.
     */
    public static final class GetSkuTreeByTypeDataHandler extends DataHandlers.AbstractCacheHelperDataHandler<SkuTreeResponse, SkuTreeResponse> {

        public GetSkuTreeByTypeDataHandler(CategoryResponse categoryResponse, String categoryId, SkuDownloader2.SkuQuery skuFilter) {
            super(SkuHelper.SkuTreeProvider.createSkuTreeProvider(categoryResponse, categoryId, skuFilter));
        }

        @Override
        public CachePolicy getCachePolicy() {
            CachePolicy options = helper.getCache()
                    .getCachePolicy();
            Log.debug("GetSkuTreeByTypeDataHandler", "is sku tree expired "+options.expired);
            return options;
        }
    }

    public static final class SkuMetadataCacheStrategy extends CacheStrategies.DataHandler<Collection<SkuMetadata>, NetworkTaskResult> {

        private final Collection<SkuTreeResponse.SkuCacheEntry> skus;
        private final SkuDownloader2.SkuQuery skuFilter;

        public SkuMetadataCacheStrategy(Collection<SkuTreeResponse.SkuCacheEntry> skus, SkuDownloader2.SkuQuery skuFilter) {
            this.skus = Preconditions.checkNotNull(skus);
            this.skuFilter = Preconditions.checkNotNull(skuFilter);
        }

        @Override
        public CachePolicy getCachePolicy() {
            // Unlike the other strategies, expiry depends on the specific entries and the query
            // language.
            return new CachePolicy.Builder()
                    .expired(SkuHelper.isRefreshRequired(skus, skuFilter.language))
                    .build();
        }

        private static String toSkuId(SkuTreeResponse.SkuCacheEntry skuCacheEntry) {
            // A null entry throws NullPointerException while the id view is being read in
            // getFromCache.
            return Preconditions.checkNotNull(skuCacheEntry).getSkuGuid();
        }

        @Override
        public ListenableFuture<Collection<SkuMetadata>> getFromCache() {
            // Collections2.transform returns a lazy view, so toSkuId runs each time the id
            // collection is iterated, inside loadSkuMetadataList.
            Collection<String> skuIds = Collections2.transform(skus, new Function<SkuTreeResponse.SkuCacheEntry, String>() {
                @Override
                public String apply(SkuTreeResponse.SkuCacheEntry skuCacheEntry) {
                    return toSkuId(skuCacheEntry);
                }
            });
            Collection<SkuMetadata> metadatas = Collections2.filter(SkuHelper.loadSkuMetadataList(skuIds, skuFilter.language), Predicates.notNull());

            // The count is compared with the number of tree entries. With 4 entries of which 4 are
            // stored, the metadata is returned as is; with 3 stored, the result is a
            // CacheMissingException.
            return CollectionUtils.isEmpty(metadatas) || metadatas.size() != skus.size() ?
                    Futures.<Collection<SkuMetadata>>immediateFailedFuture(new DataHandlers.CacheMissingException()) :
                    Futures.<Collection<SkuMetadata>>immediateFuture(metadatas);
        }

        @Override
        public Collection<SkuMetadata> updateCache(NetworkTaskResult result) {
            if (!SkuManager2.shouldSkipDbUpdate(skuFilter.source))
                SkuHelper.updateAllSkuMetadata(result.getSkus(), Collections.<String>emptySet(), skuFilter);

            // The network metadata is returned directly, not re-read from the database, so it
            // holds even when the write was skipped.
            return result.getSkuMetadata();
        }
    }

    /**
     * Served entries are keyed on skuQuery.guids, and updateCache keeps the query's retained ids
     * during the database update.
     */
    public static final class SkuListCacheStrategy extends CacheStrategies.DataHandler<Collection<SkuMetadata>, NetworkTaskResult> {

        private final SkuDownloader2.SkuQuery skuQuery;

        public SkuListCacheStrategy(SkuDownloader2.SkuQuery skuQuery) {
            this.skuQuery = Preconditions.checkNotNull(skuQuery);
        }

        @Override
        public CachePolicy getCachePolicy() {
            return new CachePolicy.Builder()
                    .expired(SkuHelper.needsRefresh())
                    .build();
        }

        @Override
        public ListenableFuture<Collection<SkuMetadata>> getFromCache() {
            // if refresh is required, then it is surely a cache miss.
            if (SkuHelper.needsRefresh()) {
                // This strategy signals a miss with a plain RuntimeException, not
                // DataHandlers.CacheMissingException.
                return Futures.immediateFailedFuture(new RuntimeException("cache miss"));
            }

            List<SkuMetadata> resultList = new ArrayList<>();
            // The loop stops at the first id not found. For guids [a, b, c] with b missing, the
            // list holds [a], 1 != 3, and a miss is reported. An empty guids list gives size 0 ==
            // 0 and succeeds with an empty list.
            for (String skuId : skuQuery.guids) {
                SkuMetadata skuMetadata = SkuHelper.getSkuMetadata(skuId, skuQuery.language);
                if (skuMetadata == null) break;

                resultList.add(skuMetadata);
            }
            return resultList.size() != skuQuery.guids.size() ?
                    Futures.<Collection<SkuMetadata>>immediateFailedFuture(new RuntimeException("cache miss")) :
                    Futures.<Collection<SkuMetadata>>immediateFuture(resultList);
        }

        @Override
        public Collection<SkuMetadata> updateCache(NetworkTaskResult result) {
            if (!SkuManager2.shouldSkipDbUpdate(skuQuery.source)) {
                // retainedSkuIds goes to updateAllSkuMetadata, where the other strategies pass an
                // empty set.
                SkuHelper.updateAllSkuMetadata(result.getSkus(), skuQuery.retainedSkuIds, skuQuery);
            }

            return result.getSkuMetadata();
        }
    }

    /**
     * A mutable builder. loaded defaults to false and extraIds to an empty list until markLoaded
     * or withExtraIds is called.
     */
    static final class SkuBuilder {

        private boolean loaded;
        private Collection<String> extraIds = Collections.emptyList();
        private final Collection<SkuMetadata> metadatas;

        SkuBuilder(Collection<SkuMetadata> metadatas) {
            this.metadatas = Preconditions.checkNotNull(metadatas);
        }

        SkuBuilder markLoaded() {
            loaded = true;
            return this;
        }

        SkuBuilder withExtraIds(Collection<String> extraIds) {
            // ImmutableList.copyOf copies the input, so later changes to the caller's collection
            // do not reach the snapshot. It throws NullPointerException on a null collection or a
            // null element.
            this.extraIds = ImmutableList.copyOf(extraIds);
            return this;
        }

        /**
         * The snapshot takes the builder's values at the moment build is called; later builder
         * calls do not change it.
         */
        SkuSnapshot build() { return new SkuSnapshot(this); }
    }

    /**
     * Holds final fields read directly within the package. metadatas is the builder's reference,
     * not a copy.
     */
    public static final class SkuSnapshot {

        final Collection<SkuMetadata> metadatas;
        final boolean loaded;
        final Collection<String> extraIds;

        private SkuSnapshot(SkuBuilder builder) {
            this.metadatas = builder.metadatas;
            this.loaded = builder.loaded;
            this.extraIds = builder.extraIds;
        }
    }
}
