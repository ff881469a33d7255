/*
 * Keeps the signed-in account's contest entries as JSON text rows in AccountMakeup, one per look
 * guid in the ContestGUID column. queryByIds reads several looks in one query, save deletes and
 * then inserts so that a guid keeps a single row, and deleteAll clears the table.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.account;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pf.common.utility.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.ContestListResponse;

/** The signed-in account's contest entries, by the guid of the look entered (table AccountMakeup). */
public final class AccountMakeupDAO {
    private static final String TABLE = "AccountMakeup";

    private AccountMakeupDAO() {
    }

    /** The stored entries of these looks; looks without one are left out. */
    public static List<ContestListResponse.ContestItem> queryByIds(SQLiteDatabase db, List<String> lookGuids) {
        // An empty list returns a fresh empty list and skips the database.
        if (lookGuids.isEmpty()) {
            return new ArrayList<>();
        }
        // Builds one placeholder per guid, so three guids give "?,?,?". The guids are bound in
        // list order as arguments and are never pasted into the SQL.
        String marks = String.join(",", Collections.nCopies(lookGuids.size(), "?"));
        List<ContestListResponse.ContestItem> items = new ArrayList<>();
        // try-with-resources closes the cursor on every path, including the catch.
        try (Cursor cursor = db.query(TABLE, new String[]{"JsonString"}, "ContestGUID IN (" + marks + ")", lookGuids.toArray(new String[0]), null, null, null)) {
            while (cursor.moveToNext()) {
                items.add(new ContestListResponse.ContestItem(new JSONObject(cursor.getString(0))));
            }
        } catch (Exception e) {
            // A bad JSON row or a query error stops the read at that point. Entries parsed before
            // it are still returned, so the result can be shorter than the stored set.
            Log.error("AccountMakeupDAO", "unreadable entry", e);
        }
        return items;
    }

    /** Replaces the stored entry of the item's look. */
    public static void save(SQLiteDatabase db, ContestListResponse.ContestItem item) {
        // The delete keys on item.lookGuid, so a second save of the same look replaces its row
        // instead of adding another.
        db.delete(YmkDatabaseHelper.queryString(db, TABLE), "ContestGUID=?", new String[]{item.lookGuid});
        db.insert(YmkDatabaseHelper.queryString(db, TABLE), null, item.toContentValues());
    }

    public static void deleteAll(SQLiteDatabase db) {
        db.delete(YmkDatabaseHelper.queryString(db, TABLE), null, null);
    }
}
