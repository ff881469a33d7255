package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.event.shop;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.Single;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.makeup.MakeupItemMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.setting.StoreProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.IAPInplaceHelper;

/**
 * The shop event as the looks panels see it: its items are the shop items that IAPInplaceHelper
 * holds, less those the user removed in this run; their looks are the event looks.
 */
public final class ShopEventHelper {
    private static final Set<String> removedGuids = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private ShopEventHelper() {
    }

    /** The shop event runs wherever the in-place collection is served, that is off the China store. */
    public static boolean isShopEnabled() {
        return !StoreProvider.CURRENT.isChina();
    }

    /** Loads the stored shop items into IAPInplaceHelper, then gives the items of the event. */
    public static Single<Collection<ShopItem>> loadShopItems() {
        return IAPInplaceHelper.syncIfNeeded().andThen(Single.fromCallable(ShopEventHelper::getShopItems));
    }

    public static Collection<ShopItem> getShopItems() {
        Collection<ShopItem> items = new ArrayList<>();
        for (ShopItem item : IAPInplaceHelper.getShopItems()) {
            if (!isRemoved(item.getGuid())) {
                items.add(item);
            }
        }
        return items;
    }

    /** Whether the guid is the look of an item of the shop event; guids match case-insensitively. */
    public static boolean isEventLook(String guid) {
        if (TextUtils.isEmpty(guid)) {
            return false;
        }
        for (ShopItem item : getShopItems()) {
            if (guid.equalsIgnoreCase(item.getGuid())) {
                return true;
            }
        }
        return false;
    }

    /** Takes the item out of the event for the rest of this run, so panels no longer list it. */
    public static void removeShopItem(String guid) {
        if (!TextUtils.isEmpty(guid)) {
            removedGuids.add(guid.toLowerCase(Locale.US));
        }
    }

    /** A shop item the user removed stays out of the looks panel. */
    public static boolean isHiddenInPanel(String guid) {
        return isRemoved(guid);
    }

    /** The cached metadata of the item, or fallback when none is cached. */
    public static MakeupItemMetadata getEventMetadata(String guid, MakeupItemMetadata fallback) {
        MakeupItemMetadata metadata = IAPInplaceHelper.getMetadata(guid);
        return metadata == MakeupItemMetadata.EMPTY ? fallback : metadata;
    }

    /**
     * The event's own mark for the look. The shop items carry no icon, so this is null and each
     * panel shows its default mark.
     */
    public static Uri getEventIcon(String guid) {
        return null;
    }

    private static boolean isRemoved(String guid) {
        return guid != null && removedGuids.contains(guid.toLowerCase(Locale.US));
    }
}
