/*
 * Reads and writes two SQLite tables keyed by guid and locale: SkuMetadata rows carry the SKU
 * JSON, a status and downloaded and deleted marks, while SkuStatus rows carry only JSON. Each
 * public query first runs ensureTables, so the tables are created in any database handed in on
 * first use. toMetadata rebuilds a SkuMetadata from a row's JSON and overlays whatever status and
 * mark columns the row has. SkuMetadataQueries covers the metadata table, including mark updates
 * matched by guid across every locale. SkuStatusQueries covers the pending table, whose rows come
 * back with both marks false.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pf.common.utility.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;

/**
 * The SKU tables of the live database, one row per SKU and locale: SkuMetadata holds every SKU
 * the server listed (its JSON, download status, downloaded and deleted marks); SkuStatus holds the
 * SKUs whose files are still being brought up to date.
 */
public final class SkuDao {
    private static final String METADATA = "SkuMetadata";
    private static final String STATUS = "SkuStatus";

    private SkuDao() {
    }

    private static void ensureTables(SQLiteDatabase db) {
        // The (Guid, Locale) key allows at most one row per SKU and locale, and the inserts below
        // replace that row on conflict.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + METADATA + " (Guid TEXT NOT NULL, Locale TEXT NOT NULL, Json TEXT,"
                + " Status TEXT, Downloaded INTEGER DEFAULT 0, Deleted INTEGER DEFAULT 0, PRIMARY KEY (Guid, Locale))");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + STATUS + " (Guid TEXT NOT NULL, Locale TEXT NOT NULL, Json TEXT,"
                + " PRIMARY KEY (Guid, Locale))");
    }

    /** The metadata of a row, with the row's status and marks in place of the JSON's. */
    private static SkuMetadata toMetadata(Cursor cursor) {
        try {
            // A row whose Json can't be read as a JSON object throws here and ends in the catch
            // below.
            final JSONObject json = new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("Json")));
            // SkuStatus rows have no Status, Downloaded or Deleted columns. getColumnIndex then
            // gives -1, so the overlay is skipped and both marks read false.
            final int status = cursor.getColumnIndex("Status");
            if (status >= 0 && !cursor.isNull(status)) {
                // The column's status overrides any "status" already in the JSON.
                json.put("status", cursor.getString(status));
            }
            final SkuMetadata metadata = new SkuMetadata(json, "");
            final int downloaded = cursor.getColumnIndex("Downloaded");
            metadata.setDownloaded(downloaded >= 0 && cursor.getInt(downloaded) != 0);
            final int deleted = cursor.getColumnIndex("Deleted");
            metadata.setDeleted(deleted >= 0 && cursor.getInt(deleted) != 0);
            return metadata;
        } catch (Throwable t) {
            // Any bad row yields null, which queryMetadata skips instead of failing the whole
            // query.
            Log.error("SkuDao", "bad SKU row", t);
            return null;
        }
    }

    private static List<SkuMetadata> queryMetadata(SQLiteDatabase db, String table, String where, String... args) {
        ensureTables(db);
        final List<SkuMetadata> result = new ArrayList<>();
        // The cursor is closed by try-with-resources even if reading a row throws.
        try (Cursor cursor = db.query(table, null, where, args, null, null, null)) {
            while (cursor.moveToNext()) {
                final SkuMetadata metadata = toMetadata(cursor);
                if (metadata != null) {
                    result.add(metadata);
                }
            }
        }
        return result;
    }

    private static List<String> queryGuids(SQLiteDatabase db, String where, String... args) {
        ensureTables(db);
        final List<String> guids = new ArrayList<>();
        // With a distinct query, a guid stored under several locales is listed once.
        try (Cursor cursor = db.query(true, METADATA, new String[] {"Guid"}, where, args, null, null, null, null)) {
            while (cursor.moveToNext()) {
                guids.add(cursor.getString(0));
            }
        }
        return guids;
    }

    /**
     * A count of 3 gives "?,?,?", and a count of 0 gives an empty string.
     */
    private static String placeholders(int count) {
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(i == 0 ? "?" : ",?");
        }
        return builder.toString();
    }

    /** Removes the SKUs stored under a batch download's key (the locale their rows were stored with). */
    public static void deleteByKey(SQLiteDatabase db, String key) {
        ensureTables(db);
        // Rows of both tables under that locale go.
        db.delete(METADATA, "Locale=?", new String[] {key});
        db.delete(STATUS, "Locale=?", new String[] {key});
    }

    public static final class SkuMetadataQueries {
        private SkuMetadataQueries() {
        }

        public static void insert(SQLiteDatabase db, SkuMetadata metadata, String locale, JSONObject json, String status) {
            ensureTables(db);
            final ContentValues values = new ContentValues();
            values.put("Guid", metadata.getGuid());
            values.put("Locale", locale);
            values.put("Json", json.toString());
            values.put("Status", status);
            values.put("Downloaded", metadata.isDownloaded() ? 1 : 0);
            // Deleted is not set here. Because a conflict deletes and reinserts the row,
            // re-inserting a SKU resets its deleted mark to 0.
            db.insertWithOnConflict(METADATA, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }

        /** Rewrites the SKU's JSON and status; its downloaded and deleted marks stay. */
        public static void update(SQLiteDatabase db, SkuMetadata metadata, String locale, JSONObject json, String status) {
            ensureTables(db);
            final ContentValues values = new ContentValues();
            values.put("Json", json.toString());
            values.put("Status", status);
            // If no row has this guid and locale, nothing changes and no row is inserted.
            db.update(METADATA, values, "Guid=? AND Locale=?", new String[] {metadata.getGuid(), locale});
        }

        /** The stored SKU in any state, or null. */
        public static SkuMetadata get(SQLiteDatabase db, String guid, String locale) {
            final List<SkuMetadata> rows = queryMetadata(db, METADATA, "Guid=? AND Locale=?", guid, locale);
            // The primary key leaves at most one row to return.
            return rows.isEmpty() ? null : rows.get(0);
        }

        public static SkuStatusEntry getSkuStatusEntry(SQLiteDatabase db, String guid, String locale) {
            final SkuMetadata metadata = get(db, guid, locale);
            return metadata != null ? new SkuStatusEntry(metadata.getRawMetadata(), metadata) : null;
        }

        /** The SKU if it may be shown now: enabled, not deleted and within its dates; else null. */
        public static SkuMetadata getValidSkuMetadata(SQLiteDatabase db, String guid, long now, String locale) {
            // Returns the first of at most one matching row.
            final Collection<SkuMetadata> valid = getValidSkuMetadataList(db, guid, now, false, locale);
            return valid.isEmpty() ? null : valid.iterator().next();
        }

        /**
         * The SKU's rows that may be shown now; with ignoreDates (exclusive and consultation modes)
         * its dates don't count.
         */
        public static Collection<SkuMetadata> getValidSkuMetadataList(SQLiteDatabase db, String guid, long now,
                boolean ignoreDates, String locale) {
            final List<SkuMetadata> valid = new ArrayList<>();
            // SQL drops deleted rows, and the enabled and date checks run on the rest here.
            for (SkuMetadata metadata : queryMetadata(db, METADATA, "Guid=? AND Locale=? AND Deleted=0", guid, locale)) {
                if (metadata.isEnabled() && (ignoreDates || metadata.isValidAt(now))) {
                    valid.add(metadata);
                }
            }
            return valid;
        }

        /** The guids of the locale's SKUs that are not marked deleted. */
        public static List<String> getSkuGuids(SQLiteDatabase db, String locale) {
            // Returns distinct guids of the locale, leaving out rows marked deleted.
            return queryGuids(db, "Locale=? AND Deleted=0", locale);
        }

        public static List<String> getAllIds(SQLiteDatabase db, String locale) {
            return queryGuids(db, "Locale=?", locale);
        }

        /** The guids marked deleted, whose files may go. */
        public static List<String> getRemovableIds(SQLiteDatabase db) {
            // No locale filter applies, so a guid is listed, once, if its row in any locale is
            // marked deleted.
            return queryGuids(db, "Deleted=1");
        }

        public static void updateDownloadedSkus(SQLiteDatabase db, Collection<String> guids) {
            setFlag(db, "Downloaded", 1, guids);
        }

        public static boolean markAsDeleted(SQLiteDatabase db, Collection<String> guids) {
            return setFlag(db, "Deleted", 1, guids);
        }

        public static boolean unmarkDeleted(SQLiteDatabase db, Collection<String> guids) {
            return setFlag(db, "Deleted", 0, guids);
        }

        /**
         * Matches the guid in every locale. An empty collection returns true without touching the
         * table; otherwise the result is true only if at least one row changed, so unknown guids
         * give false.
         */
        private static boolean setFlag(SQLiteDatabase db, String column, int value, Collection<String> guids) {
            ensureTables(db);
            if (guids.isEmpty()) {
                return true;
            }
            final ContentValues values = new ContentValues();
            values.put(column, value);
            // Two guids give "Guid IN (?,?)" bound to the array in collection order.
            return db.update(METADATA, values, "Guid IN (" + placeholders(guids.size()) + ")",
                    guids.toArray(new String[0])) > 0;
        }

        public static void delete(SQLiteDatabase db, String guid) {
            ensureTables(db);
            // Removes the guid's metadata rows in every locale, while its SkuStatus rows stay.
            db.delete(METADATA, "Guid=?", new String[] {guid});
        }

        public static boolean deleteAll(SQLiteDatabase db) {
            ensureTables(db);
            db.delete(METADATA, null, null);
            db.delete(STATUS, null, null);
            // The result is true whatever the deletes matched.
            return true;
        }
    }

    public static final class SkuStatusQueries {
        private SkuStatusQueries() {
        }

        public static void insert(SQLiteDatabase db, SkuMetadata metadata, String locale, JSONObject json) {
            ensureTables(db);
            final ContentValues values = new ContentValues();
            values.put("Guid", metadata.getGuid());
            values.put("Locale", locale);
            values.put("Json", json.toString());
            // Any pending row of the same guid and locale is replaced.
            db.insertWithOnConflict(STATUS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }

        public static SkuStatusEntry get(SQLiteDatabase db, String guid, String locale) {
            final SkuMetadata metadata = getMetadata(db, guid, locale);
            return metadata != null ? new SkuStatusEntry(metadata.getRawMetadata(), metadata) : null;
        }

        public static SkuMetadata getMetadata(SQLiteDatabase db, String guid, String locale) {
            // Status rows read back with downloaded and deleted false and no status overlay.
            final List<SkuMetadata> rows = queryMetadata(db, STATUS, "Guid=? AND Locale=?", guid, locale);
            return rows.isEmpty() ? null : rows.get(0);
        }

        public static boolean exists(SQLiteDatabase db, String guid, String locale) {
            return getMetadata(db, guid, locale) != null;
        }

        /** The locale's pending SKUs by guid. */
        public static Map<String, SkuMetadata> getAll(SQLiteDatabase db, String locale) {
            // Keyed by guid in row order, and each guid has at most one row within a locale.
            final Map<String, SkuMetadata> all = new LinkedHashMap<>();
            for (SkuMetadata metadata : queryMetadata(db, STATUS, "Locale=?", locale)) {
                all.put(metadata.getGuid(), metadata);
            }
            return all;
        }

        public static boolean hasSkuStatus(SQLiteDatabase db) {
            ensureTables(db);
            // A limit of "1" fetches at most one row, just to learn whether any exists.
            try (Cursor cursor = db.query(STATUS, new String[] {"Guid"}, null, null, null, null, null, "1")) {
                return cursor.moveToFirst();
            }
        }

        public static void remove(SQLiteDatabase db, String guid, String locale) {
            ensureTables(db);
            // Removes only this locale's pending row, leaving the metadata row alone.
            db.delete(STATUS, "Guid=? AND Locale=?", new String[] {guid, locale});
        }
    }
}
