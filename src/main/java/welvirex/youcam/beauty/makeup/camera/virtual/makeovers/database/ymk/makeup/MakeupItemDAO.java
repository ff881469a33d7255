/*
 * Caches each makeup item's server JSON in MakeupItem rows with ItemId, GUID and Metadata columns.
 * getById and getByGuid both go through queryOne, which parses the Metadata of the first matching
 * row into MakeupItemMetadata. save deletes the id's row before inserting, so each id keeps one
 * row.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.makeup;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pf.common.utility.Log;

import org.json.JSONObject;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.CursorHelper;

/** The makeup item cache: each item's server JSON by its id and guid (table MakeupItem). */
public final class MakeupItemDAO {
    private static final String TABLE = "MakeupItem";

    private MakeupItemDAO() {
    }

    /** Null when no item of this id is cached. */
    public static MakeupItemMetadata getById(SQLiteDatabase db, long id) {
        // The id is bound as text, the same way save writes ItemId, so 42 is matched as "42".
        return queryOne(db, "ItemId=?", String.valueOf(id));
    }

    /** Null when no item of this guid is cached. */
    public static MakeupItemMetadata getByGuid(SQLiteDatabase db, String guid) {
        return queryOne(db, "GUID=?", guid);
    }

    /** Replaces the cached item of this id. */
    public static void save(SQLiteDatabase db, long id, MakeupItemMetadata item) {
        db.delete(YmkDatabaseHelper.queryString(db, TABLE), "ItemId=?", new String[]{String.valueOf(id)});
        ContentValues values = new ContentValues();
        values.put("ItemId", String.valueOf(id));
        values.put("GUID", item.getGuid());
        // The whole server JSON is stored, so a cached item is rebuilt with every getter and its
        // image list intact.
        values.put("Metadata", item.getRawMetadata().toString());
        db.insert(YmkDatabaseHelper.queryString(db, TABLE), null, values);
    }

    public static void deleteAll(SQLiteDatabase db) {
        db.delete(YmkDatabaseHelper.queryString(db, TABLE), null, null);
    }

    private static MakeupItemMetadata queryOne(SQLiteDatabase db, String selection, String value) {
        // Only one row is read even when several match. save removes duplicates by id only, so the
        // same GUID can sit under two ids.
        Cursor cursor = db.query(TABLE, new String[]{"Metadata"}, selection, new String[]{value}, null, null, null);
        try {
            return CursorHelper.moveToFirst(cursor) ? new MakeupItemMetadata(new JSONObject(cursor.getString(0))) : null;
        } catch (Exception e) {
            // A missing "guid", an image without "url" or bad JSON is logged with the looked-up
            // value and returns null, the same as a miss.
            Log.error("MakeupItemDAO", "unreadable item " + value, e);
            return null;
        } finally {
            // finally closes the cursor after the return value is computed, and on the error path
            // too.
            cursor.close();
        }
    }
}
