/*
 * Caches the films of each beauty-tip category as JSON text through CursorHelper under the kind
 * "BeautyTipFilm". The category id, as text, groups the rows, and the film's index is passed both
 * as a number and as text.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.beautytip;

import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;

import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.CursorHelper;

/** The cached films of each beauty-tip category, by their index in the category's list. */
public final class BeautyFilmMetadataDAO {
    private static final String KIND = "BeautyTipFilm";

    private BeautyFilmMetadataDAO() {
    }

    /** Null when no film is cached at this index. */
    public static BeautyTipFilm query(SQLiteDatabase db, long index, long categoryId) {
        // The index is matched as text in the Position column, for example index 3 as "3". Only
        // the first matching row is read.
        List<String> rows = CursorHelper.queryJson(db, KIND, String.valueOf(categoryId), "Position", String.valueOf(index));
        try {
            return rows.isEmpty() ? null : new BeautyTipFilm(new JSONObject(rows.get(0)));
        } catch (Exception e) {
            // Unreadable JSON, or JSON without a numeric filmId, gives null, the same as an empty
            // cache.
            return null;
        }
    }

    public static void save(SQLiteDatabase db, long index, long categoryId, BeautyTipFilm film) {
        CursorHelper.saveJson(db, KIND, String.valueOf(categoryId), index, String.valueOf(index), film.toJson().toString());
    }

    public static void deleteAll(SQLiteDatabase db, long categoryId) {
        CursorHelper.deleteJson(db, KIND, String.valueOf(categoryId));
    }
}
