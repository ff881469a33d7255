/*
 * Keeps four ids (uma, advertising, jpush and fcm) in a preference store and sends the
 * YMK_Id_Table event when one of them changes or the 7-day sync period has run out. The public
 * static setters forward to a single IdStore. It turns null into "", updates its field and
 * compares it with the stored value. When needed it builds a YmkIdTable from its current fields,
 * sends it, stores the value and restarts the period. Each event also carries a hashed device id,
 * external and free storage sizes and, when known, RAM size.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import com.pf.common.utility.StringUtils;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;

import com.pf.common.android.DeviceUtils;
import com.pf.common.expiry.ExpirationPolicy;
import com.pf.common.utility.CapacityUnit;
import com.pf.common.utility.IdHasher;
import com.pf.common.utility.Log;
import com.pf.common.utility.PreferenceStore;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.SpaceLimitUnit;

/**
 * This class will generate a table names as YMK_Id_Table to record all the ids
 * if any id updated, the table will be sent
 *
 */
public final class YmkIdTable extends FlurryEvent {

    /**
     * Holds the in-memory copies of the four ids; its only instance is the static idStore below,
     * and its setters lock on it, so updates are serialized.
     */
    private static class IdStore {

        private final static PreferenceStore preferences = new PreferenceStore("YMK_Id_Table_Preference");
        /**
         * One policy covers all four keys, so a refresh triggered by any id also restarts the
         * period for the others.
         */
        private final static ExpirationPolicy syncPolicy =
                new ExpirationPolicy.Builder(preferences, "YMK_Id_Table").period(7, TimeUnit.DAYS).build();

        private String umaId;
        private String advertisingId;
        private String jpushId;
        private String fcmId;

        /**
         * Loads stored values, defaulting to "" when a key is missing, so the first comparison
         * after install treats any non-empty id as a change.
         */
        IdStore() {
            umaId = preferences.getString("UMA_ID", "");
            advertisingId = preferences.getString("ADVERTISING_ID", "");
            jpushId = preferences.getString("JPUSH_ID", "");
            fcmId = preferences.getString("FCM_ID", "");
        }

        /**
         * The field is updated before persistIfChanged, so the event it may send already includes
         * the new value.
         */
        synchronized void setUmaId(final String umaId) {

            this.umaId = umaId != null ? umaId : "";
            persistIfChanged("UMA_ID", this.umaId);
        }

        synchronized void setAdvertisingId(final String advertisingId) {

            this.advertisingId = advertisingId != null ? advertisingId : "";
            persistIfChanged("ADVERTISING_ID", this.advertisingId);
        }

        synchronized void setJpushId(final String jpushId) {

            this.jpushId = jpushId != null ? jpushId : "";
            persistIfChanged("JPUSH_ID", this.jpushId);
        }

        synchronized void setFcmId(final String fcmId) {

            this.fcmId = fcmId != null ? fcmId : "";
            persistIfChanged("FCM_ID", this.fcmId);
        }

        /**
         * Sends, then stores, then refreshes: if send throws, nothing is stored and the next set
         * retries. Example: stored UMA_ID "a" and setUmaId("a") within the period sends nothing;
         * setUmaId(null) makes "" differ from "a", so an event goes out and "" is stored.
         */
        private void persistIfChanged(final String key, final String value) {

            final String previous = preferences.getString(key, "");
            if (!StringUtils.isEqual(previous, value) || syncPolicy.isExpired()) {
                new YmkIdTable(this).send();
                preferences.put(key, value);
                syncPolicy.refresh();
            }
        }
    }

    /**
     * Created when the class loads, which is when the stored ids are first read.
     */
    private final static IdStore idStore = new IdStore();

    private YmkIdTable(final IdStore idStore) {

        super("YMK_Id_Table");

        // Assigns the inherited params field directly instead of passing a map to addCommonParams.
        params = new HashMap<>();
        params.put("ver", "6");
        params.put("uma_id", idStore.umaId);
        // ANDROID_ID is hashed with IdHasher before it is put in the event.
        params.put("device_id", IdHasher.hash(Settings.Secure.getString(Globals.getInstance().getContentResolver(),
                Settings.Secure.ANDROID_ID)));
        // getInitialId() here is this class's external-storage size, not the SessionStartEvent
        // method.
        params.put("flash_storage", String.valueOf(getInitialId()));
        params.put("free_storage", String.valueOf(SpaceLimitUnit.availableSpace(
                                   Environment.getDataDirectory(), CapacityUnit.MBS)));

        // ram_size is added only when the total RAM is known.
        if (DeviceUtils.getTotalRamKb() != null) {
            params.put(
                    "ram_size",
                    String.valueOf(CapacityUnit.KBS.convert(DeviceUtils.getTotalRamKb())));
        }

        // advertising_id and fcm_id are hashed and added only when non-empty; jpush_id below is
        // added as stored, without hashing.
        if (!TextUtils.isEmpty(idStore.advertisingId)) {
            params.put("advertising_id", IdHasher.hash(idStore.advertisingId));
        }

        if (!TextUtils.isEmpty(idStore.fcmId)) {
            params.put("fcm_id", IdHasher.hash(idStore.fcmId));
        }

        if (!TextUtils.isEmpty(idStore.jpushId)) {
            params.put("jpush_id", idStore.jpushId);
        }

    }

    /**
     * Returns the total size of external storage, converted from bytes by CapacityUnit.BYTES; it
     * is 0 when storage isn't mounted or any Throwable is caught and logged.
     */
    private static Long getInitialId() {

        long externalStorageSize = 0;
        try {
            if (getInitialSource()) {
                File path = Environment.getExternalStorageDirectory();
                StatFs stat = new StatFs(path.getPath());
                long blockSize = stat.getBlockSize();
                long totalBlocks = stat.getBlockCount();

                // Both factors are long, so 4096-byte blocks times 1,000,000 blocks gives
                // 4,096,000,000 without int overflow.
                externalStorageSize = blockSize * totalBlocks;
            }
        } catch (Throwable t) {
            Log.error("YMK_Id_Table", "File system access failed " + t);
        }

        return CapacityUnit.BYTES.convert(externalStorageSize);
    }

    /**
     * True only for MEDIA_MOUNTED; a read-only mount reports a different state and counts as not
     * mounted.
     */
    private static boolean getInitialSource() {

        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The four public setters map, in order, to the uma, advertising, jpush and fcm ids, and each
     * may send an event synchronously.
     */
    public static void setSource(final String umaId) {

        idStore.setUmaId(umaId);
    }

    public static void setMedium(final String advertisingId) {

        idStore.setAdvertisingId(advertisingId);
    }

    public static void setInitialId(final String jpushId) {

        idStore.setJpushId(jpushId);
    }

    public static void setInitialSource(final String fcmId) {

        idStore.setFcmId(fcmId);
    }
}
