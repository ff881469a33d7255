/*
 * Fetches promotional makeup collections into preferences and rebuilds an in-memory state from
 * them: the payloads, the guids of the selected collections, and sub-item metadata keyed by guid.
 * refreshPromotion calls the network only when MAKEUP_JSON has expired. It then always runs
 * loadAll, which parses COLLECTION_JSON and MAKEUP_JSON from preferences, loads metadata for every
 * sub-item and swaps all three stores in at once under lock. The readers snapshot, selectedItems
 * and getMetadata take the same lock. Fetch and load errors end in completion: a failed fetch
 * saves nothing, and a failed load empties the state.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap;

import android.text.TextUtils;

import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.pf.common.gson.GsonHelper;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;

import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.makeup.MakeupItemMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.MakeupCollectionResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.TopNMakeupCollectionResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.setting.StoreProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.AppPreferences;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.DataHandlers;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.NetworkCacheRequests;

public final class IAPSubscriptionHelper {

    /**
     * Holds the JSON built during one fetch, so the success handler can check that both strings
     * exist before saving either.
     */
    private static final class PromotionState {
        private String collectionJson;
        private String makeupJson;
    }

    /**
     * These three stores are one unit. They are only emptied and refilled together inside
     * commitState or clearStateOnError, both under lock.
     */
    private static final Collection<IAPWebStoreHelper.Payload> payloads = new CopyOnWriteArrayList<>();
    private static final Collection<String> collectionGuids = new CopyOnWriteArrayList<>();
    private static final Map<String, MakeupItemMetadata> metadataMap = new ConcurrentHashMap<>();
    private static final Object lock = new Object();

    /**
     * Not synchronized itself. Its callers hold lock so readers never see the stores half-cleared.
     */
    private static void clearState() {
        payloads.clear();
        collectionGuids.clear();
        metadataMap.clear();
    }

    /**
     * Appends rather than replaces, so it must follow clearState; otherwise entries from the
     * previous load would be duplicated.
     */
    private static void restoreState(
        final List<IAPWebStoreHelper.Payload> payloads,
        final List<String> collectionGuids,
        final Map<String, MakeupItemMetadata> metadataMap) {
        IAPSubscriptionHelper.payloads.addAll(payloads);
        IAPSubscriptionHelper.collectionGuids.addAll(collectionGuids);
        IAPSubscriptionHelper.metadataMap.putAll(metadataMap);
    }

    /**
     * The returned snapshot copies the filtered payloads and the metadata map under lock, so it
     * does not follow later commits.
     */
    static IAPListingHelper.ListingSnapshot snapshot() {
        synchronized (lock) {
            // Collections2.filter returns a live view, so it is copied into an ArrayList while the
            // lock is held.
            Collection<IAPWebStoreHelper.Payload> c = new ArrayList<>(Collections2.filter(payloads, IAPSubscriptionHelper::isInSelectedCollection));
            return new IAPListingHelper.ListingSnapshot(c, new HashMap<>(metadataMap));
        }
    }

    /**
     * Null payloads are excluded. A payload counts only if its collectionGUID appears among the
     * loaded collection guids.
     */
    private static boolean isInSelectedCollection(IAPWebStoreHelper.Payload p) {
        return p != null && collectionGuids.contains(p.collectionGUID);
    }

    public static Collection<IAPListingHelper.ListingItem> selectedItems() {
        synchronized (lock) {
            // filter and transform return lazy views over the shared payloads. The lock covers
            // only building them, so iterating the result later reads whatever payloads are
            // current then.
            final Collection<IAPWebStoreHelper.Payload> s = Collections2.filter(payloads, IAPSubscriptionHelper::isSelected);
            Collection<IAPListingHelper.ListingItem> items = Collections2.transform(s, IAPSubscriptionHelper::toListingItem);
            return items;
        }
    }

    private static boolean isSelected(IAPWebStoreHelper.Payload p) {
        return p != null && collectionGuids.contains(p.collectionGUID);
    }

    private static IAPListingHelper.ListingItem toListingItem(final IAPWebStoreHelper.Payload payload) {
        return new IAPListingHelper.ListingItem(payload, true);
    }

    /**
     * Never returns null: an unknown or not-yet-loaded guid yields MakeupItemMetadata.EMPTY.
     */
    public static MakeupItemMetadata getMetadata(final String subItemGuid) {
        synchronized (lock) {
            MakeupItemMetadata m = metadataMap.get(subItemGuid);
            if (m == null) {
                m = MakeupItemMetadata.EMPTY;
            }
            return m;
        }
    }

    public static io.reactivex.Completable refreshPromotion() {
        // For the China store, neither the fetch nor the reload runs, so the in-memory state is
        // left untouched.
        if (StoreProvider.CURRENT.isChina()) {
            return io.reactivex.Completable.complete();
        }
        // loadAll starts only after the fetch completes. Because fetch errors become completion,
        // it reads whatever JSON is currently stored.
        return fetchMakeupCollections().andThen(loadAll());
    }

    private static io.reactivex.Completable fetchMakeupCollections() {
        if (!AppPreferences.MAKEUP_JSON.isExpired()) {
            return io.reactivex.Completable.complete();
        }

        final PromotionState s = new PromotionState();

        // With 50 collection guids, Lists.partition gives [30, 20]. concatMap sends two
        // ShopItemsRequests in that order, and toList emits a list of the two responses.
        return new NetworkCacheRequests.TopNMakeupCollectionRequest().setCacheStrategy(CacheStrategies.Strategy.REFRESH_WHEN_EXPIRED).request().flattenAsObservable(r -> {
            // example: guids = [sku1, sku2, ... , sku50]
            // [[sku1, sku2, ... , sku30], [sku31, sku32, ... ,sku50]]
            s.collectionJson = GsonHelper.GSON.toJson(r);
            final List<String> collectionGuids = new ArrayList<>();
            for (TopNMakeupCollectionResponse.ResourceItem i : r.getItems()) {
                collectionGuids.add(i.guid);
            }
            // An empty item list yields no partitions, so toList emits an empty list, makeupJson
            // stays null and nothing is saved.
            return Lists.partition(collectionGuids, 30);
        }).concatMap(l -> new NetworkCacheRequests.ShopItemsRequest(l).request().toObservable()).toList().doOnSuccess(r -> {
            Log.debug("IAPPromotionHelper", "makeup collection success " + r);

            if (!CollectionUtils.isEmpty((List) r)) {
                s.makeupJson = GsonHelper.GSON.toJson(r);
            }

            // Both strings are required, so COLLECTION_JSON is never overwritten without a
            // matching MAKEUP_JSON. Each value is set and then saved.
            if (!TextUtils.isEmpty(s.collectionJson) && !TextUtils.isEmpty(s.makeupJson)) {
                AppPreferences.COLLECTION_JSON.set(s.collectionJson);
                AppPreferences.COLLECTION_JSON.save();
                AppPreferences.MAKEUP_JSON.set(s.makeupJson);
                AppPreferences.MAKEUP_JSON.save();
            }
        }).doOnError(t -> Log.debug("IAPPromotionHelper", "makeup collection failed ", t)).ignoreElement().onErrorComplete();
    }

    /**
     * The local lists collect each step's result so commitState receives all three together. If
     * any step fails, nothing is committed and the shared state is cleared instead.
     */
    private static io.reactivex.Completable loadAll() {
        final List<IAPWebStoreHelper.Payload> payloads = new CopyOnWriteArrayList<>();
        final List<String> collectionGuids = new CopyOnWriteArrayList<>();
        return loadCollectionGuids().doOnSuccess(collectionGuids::addAll).flatMap(IAPSubscriptionHelper::collectionPayloadsSingle).doOnSuccess(payloads::addAll).flatMap(IAPSubscriptionHelper::loadMetadata).doOnSuccess(m -> commitState(payloads, collectionGuids, m)).doOnError(IAPSubscriptionHelper::clearStateOnError).ignoreElement().onErrorComplete();
    }

    /**
     * The list argument is not used; the payloads always come from the stored MAKEUP_JSON.
     */
    private static SingleSource<List<IAPWebStoreHelper.Payload>> collectionPayloadsSingle(List<String> list) {
        return loadPayloads();
    }

    private static void commitState(final List<IAPWebStoreHelper.Payload> payloads, final List<String> collectionGuids, final Map<String, MakeupItemMetadata> metadataMap) {
        synchronized (lock) {
            clearState();
            restoreState(payloads, collectionGuids, metadataMap);
        }
    }

    private static void clearStateOnError(Throwable e) {
        synchronized (lock) {
            clearState();
        }
    }

    private static Single<List<String>> loadCollectionGuids() {
        // In RxJava 2, a null from the callable becomes an error. Either a missing string or a
        // failed parse ends as an error, which loadAll turns into a cleared state.
        return Single.fromCallable(AppPreferences.COLLECTION_JSON::get).map(json -> {
            final Type type = new com.google.gson.reflect.TypeToken<TopNMakeupCollectionResponse>() {}.getType();
            final TopNMakeupCollectionResponse response = GsonHelper.GSON.fromJson(json, type);
            final List<String> guids = new ArrayList<>();
            for (TopNMakeupCollectionResponse.ResourceItem i : response.getItems()) {
                guids.add(i.guid);
            }
            return guids;
        });
    }

    private static Single<List<IAPWebStoreHelper.Payload>> loadPayloads() {
        return Single.fromCallable(AppPreferences.MAKEUP_JSON::get).map(json -> {
            final List<IAPWebStoreHelper.Payload> payloads = new ArrayList<>();
            final Type type = new com.google.gson.reflect.TypeToken<List<MakeupCollectionResponse>>() {}.getType();
            final List<MakeupCollectionResponse> responses = GsonHelper.GSON.fromJson(json, type);
            // Flattens every result entry of every stored response into one payload list, keeping
            // response order.
            for (MakeupCollectionResponse r : responses) {
                for (MakeupCollectionResponse.PayloadGroupEntry e : r.getResult()) {
                    payloads.add(e.payload);
                }
            }
            return payloads;
        });
    }

    /**
     * Gathers every sub-item guid of every payload; a null sub-item maps to "". It reads metadata
     * from the cache future and falls back to a network MetadataFetchSingle if that future fails.
     * An empty result or any item with version status 2 is thrown as an error. Otherwise the list
     * becomes a map keyed by guid.
     */
    private static Single<Map<String, MakeupItemMetadata>> loadMetadata(final List<IAPWebStoreHelper.Payload> payloads) {
        return Single.fromCallable(() -> new ArrayList<>(payloads)).map(list -> {
            final List<IAPWebStoreHelper.SubItemInfo> subItemInfos = new ArrayList<>();
            for (final IAPWebStoreHelper.Payload payload : list) {
                subItemInfos.addAll(payload.subItems);
            }
            // Lists.transform is a lazy view, so the guid mapping runs when the handlers iterate
            // it.
            return Lists.transform(subItemInfos, subItemInfo -> {
                if (subItemInfo != null) {
                    return subItemInfo.guid;
                }
                return "";
            });
        }).flatMap(subItemGuids -> Single.fromFuture(new DataHandlers.MakeupItemMetadataDataHandler(subItemGuids).getFromCache())
                .onErrorResumeNext(new NetworkCacheRequests.MetadataFetchSingle(subItemGuids, false, true).request())).doOnSuccess(ml -> {
            // Throwing inside doOnSuccess turns this Single into an error, and loadAll responds by
            // clearing the state.
            if (CollectionUtils.isEmpty(ml)) {
                throw new YMKNetworkAPI.TemplateNotFoundException("Makeup Collection look response size is zero");
            }
            for (final MakeupItemMetadata m : ml) {
                if (m.getVersionStatus() == 2) {
                    throw new YMKNetworkAPI.TemplateVersionTooLowException();
                }
            }
        }).map(m -> {
            // On a duplicate guid, the later metadata entry replaces the earlier one.
            final Map<String, MakeupItemMetadata> c = new HashMap<>();
            for (final MakeupItemMetadata e : m) {
                c.put(e.getGuid(), e);
            }
            return c;
        });
    }
}
