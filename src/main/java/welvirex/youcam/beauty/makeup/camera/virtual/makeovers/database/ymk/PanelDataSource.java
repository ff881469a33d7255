package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;


import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.PatternInfo;

import java.util.ArrayList;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;

/** The saved panel states and the pattern-palette links of the YMK database. */
public final class PanelDataSource {

    private PanelDataSource() {
    }

    /** A saved panel state: the palette (value) last chosen for a pattern (key). */
    public static class PanelDataState {
        private final String key;
        private final String value;

        public PanelDataState(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        /** A palette's saved look settings (color mode, shine, brow shape...). */
        public static class PaletteInfo {
        }
    }

    public static final class PatternQuery {

        private PatternQuery() {
        }

        public static List<PanelDataState> queryAll(SQLiteDatabase database) {
            List<PanelDataState> states = new ArrayList<>();
            Cursor cursor = database.query("PanelData", new String[]{"Key", "Value"}, null, null, null, null, null);
            try {
                while (cursor.moveToNext())
                    states.add(new PanelDataState(cursor.getString(0), cursor.getString(1)));
            } finally {
                cursor.close();
            }
            return states;
        }

        /** Writes the state back, replacing any state saved for the same key. */
        public static void restore(SQLiteDatabase database, PanelDataState state) {
            String table = YmkDatabaseHelper.queryString(database, "PanelData");
            database.delete(table, "Key=?", new String[]{state.getKey()});
            ContentValues values = new ContentValues();
            values.put("Key", state.getKey());
            values.put("Value", state.getValue());
            database.insertOrThrow(table, null, values);
        }

        /** The palettes linked to the pattern, from the given source or from any when it is null. */
        public static List<String> getPaletteGuids(SQLiteDatabase database, String patternGuid, YMKPrimitiveData.SourceType source) {
            return source == null
                    ? queryStrings(database, "SELECT PaletteGUID FROM PatternPalette WHERE PatternGUID=?", patternGuid)
                    : queryStrings(database, "SELECT PaletteGUID FROM PatternPalette WHERE PatternGUID=? AND Source=?", patternGuid, source.name());
        }

        private static List<String> queryStrings(SQLiteDatabase database, String sql, String... args) {
            List<String> values = new ArrayList<>();
            Cursor cursor = database.rawQuery(sql, args);
            try {
                while (cursor.moveToNext())
                    values.add(cursor.getString(0));
            } finally {
                cursor.close();
            }
            return values;
        }

        /** The patterns linked to the palette, from the given source or from any when it is null. */
        public static List<String> getPatternGuids(SQLiteDatabase database, String paletteGuid, YMKPrimitiveData.SourceType source) {
            return source == null
                    ? queryStrings(database, "SELECT PatternGUID FROM PatternPalette WHERE PaletteGUID=?", paletteGuid)
                    : queryStrings(database, "SELECT PatternGUID FROM PatternPalette WHERE PaletteGUID=? AND Source=?", paletteGuid, source.name());
        }
    }

    /** The imported patterns' info by guid. */
    public static final class PanelInfoRepository {

        private PanelInfoRepository() {
        }

        /** Null when no pattern has this guid. */
        public static PatternInfo get(SQLiteDatabase database, String patternGuid) {
            Cursor cursor = database.rawQuery("SELECT GUID, Name, is_premium FROM Pattern WHERE GUID=?", new String[]{patternGuid});
            try {
                return cursor.moveToFirst() ? new PatternInfo(cursor.getString(0), cursor.getString(1), cursor.getInt(2) != 0) : null;
            } finally {
                cursor.close();
            }
        }
    }
}
