/*
 * Caches the beauty-tip categories as JSON text through CursorHelper under the kind
 * "BeautyTipCategory" with an empty group. Each row carries the category's server position and its
 * id as text.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.beautytip;

import android.database.sqlite.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.CursorHelper;

/** The cached beauty-tip categories, in their server order. */
public final class CategoryMetadataDAO {
    private static final String KIND = "BeautyTipCategory";

    private CategoryMetadataDAO() {
    }

    public static void save(SQLiteDatabase db, long position, BeautyTipCategory category) {
        // The position is passed as the number and the category id as the text key, for example
        // position 2 with id 17 as "17".
        CursorHelper.saveJson(db, KIND, "", position, String.valueOf(category.getId()), category.toJson().toString());
    }

    public static Collection<BeautyTipCategory> queryAll(SQLiteDatabase db) {
        List<BeautyTipCategory> categories = new ArrayList<>();
        try {
            // Null column and value put no filter on the rows, so every cached category of the
            // kind is read.
            for (String json : CursorHelper.queryJson(db, KIND, "", null, null))
                categories.add(new BeautyTipCategory(new JSONObject(json)));
        } catch (JSONException e) {
            // Unlike the film and makeup lookups, which give null, one unreadable row fails the
            // whole read with an unchecked exception.
            throw new IllegalStateException(e);
        }
        return categories;
    }

    public static void deleteAll(SQLiteDatabase db) {
        CursorHelper.deleteJson(db, KIND, null);
    }
}
