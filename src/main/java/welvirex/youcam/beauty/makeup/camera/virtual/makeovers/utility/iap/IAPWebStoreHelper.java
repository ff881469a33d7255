package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.perfectcorp.model.Model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.collection.CollectionSubItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.UserProfileLinkHandler;

/**
 * The web store's data (a makeup collection's payload and its sub items) and the listeners that
 * the store page's actions are handed to.
 */
public final class IAPWebStoreHelper {

    private static final Set<OnActionCompleteListener> listeners = new CopyOnWriteArraySet<>();

    private IAPWebStoreHelper() {
    }

    /** What a sub item of a collection refers to. */
    public enum ApiType {
        SKU("sku"),
        MAKEUP_ITEM("makeup_item");

        private final String name;

        ApiType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /** A makeup collection as the store describes it. */
    public static class Payload extends Model {
        public String collectionGUID;
        public String title;
        public int selectedIndex;
        public List<SubItemInfo> subItems = new ArrayList<>();
    }

    public static class SubItemInfo extends Model {
        public String guid;
        public String apiType;
        public String type;
        public String skuGUID;
    }

    public static class ItemMetaData extends Model {
        public Payload payload;
    }

    /** The guids that the stored collection items hold, by what they refer to. */
    public static final class CollectionItemGuid {
        public final Set<String> skuGuids;
        public final Set<String> makeupItemGuids;

        public CollectionItemGuid() {
            this(Collections.emptySet(), Collections.emptySet());
        }

        CollectionItemGuid(Set<String> skuGuids, Set<String> makeupItemGuids) {
            this.skuGuids = Collections.unmodifiableSet(skuGuids);
            this.makeupItemGuids = Collections.unmodifiableSet(makeupItemGuids);
        }
    }

    public interface OnActionCompleteListener {
        void onActionComplete(String actionId, String deepLinkType, Model model);
    }

    public static CollectionItemGuid getCollectionItemGUID(List<CollectionSubItem> items) {
        Set<String> skuGuids = new HashSet<>();
        Set<String> makeupItemGuids = new HashSet<>();
        for (CollectionSubItem item : items) {
            if (ApiType.SKU.getName().equalsIgnoreCase(item.getApiType())) {
                skuGuids.add(item.getSkuGUID());
            } else if (ApiType.MAKEUP_ITEM.getName().equalsIgnoreCase(item.getApiType())) {
                makeupItemGuids.add(item.getGUID());
            }
        }
        return new CollectionItemGuid(skuGuids, makeupItemGuids);
    }

    /** The web store's page on the app's server; source: where the user came from (may be null). */
    public static String getStoreUrl(String source) {
        final String url = YMKNetworkAPI.getServerUrl() + "/store/";
        return TextUtils.isEmpty(source) ? url : url + "?SourceType=" + Uri.encode(source);
    }

    /**
     * A ymk:// link of a store page: its host names the action, which the registered listeners hear
     * of. The store's purchase and sign-in actions and their payloads are not in the project, so no
     * action id or model comes with it.
     */
    public static void handleDeeplink(Activity activity, String host, Uri uri, PurchaseHandler purchaseHandler,
                                      UserProfileLinkHandler loginHandler) {
        for (OnActionCompleteListener listener : listeners) {
            listener.onActionComplete(null, host, null);
        }
    }

    public static void registerListener(OnActionCompleteListener listener) {
        listeners.add(listener);
    }

    public static void unregisterListener(OnActionCompleteListener listener) {
        listeners.remove(listener);
    }
}
