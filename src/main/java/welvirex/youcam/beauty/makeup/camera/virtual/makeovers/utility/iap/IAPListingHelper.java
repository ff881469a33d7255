/*
 * Builds makeup collection listings from two sources, the in-place purchase cache and the
 * subscription helper, and wraps database queries for premium looks. buildSnapshot and getAllItems
 * merge what the two helpers hold, while loadListingItems turns the collection rows from
 * PanelDataCenter into ListingItem objects in reverse order. updateCollection and
 * getSupportedCollections run their database work on YmkDatabaseHelper.queryScheduler.
 * loadMetadata reads a single look's metadata from a JSON map kept in PreferenceHelper.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap;

import com.google.common.collect.Lists;
import com.pf.common.gson.GsonHelper;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import com.google.gson.reflect.TypeToken;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.collection.CollectionInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.makeup.MakeupItemMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.event.shop.ShopItem;

import org.json.JSONException;
import org.json.JSONObject;

public final class IAPListingHelper {
    static ListingSnapshot buildSnapshot() {
        ListingSnapshot iapInplaceSnapshot = IAPInplaceHelper.buildSnapshot();
        ListingSnapshot iapSubscriptionSnapshot = IAPSubscriptionHelper.snapshot();

        List<IAPWebStoreHelper.Payload> payloads = new ArrayList<>();
        Map<String, MakeupItemMetadata> metadataMap = new HashMap<>();
        // Payloads are concatenated without removing duplicates, so a payload held by both helpers
        // appears twice.
        payloads.addAll(iapInplaceSnapshot.payloads);
        payloads.addAll(iapSubscriptionSnapshot.payloads);
        metadataMap.putAll(iapInplaceSnapshot.metadataMap);
        // The subscription metadata is put last, so it replaces in-place metadata that has the
        // same GUID.
        metadataMap.putAll(iapSubscriptionSnapshot.metadataMap);

        return new ListingSnapshot(payloads, metadataMap);
    }

    public static List<ListingItem> getAllItems() {
        List<ListingItem> listingItemList = new ArrayList<>();
        // The order is natural promotions, then costume promotions, then the subscription's
        // selected items; copying into the ArrayList fixes the lazily built in-place items so that
        // setSelected on them lasts.
        listingItemList.addAll(IAPInplaceHelper
                                       .getPromotionPayloads(ShopItem.PromotionPlace.PROMOTE_NATURAL));
        listingItemList.addAll(IAPInplaceHelper
                                       .getPromotionPayloads(ShopItem.PromotionPlace.PROMOTE_COSTUME));
        listingItemList.addAll(IAPSubscriptionHelper.selectedItems());

        return listingItemList;
    }

    public static Single<Collection<ListingItem>> loadListingItems() {
        // observeOn moves the JSON parsing and reversing onto the io scheduler, away from the
        // thread that delivered the query result.
        return PanelDataCenter.queryCollectionInfos().observeOn(Schedulers.io())
                              .map(IAPListingHelper::toPayloadItems)
                              .map(IAPListingHelper::reverseList);
    }

    private static List<ListingItem> toPayloadItems(Collection<CollectionInfo> collectionInfos)
            throws Exception {
        List<ListingItem> result = Lists.newArrayList();
        for (CollectionInfo collectionInfo : collectionInfos) {
            // Each row's collection meta JSON becomes a Payload, and the row's read flag becomes
            // the item's selected flag; a malformed row fails the whole Single.
            IAPWebStoreHelper.Payload payload = GsonHelper.GSON.fromJson(collectionInfo.getCollectionMeta(),
                                                               IAPWebStoreHelper.Payload.class);
            result.add(new ListingItem(payload, collectionInfo.isRead()));
        }
        return result;
    }

    private static Collection<ListingItem> reverseList(List<ListingItem> listingItems)
            throws Exception {
        // The list is copied before reversing, so rows A, B, C come out as C, B, A without
        // changing the input list.
        return Lists.reverse(Lists.newArrayList(listingItems));
    }

    /**
     * Flips the stored enabled mark of the collection's look (the caller changes it only when the
     * state differs); emits the new state.
     */
    public static Single<Boolean> updateCollection(String guid) {
        return Single.fromCallable(() -> {
            YMKPrimitiveData.Look look = PanelDataCenter.getLook(guid);
            // Example: a look stored as enabled is saved as disabled and the Single emits false.
            boolean enabled = !look.isEnabled();
            PanelDataCenter.setLookEnabled(look, enabled);
            return enabled;
        }).subscribeOn(YmkDatabaseHelper.queryScheduler);
    }

    public static Single<Boolean> isSupported(String guid) {
        return PanelDataCenter.isCollectionSupported(guid);
    }

    public static Single<Collection<String>> getSupportedCollections(List<PanelDataCenter
                                                                                 .SupportMode> supportModes) {
        // Only looks whose source is MAKEUP_PREMIUM are returned, and their order is reversed the
        // same way as in loadListingItems.
        return Single.fromCallable(() -> PanelDataCenter.getLookGuidsBySource(Collections.singletonList(YMKPrimitiveData.SourceType.MAKEUP_PREMIUM), supportModes))
                         .subscribeOn(YmkDatabaseHelper.queryScheduler)
                         .map(guids -> Lists.reverse(Lists.newArrayList(guids)));
    }

    /**
     * Returns MakeupItemMetadata.EMPTY when the stored map is missing, when the GUID has no entry,
     * or when its JSON fails to parse, which is logged.
     */
    public static MakeupItemMetadata loadMetadata(String guid) {
        String json = PreferenceHelper.getPremiumMetadataJson();

        TypeToken<Map<String, String>>typeToken = new TypeToken<Map<String, String>> () {};
        // Gson returns null for a null or empty string, which the null check below handles; each
        // map value is itself a JSON object string.
        Map<String, String> map = GsonHelper.GSON.fromJson(json, typeToken.getType());

        if (map != null) {
            String string = map.get(guid);

            if (string != null) {
                try {
                    JSONObject jsonObject = new JSONObject(string);
                    return new MakeupItemMetadata(jsonObject);
                } catch (JSONException | ParseException e) {
                    Log.error("IAPListingHelper", "", e);
                }
            }
        }

        return MakeupItemMetadata.EMPTY;
    }

    /**
     * Holds the collections it is given without copying them; IAPInplaceHelper passes in copies it
     * made under its lock.
     */
    static class ListingSnapshot {
        private final Collection<IAPWebStoreHelper.Payload> payloads;
        private final Map<String, MakeupItemMetadata> metadataMap;

        ListingSnapshot(Collection<IAPWebStoreHelper.Payload> payloads,
                        Map<String, MakeupItemMetadata> metadataMap) {
            this.payloads = payloads;
            this.metadataMap = metadataMap;
        }

        Collection<IAPWebStoreHelper.Payload> getPayloads() {
            return payloads;
        }

        Map<String, MakeupItemMetadata> getMetadataMap() {
            return metadataMap;
        }
    }

    /**
     * The payload is fixed, while the selected flag can change after the item is built.
     */
    public static final class ListingItem {
        private final IAPWebStoreHelper.Payload payload;
        private boolean selected;

        ListingItem(IAPWebStoreHelper.Payload payload, boolean selected) {
            this.payload = payload;
            this.selected = selected;
        }

        public IAPWebStoreHelper.Payload getPayload() {
            return payload;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        /** The listing's collection is bought: the user's in-app purchase stands (IAPInfo). */
        public boolean isPurchased() {
            // The answer comes from the app-wide IAPInfo instance and does not look at this item's
            // payload, so every ListingItem returns the same value.
            return IAPInfo.getInstance().isPurchased();
        }
    }
}
