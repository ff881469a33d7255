package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;

/** Looks that a user made. */
public final class UserMadeLookUtils {

    private UserMadeLookUtils() {
    }

    /**
     * A look that a user made and shared, downloaded here: it is kept as a downloaded look, not as one that this
     * user made.
     */
    public static void handleDownloaded(String lookGuid) {
        SQLiteDatabase database = YmkDatabaseHelper.getWritableDatabase2();
        ContentValues values = new ContentValues();
        values.put("Type", PanelDataCenter.LookType.NATURAL.getKey());
        database.update(YmkDatabaseHelper.queryString(database, "Look"), values, "GUID=? AND Type=?",
                new String[]{lookGuid, PanelDataCenter.LookType.USERMADE.getKey()});
    }
}
