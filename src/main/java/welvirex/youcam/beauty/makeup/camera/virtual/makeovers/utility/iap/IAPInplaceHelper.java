/*
 * Keeps a process-wide in-memory cache of makeup collection shop items, their payloads and item
 * metadata, rebuilt from JSON strings stored in AppPreferences. syncFromServer fetches the
 * collection response and its shop item payloads in batches when the stored payloads have expired,
 * and saves both JSON strings. It then runs loadIapData, which parses them back, requests metadata
 * for every sub item and swaps the cache contents under one lock. syncIfNeeded never touches the
 * network: it either clears the cache or reloads it from storage. Readers take the same lock and
 * get copies or filtered views, and both syncs do nothing when StoreProvider.CURRENT.isChina().
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap;

import android.text.TextUtils;

import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.pf.common.gson.GsonHelper;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.schedulers.Schedulers;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.makeup.MakeupItemMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.MakeupCollectionResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.setting.StoreProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.event.shop.ShopItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.AppPreferences;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.DataHandlers;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.NetworkCacheRequests.ContentByTypeRequest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.NetworkCacheRequests;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.NetworkCacheRequests.ShopItemsRequest;

public final class IAPInplaceHelper
{
    /**
     * Guarded by lock for every multi-step change; clearCache and populateCache rely on their
     * callers holding it.
     */
    private static final Map<String, MakeupItemMetadata> metadataCache = new ConcurrentHashMap<>();
    private static final Collection<IAPWebStoreHelper.Payload> payloads = new CopyOnWriteArrayList<>();
    private static final Collection<ShopItem> shopItems = new CopyOnWriteArrayList<>();
    private static final Object lock = new Object();

    /**
     * Unlike getPromotionPayloads, this matches shop items of any promotion place and pairs the
     * payloads with metadata from the cache.
     */
    static IAPListingHelper.ListingSnapshot buildSnapshot()
    {
        synchronized (lock) {
            Collection<String> shopItemGuids = new ArrayList<>();
            for (ShopItem item : shopItems) {
                shopItemGuids.add(item.getGuid());
            }

            // The filtered payloads are copied under lock, so the snapshot does not follow later
            // changes to payloads; only payloads whose collectionGUID belongs to a cached shop item
            // pass.
            Collection<IAPWebStoreHelper.Payload> payloadsSnapshot = new ArrayList<>(Collections2.filter(payloads, payload -> {
                // Null payloads are dropped here, so the snapshot never holds null entries.
                if (payload != null && shopItemGuids.contains(payload.collectionGUID)) {
                    return true;
                } else {
                    return false;
                }
            }));
            // metadataCache is copied, so the snapshot does not see later clears and refills.
            return new IAPListingHelper.ListingSnapshot(payloadsSnapshot, new HashMap<>(metadataCache));
        }
    }

    public static Collection<IAPListingHelper.ListingItem> getPromotionPayloads(ShopItem.PromotionPlace promotionPlace)
    {
        synchronized (lock) {
            // Only GUIDs of shop items whose promotion place string equals the requested place are
            // kept, compared with TextUtils.equals.
            Collection<String> shopItemGuids = new ArrayList<>();
            for (ShopItem item : shopItems) {
                if (TextUtils.equals(promotionPlace.getValue(), item.getPromotionPlace())) {
                    shopItemGuids.add(item.getGuid());
                }
            }

            // Despite the name, Collections2.filter returns a lazy view over payloads rather than
            // a copy, so it is evaluated when iterated, after the lock is released, against the
            // payloads present at that time; only the GUID list is fixed here.
            Collection<IAPWebStoreHelper.Payload> payloadCopy = Collections2.filter(payloads, payload -> {
                if (payload != null && shopItemGuids.contains(payload.collectionGUID)) {
                    return true;
                } else {
                    return false;
                }
            });

            // Guava's transform is lazy as well, so each iteration creates new ListingItem objects
            // marked selected, and setSelected on one of them does not last unless the caller
            // copies the items.
            return Collections2.transform(payloadCopy, payload -> new IAPListingHelper.ListingItem(payload, true));
        }
    }

    public static Collection<ShopItem> getShopItems()
    {
        synchronized (lock) {
            return new ArrayList<>(shopItems);
        }
    }

    /**
     * Never returns null: an unknown key gives MakeupItemMetadata.EMPTY, while a null key makes
     * ConcurrentHashMap.get throw NullPointerException.
     */
    public static MakeupItemMetadata getMetadata(String key)
    {
        synchronized (lock) {
            MakeupItemMetadata metadata = metadataCache.get(key);
            if (metadata == null) {
                metadata = MakeupItemMetadata.EMPTY;
            }
            return metadata;
        }
    }

    public static Completable syncIfNeeded()
    {
        if (StoreProvider.CURRENT.isChina()) {
            return Completable.complete();
        }
        // Unlike fetchMakeupCollection, an empty stored payload string also counts here; in that
        // case the cache is emptied and nothing is fetched, since only syncFromServer goes to the
        // network.
        if (AppPreferences.MAKEUP_COLLECTION_PAYLOADS.isExpired() || TextUtils.isEmpty(AppPreferences.MAKEUP_COLLECTION_PAYLOADS.get())) {
            synchronized (lock) {
                clearCache();
            }
            return Completable.complete();
        } else {
            // loadIapData ends in onErrorComplete, so this Completable completes even when loading
            // fails, leaving the cache cleared.
            return loadIapData().subscribeOn(Schedulers.io());
        }
    }

    public static Completable syncFromServer()
    {
        if (StoreProvider.CURRENT.isChina()) {
            return Completable.complete();
        }
        // Errors from the fetch are only logged and then passed on, so a failed fetch skips
        // loadIapData and the Completable errors; when nothing has expired the fetch completes at
        // once and the existing stored JSON is reloaded.
        return fetchMakeupCollection().andThen(loadIapData());
    }

    private static Completable fetchMakeupCollection()
    {
        // Only expiry triggers the network here; stored data that is still valid is kept as it is.
        if (AppPreferences.MAKEUP_COLLECTION_PAYLOADS.isExpired()) {
            // Mutable holder shared by the lambdas below, which cannot assign to local variables;
            // one is created per fetch.
            final CollectionData data = new CollectionData();

            ContentByTypeRequest request = new ContentByTypeRequest(AppPreferences.MAKEUP_COLLECTION_CACHE,
                                                                          "MakeupCollection",
                                                                          true,
                                                                          true);
            Single<MakeupCollectionResponse> networkCacheRequest = request.request();
            return networkCacheRequest.flattenAsObservable(response -> {
                   // The whole response JSON is kept as cacheKey, and loadShopItems later parses
                   // it back into a MakeupCollectionResponse.
                   data.cacheKey = response.toJSONObject().toString();
                   // Shop items are requested in batches of 30 GUIDs
                   return Lists.partition(Lists.transform(response.getShopItems(), ShopItem::getGuid), 30);
               }).concatMap(guidLists -> {
                   ShopItemsRequest shopItemsRequest = new ShopItemsRequest(guidLists);
                   return shopItemsRequest.request().toObservable();
               }).toList().doOnSuccess(payloadGroups -> {
                   Log.debug("IAPInplaceHelper", "makeup collection success " + payloadGroups);
                   // With no batch results payloadJson stays null, so the check below skips saving
                   // both values.
                   if (!CollectionUtils.isEmpty((Collection<?>) payloadGroups)) {
                       // The list of batch responses is serialized as a whole;
                       // loadPayloadsFromStorage reads it back as a List of
                       // MakeupCollectionResponse.
                       data.payloadJson = GsonHelper.GSON.toJson(payloadGroups);
                   }

                   // Both responses are stored only when each of them is present
                   if (!TextUtils.isEmpty(data.cacheKey) && !TextUtils.isEmpty(data.payloadJson)) {
                       // Each preference is set and then saved; the response is written before the
                       // payloads.
                       AppPreferences.MAKEUP_COLLECTION_RESPONSE.set(data.cacheKey);
                       AppPreferences.MAKEUP_COLLECTION_RESPONSE.save();
                       AppPreferences.MAKEUP_COLLECTION_PAYLOADS.set(data.payloadJson);
                       AppPreferences.MAKEUP_COLLECTION_PAYLOADS.save();
                   }
               }).doOnError(error -> Log.debug("IAPInplaceHelper", "makeup collection failed ", error)).ignoreElement();
        } else {
            return Completable.complete();
        }
    }

    /**
     * Not synchronized itself, so callers wrap it in lock.
     */
    private static void clearCache()
    {
        metadataCache.clear();
        payloads.clear();
        shopItems.clear();
    }

    /**
     * Appends without clearing, so it must follow clearCache to avoid duplicate shop items and
     * payloads; the parameters shadow the static fields, which is why those fields are qualified
     * with the class name.
     */
    private static void populateCache(List<IAPWebStoreHelper.Payload> payloads,
                                      List<ShopItem> shopItems,
                                      Map<String, MakeupItemMetadata> metadataMap)
    {
        metadataCache.putAll(metadataMap);
        IAPInplaceHelper.payloads.addAll(payloads);
        IAPInplaceHelper.shopItems.addAll(shopItems);
    }

    // Reads the stored shop items and payloads, fetches their metadata and replaces the cache; errors clear it
    private static Completable loadIapData()
    {
        // Per-call lists collect each stage's result through doOnSuccess, so the final stage can
        // hand all three to replaceCache, and concurrent loads do not share them.
        final List<IAPWebStoreHelper.Payload> payloads = new CopyOnWriteArrayList<>();
        final List<ShopItem> shopItems = new CopyOnWriteArrayList<>();

        // Shop items are read first, then the stored payloads, whose sub items drive the metadata
        // request.
        return loadShopItems().doOnSuccess(shopItems::addAll).flatMap(shopItemList -> loadPayloadsAfter(shopItemList)
        ).doOnSuccess(payloads::addAll).flatMap(payloads1 -> loadMetadataFromPayloads(payloads1)
        ).doOnSuccess(metadataMap -> replaceCache(payloads, shopItems, metadataMap)).doOnError(error -> clearOnError(error)).ignoreElement().onErrorComplete();
    }

    /**
     * The shop item list is not used; only the stored payload JSON is read.
     */
    private static SingleSource<List<IAPWebStoreHelper.Payload>> loadPayloadsAfter(List<ShopItem> shopItemList)
            throws Exception
    {
        return loadPayloadsFromStorage();
    }

    /**
     * Clearing and refilling happen under one lock, so readers never see a half-filled cache.
     */
    private static void replaceCache(List payloads,
                                     List shopItems,
                                     Map metadataMap)
            throws Exception
    {
        synchronized (lock) {
            clearCache();
            populateCache(payloads, shopItems, metadataMap);
        }
    }

    private static void clearOnError(Throwable error)
            throws Exception
    {
        synchronized (lock) {
            clearCache();
        }
    }

    private static Single<List<ShopItem>> loadShopItems()
    {
        // A null stored value makes fromCallable signal a NullPointerException, which loadIapData
        // turns into a cleared cache.
        return Single.fromCallable(AppPreferences.MAKEUP_COLLECTION_RESPONSE::get).map(json -> {
            MakeupCollectionResponse response = new MakeupCollectionResponse(json);
            return response.getShopItems();
        });
    }

    private static Single<List<IAPWebStoreHelper.Payload>> loadPayloadsFromStorage()
    {
        return Single.fromCallable(AppPreferences.MAKEUP_COLLECTION_PAYLOADS::get).map(json -> {
            List<IAPWebStoreHelper.Payload> payloads = new ArrayList<>();
            TypeToken<List<MakeupCollectionResponse>> token = new TypeToken<List<MakeupCollectionResponse>>() {};
            // Payloads from every stored batch response are flattened into one list, in the stored
            // order.
            List<MakeupCollectionResponse> responses = GsonHelper.GSON.fromJson(json, token.getType());
            for (MakeupCollectionResponse response : responses) {
                for (MakeupCollectionResponse.PayloadGroupEntry entry : response.getResult()) {
                    payloads.add(entry.payload);
                }
            }
            return payloads;
        });
    }

    private static Single<Map<String, MakeupItemMetadata>> loadMetadataFromPayloads(List<IAPWebStoreHelper.Payload> payloads)
    {
        // The payload list is copied when subscribed, so later changes to the caller's list are
        // not seen.
        return Single.fromCallable(() -> new ArrayList<>(payloads))
                         .map(sourcePayloads -> {
                             List<IAPWebStoreHelper.SubItemInfo> subItems = new ArrayList<>();
                             for (IAPWebStoreHelper.Payload payload : sourcePayloads) {
                                 subItems.addAll(payload.subItems);
                             }

                             // Lists.transform is lazy, so a null sub item only throws when its
                             // GUID is read in the next stage.
                             return Lists.transform(subItems, subItemInfo -> Objects.requireNonNull(subItemInfo).guid);
                         })
                         .flatMap(guids -> {
                             DataHandlers.MakeupItemMetadataDataHandler dataHandler =
                                     new DataHandlers.MakeupItemMetadataDataHandler(guids);
                             // Cached metadata is tried first; if the future fails, the same GUIDs
                             // are fetched over the network instead.
                             return Single.fromFuture(dataHandler.getFromCache())
                                              .onErrorResumeNext(new NetworkCacheRequests.MetadataFetchSingle(guids, false, true).request());
                         })
                         .doOnSuccess(result -> {
                             // An empty result fails with TemplateNotFoundException, which makes
                             // loadIapData clear the cache.
                             if (CollectionUtils.isEmpty((Collection<?>) result)) {
                                 throw new YMKNetworkAPI.TemplateNotFoundException(
                                         "Makeup Collection look response size is zero");
                             }
                             for (MakeupItemMetadata metadata : result) {
                                 // A single item with version status 2 fails the whole load, so no
                                 // collection metadata is cached.
                                 if (metadata.getVersionStatus() == 2) {
                                     throw new YMKNetworkAPI.TemplateVersionTooLowException();
                                 }
                             }
                         })
                         .map(responses -> {
                             Map<String, MakeupItemMetadata> metadataMap = new HashMap<>();
                             for (MakeupItemMetadata metadata : responses) {
                                 // Metadata is keyed by its own GUID; for duplicate GUIDs the last
                                 // entry wins.
                                 metadataMap.put(metadata.getGuid(), metadata);
                             }
                             return metadataMap;
                         });
    }

    private static final class CollectionData
    {
        private String cacheKey;
        private String payloadJson;
    }
}
