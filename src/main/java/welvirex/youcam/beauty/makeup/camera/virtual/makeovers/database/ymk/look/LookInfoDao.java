package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.look;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/** Reads the Look table. */
public final class LookInfoDao {

    private LookInfoDao() {
    }

    /** The look with this GUID, or null when there is none. */
    public static LookInfo getByGuid(SQLiteDatabase db, String guid) {
        Cursor cursor = db.query("Look", new String[]{"GUID", "MakeupItemId"}, "GUID=?", new String[]{guid}, null, null, null, "1");
        try {
            if (!cursor.moveToFirst())
                return null;
            return new LookInfo(cursor.getString(0), cursor.getLong(1));
        } finally {
            cursor.close();
        }
    }
}
