/*
 * Keeps one server answer per fixed instance in a single shared preference store. The answer's
 * JSON text is stored under the instance's key, and its time under that key plus "_LAST_MODIFIED".
 * The two are written by separate calls, and clear removes both. The class never compares times
 * itself: callers read getLastModified and decide whether to fetch again.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

import android.text.TextUtils;

import com.pf.common.utility.Log;
import com.pf.common.utility.PreferenceStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One server answer kept with the server's last-modified time, so a newer time on the server
 * tells that the stored copy is stale.
 */
public final class ModifiedDateCacheUtils {

    /**
     * The keys must differ, since all four share one store; for example, CUSTOMER_STATUS uses
     * "CUSTOMER_STATUS" and "CUSTOMER_STATUS_LAST_MODIFIED".
     */
    public static final ModifiedDateCacheUtils CUSTOMER_STATUS = new ModifiedDateCacheUtils("CUSTOMER_STATUS");
    public static final ModifiedDateCacheUtils LUXURY_STATUS = new ModifiedDateCacheUtils("LUXURY_STATUS");
    public static final ModifiedDateCacheUtils BRAND_SKU_STATUS = new ModifiedDateCacheUtils("BRAND_SKU_STATUS");
    public static final ModifiedDateCacheUtils SKU_BRAND_ORDER = new ModifiedDateCacheUtils("SKU_BRAND_ORDER");

    private final String key;

    private ModifiedDateCacheUtils(String key) {
        this.key = key;
    }

    /** 0 when nothing is stored. */
    public long getLastModified() {
        return Holder.store.getLong(key + "_LAST_MODIFIED", 0L);
    }

    public void setLastModified(long lastModified) {
        // Written apart from the JSON, so a caller that sets only one of them leaves the time and
        // the answer out of step.
        Holder.store.put(key + "_LAST_MODIFIED", lastModified);
    }

    /** The stored answer; null when none is stored. */
    public JSONObject getCachedJson() {
        // An empty default means a missing entry and an empty stored string both come out as null
        // below.
        String json = Holder.store.getString(key, "");
        try {
            return TextUtils.isEmpty(json) ? null : new JSONObject(json);
        } catch (JSONException e) {
            // Malformed stored text also gives null, like nothing stored, but stays in the store
            // until it is overwritten or cleared.
            Log.error("ModifiedDateCacheUtils", key, e);
            return null;
        }
    }

    public void setCachedJson(JSONObject json) {
        Holder.store.put(key, json.toString());
    }

    public void clear() {
        Holder.store.remove(key);
        Holder.store.remove(key + "_LAST_MODIFIED");
    }

    /**
     * The store is built when a method first touches Holder.store, and the JVM's class
     * initialization makes that happen once, even across threads.
     */
    private static final class Holder {
        static final PreferenceStore store = new PreferenceStore("YMK_MODIFIED_DATE_CACHE");
    }
}
