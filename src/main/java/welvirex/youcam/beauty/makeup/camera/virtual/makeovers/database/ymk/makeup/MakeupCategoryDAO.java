package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.makeup;

import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;

import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.CursorHelper;

/** The cached makeup categories, by id. */
public final class MakeupCategoryDAO {
    private static final String KIND = "MakeupCategory";

    private MakeupCategoryDAO() {
    }

    /** Null when no category of this id is cached. */
    public static MakeupCategory query(SQLiteDatabase db, long id) {
        List<String> rows = CursorHelper.queryJson(db, KIND, "", "ItemId", String.valueOf(id));
        try {
            return rows.isEmpty() ? null : new MakeupCategory(new JSONObject(rows.get(0)));
        } catch (Exception e) {
            return null;
        }
    }

    /** Replaces the cached category of this id. */
    public static void save(SQLiteDatabase db, long id, MakeupCategory category) {
        CursorHelper.saveJson(db, KIND, "", 0, String.valueOf(id), category.toJson().toString());
    }

    public static void deleteAll(SQLiteDatabase db) {
        CursorHelper.deleteJson(db, KIND, null);
    }
}
