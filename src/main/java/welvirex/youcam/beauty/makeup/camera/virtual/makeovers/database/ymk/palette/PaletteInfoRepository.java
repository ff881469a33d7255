package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.palette;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/** The imported palettes' info by guid (table Palette). */
public final class PaletteInfoRepository {

    private PaletteInfoRepository() {
    }

    /** A palette as the product info reads it: its guid, its SKU and its colour number. */
    public static final class PaletteInfo {
        public final String guid;
        public final String skuGuid;
        /** The template format keeps no colour number, so it is empty. */
        public final String colorNumber = "";

        PaletteInfo(String guid, String skuGuid) {
            this.guid = guid;
            this.skuGuid = skuGuid;
        }
    }

    /** Null when no palette has this guid. */
    public static PaletteInfo get(SQLiteDatabase database, String paletteGuid) {
        Cursor cursor = database.rawQuery("SELECT GUID, SkuGUID FROM Palette WHERE GUID=?", new String[]{paletteGuid});
        try {
            return cursor.moveToFirst() ? new PaletteInfo(cursor.getString(0), cursor.getString(1)) : null;
        } finally {
            cursor.close();
        }
    }
}
