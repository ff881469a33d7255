/*
 * Collects and sends "YMK_Skin_Diary" analytics events. Callers start with create(operation),
 * chain Builder setters that write string parameters into a shared map, then call send(), which
 * wraps that map in the private event. Page maps skin score types to page names, and
 * vendorCustomerString flattens per-brand counters into one text value.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import android.text.TextUtils;

import com.cyberlink.beautycircle.utility.AccountManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.BrandCounter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareDaily;

public class YMKSkinDiary extends FlurryEvent {
    /**
     * A null or empty operation gives a builder with no "operation" key at all, rather than one
     * with an empty value.
     */
    public static Builder create(String operation) {
        return TextUtils.isEmpty(operation) ? new Builder() : new Builder(operation);
    }

    /**
     * The builder's own map is passed on as is, so every key set before send() goes into the
     * event.
     */
    private YMKSkinDiary(Map<String, String> params) {
        super("YMK_Skin_Diary");
        addCommonParams(params);
    }

    public enum Page {
        ALL("all", SkinCareDaily.Score.ALL),
        SPOTS("spots", SkinCareDaily.Score.SPOT),
        WRINKLES("wrinkles", SkinCareDaily.Score.WRINKLE),
        TEXTURE("texture", SkinCareDaily.Score.TEXTURE),
        DARK_CIRCLE("dark_circle", SkinCareDaily.Score.DARK_CIRCLE),
        ACNE("acne", SkinCareDaily.Score.ACNE);

        private final String name;
        private final SkinCareDaily.Score score;
        Page(String name, SkinCareDaily.Score score) {
            this.name = name;
            this.score = score;
        }

        /**
         * Linear search over the constants; a score that no page uses, including null, falls back
         * to ALL.
         */
        public static Page fromScore(SkinCareDaily.Score score) {
            for (Page page : Page.values()) {
                if (page.score == score) {
                    return page;
                }
            }
            return Page.ALL;
        }
    }

    /**
     * Every setter writes a fixed key into a HashMap, so calling the same setter twice keeps only
     * the last value.
     */
    public static class Builder {
        private final Map<String, String> params = new HashMap<>();

        public Builder() {
            // Both constructors set these keys, because the operation constructor calls this()
            // first.
            params.put("ver", "6");
            params.put("app_country", AccountManager.getCountryCode());
        }

        public Builder(String operation) {
            this();
            params.put("operation", operation);
        }

        public Builder setProductId(String productId) {
            params.put("product_id", productId);
            return this;
        }

        public Builder setCartQuantity(int i) {
            params.put("num_item", String.valueOf(i));
            return this;
        }

        public Builder setCartShown(boolean show) {
            params.put("shop_cart_show", show ? "yes" : "no");
            return this;
        }

        /**
         * The flag is stored under "view_past" as "yes" or "no".
         */
        public Builder setNewRecord(boolean viewPast) {
            params.put("view_past", viewPast ? "yes" : "no");
            return this;
        }

        public Builder setPage(Page page) {
            params.put("page", page.name);
            return this;
        }

        public Builder setBrandId(String brand) {
            params.put("brand", brand);
            return this;
        }

        public Builder setAcneShown(boolean acneRingShow) {
            params.put("acne_ring_show", yesNo(acneRingShow));
            return this;
        }

        public Builder setInitAcne(boolean tookAcnePhotos) {
            params.put("took_acne_photos", yesNo(tookAcnePhotos));
            return this;
        }

        /**
         * The key is added only when the flattened text is non-empty, so a null or empty map
         * leaves "vendor_customer" unset.
         */
        public Builder setBrandCounts(Map<String, BrandCounter> items) {
            String vendorCustomer = vendorCustomerString(items);
            if (!TextUtils.isEmpty(vendorCustomer)) {
                params.put("vendor_customer", vendorCustomer);
            }
            return this;
        }

        public Builder setRoutine(String routineId) {
            params.put("routine_id", routineId);
            return this;
        }

        public void send() {
            new YMKSkinDiary(params).send();
        }
    }

    /**
     * Each entry becomes "name^key:count", joined by ", ". For example, key "b1" with counter name
     * "X" and count 3 gives "X^b1:3". Two entries give "X^b1:3, Y^b2:1". The order follows the
     * map's own key iteration. A null counter gives "^b1:". A null map gives "".
     */
    static String vendorCustomerString(Map<String, BrandCounter> items) {
        StringBuilder sb = new StringBuilder();
        if (items == null) {
            return sb.toString();
        }
        Iterator iterator = items.keySet().iterator();
        while (iterator.hasNext()) {
            String brandName = (String) iterator.next();
            BrandCounter bc = items.get(brandName);
            // The separator goes only before the second and later entries, so there is no leading
            // or trailing comma.
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(null != bc ? bc.getName() : "");
            sb.append("^").append(brandName).append(":").append(null != bc ? (Object) Integer.valueOf(bc.getCount()) : "");
        }
        return sb.toString();
    }

}
