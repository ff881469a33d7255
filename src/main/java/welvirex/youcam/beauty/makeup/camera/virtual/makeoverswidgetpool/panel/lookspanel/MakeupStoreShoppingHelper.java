package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.lookspanel;

import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The makeup store's purchase links of the looks (one page that buys all the look's products), by
 * look guid; they depend on the country, so a country change clears them (CleanHelper). A look
 * without a known link shows no purchase-all button.
 */
public final class MakeupStoreShoppingHelper {
    private static final Map<String, String> purchaseUrls = new ConcurrentHashMap<>();

    private MakeupStoreShoppingHelper() {
    }

    public static boolean hasStoreLink(String lookGuid) {
        return lookGuid != null && !TextUtils.isEmpty(purchaseUrls.get(lookGuid));
    }

    public static String buildPurchaseUrl(String lookGuid) {
        return purchaseUrls.get(lookGuid);
    }

    public static void clearMap() {
        purchaseUrls.clear();
    }
}
