package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

import android.text.TextUtils;

import com.pf.common.utility.Log;
import com.pf.common.utility.PreferenceStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.TimeUnit;

/**
 * One cached server answer kept in the preferences: its JSON text and the time it was saved. It
 * is expired when it was never saved, when the clock went back, or once its lifetime has passed.
 */
public class AppPreferences {

    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    public static final AppPreferences LAUNCHER_BANNER = new AppPreferences("LAUNCHER_BANNER", DAY);
    public static final AppPreferences CONSULTATION_LAUNCHER_BANNER = new AppPreferences("CONSULTATION_LAUNCHER_BANNER", DAY);
    public static final AppPreferences NEXT_LAUNCHER_BANNER = new AppPreferences("NEXT_LAUNCHER_BANNER", DAY);
    public static final AppPreferences CURRENT_BANNER_CACHE = new AppPreferences("CURRENT_BANNER_CACHE", DAY);
    public static final AppPreferences ALT_CURRENT_BANNER_CACHE = new AppPreferences("ALT_CURRENT_BANNER_CACHE", DAY);
    public static final AppPreferences NEXT_BANNER_CACHE = new AppPreferences("NEXT_BANNER_CACHE", DAY);
    public static final AppPreferences SECONDARY_BANNER_CACHE = new AppPreferences("SECONDARY_BANNER_CACHE", DAY);
    public static final AppPreferences MAKEUP_COLLECTION_CACHE = new AppPreferences("MAKEUP_COLLECTION_CACHE", DAY);
    public static final AppPreferences MAKEUP_COLLECTION_RESPONSE = new AppPreferences("MAKEUP_COLLECTION_RESPONSE", DAY);
    public static final AppPreferences MAKEUP_COLLECTION_PAYLOADS = new AppPreferences("MAKEUP_COLLECTION_PAYLOADS", DAY);
    public static final AppPreferences COLLECTION_JSON = new AppPreferences("COLLECTION_JSON", DAY);
    public static final AppPreferences MAKEUP_JSON = new AppPreferences("MAKEUP_JSON", DAY);
    public static final AppPreferences LOOK_INFO_CACHE = new AppPreferences("LOOK_INFO_CACHE", DAY);
    public static final AppPreferences buttonPostIdsCache = new AppPreferences("BUTTON_POST_IDS", DAY);
    public static final AppPreferences skuPreference = new AppPreferences("SKU_PREVIEW", DAY);
    public static final AppPreferences SkuStatusPreference = new AppPreferences("SKU_STATUS", DAY);

    private final String key;
    private final long lifetime;

    public AppPreferences(String key, long lifetime) {
        this.key = key;
        this.lifetime = lifetime;
    }

    public String get() {
        return Holder.store.getString(key, "");
    }

    public void set(String json) {
        Holder.store.put(key, json);
    }

    /** Stores the JSON and marks it fresh. */
    public void save(String json) {
        set(json);
        save();
    }

    /** Marks what is stored as fresh from now. */
    public void save() {
        Holder.store.put(key + "_TIME", System.currentTimeMillis());
    }

    /** The time it was saved; null when it never was. */
    public Long getTimestamp() {
        long time = Holder.store.getLong(key + "_TIME", 0L);
        return time > 0L ? time : null;
    }

    public boolean isExpired() {
        Long time = getTimestamp();
        long now = System.currentTimeMillis();
        return time == null || now < time || now - time >= lifetime;
    }

    /** The stored JSON object; null when nothing or no object is stored. */
    public JSONObject getJson() {
        String json = get();
        try {
            return TextUtils.isEmpty(json) ? null : new JSONObject(json);
        } catch (JSONException e) {
            Log.error("AppPreferences", key, e);
            return null;
        }
    }

    public void setJson(JSONObject json) {
        set(json.toString());
    }

    /** The stored JSON array; null when nothing or no array is stored. */
    public JSONArray load() {
        String json = get();
        try {
            return TextUtils.isEmpty(json) ? null : new JSONArray(json);
        } catch (JSONException e) {
            Log.error("AppPreferences", key, e);
            return null;
        }
    }

    /** Forgets the JSON and its time, so it is expired. */
    public void clear() {
        Holder.store.remove(key);
        Holder.store.remove(key + "_TIME");
    }

    private static final class Holder {
        static final PreferenceStore store = new PreferenceStore("YMK_APP_CACHE");
    }
}
