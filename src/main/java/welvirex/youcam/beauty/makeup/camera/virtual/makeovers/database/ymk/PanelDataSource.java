package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;


import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.PatternInfo;

import java.util.ArrayList;
import java.util.Arrays;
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

        /** The palette info of a pair that has none saved: every value unset. */
        public static final PaletteInfo EMPTY = new PaletteInfo("", "", "", "", "", "", "", "", "", "", "", "", "", "");

        /**
         * A palette's saved look settings, as the panels write them: fourteen values, blank when
         * unset. Slots 0-4 and 13 hold the colour and its shimmer (colour, gloss, shimmer colour,
         * intensity, granularity ... density); slots 5-12 the kind's own values: a lipstick's type and
         * texture (5, 6); a brow's arch, thickness, left-right, top-bottom, shape, mode, brow
         * left-right and top-bottom in the edit panel, and mode, x, width, height, y (5-9) and
         * intensity (12) in the live panel; a hair colour's item types, index list, colour
         * intensities and shine intensities (5-8) as comma-separated lists.
         */
        public static class PaletteInfo {
            private static final int UNSET = -1000;
            private final String[] values;

            public PaletteInfo(String... values) {
                this.values = Arrays.copyOf(values, 14);
            }

            String[] getValues() {
                String[] texts = new String[values.length];
                for (int i = 0; i < texts.length; i++)
                    texts[i] = text(i);
                return texts;
            }

            /** The same values with the colour (slot 0) replaced. */
            public PaletteInfo withColor(String color) {
                String[] copy = getValues();
                copy[0] = color;
                return new PaletteInfo(copy);
            }

            private String text(int slot) {
                return values[slot] == null ? "" : values[slot];
            }

            private int number(int slot, int unset) {
                return TextUtils.isEmpty(values[slot]) ? unset : Integer.parseInt(values[slot].trim());
            }

            public int getColor() {
                return number(0, YMKPrimitiveData.DEFAULT_COLOR);
            }

            public int getGloss() {
                return number(1, 0);
            }

            public int getShimmerColor() {
                return number(2, 0);
            }

            public int getShimmerIntensity() {
                return number(3, 0);
            }

            public int getShimmerGranularity() {
                return number(4, 0);
            }

            public int getShimmerDensity() {
                return number(13, 0);
            }

            public int getLipstickType() {
                return number(5, 0);
            }

            public int getTextureId() {
                return number(6, 0);
            }

            public int getArch() {
                return number(5, UNSET);
            }

            public int getThickness() {
                return number(6, UNSET);
            }

            public int getLeftRight() {
                return number(7, UNSET);
            }

            public int getTopBottom() {
                return number(8, UNSET);
            }

            public int getShape() {
                return number(9, -1);
            }

            public int getEyebrowMode() {
                return number(10, -1);
            }

            public int getBrowLeftRight() {
                return number(11, UNSET);
            }

            public int getBrowTopBottom() {
                return number(12, UNSET);
            }

            public int getMode() {
                return number(5, -1);
            }

            public int getPositionX() {
                return number(6, UNSET);
            }

            public int getWidth() {
                return number(7, UNSET);
            }

            public int getHeight() {
                return number(8, UNSET);
            }

            public int getPositionY() {
                return number(9, UNSET);
            }

            public int getIntensity() {
                return number(12, UNSET);
            }

            public String getItemTypes() {
                return text(5);
            }

            public String getIndexList() {
                return text(6);
            }

            public String getColorIntensities() {
                return text(7);
            }

            public String getShineIntensityText() {
                return TextUtils.isEmpty(values[8]) ? String.valueOf(UNSET) : text(8); // unset: one number, not the pair the hair dye takes
            }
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

        /** The palette info saved for the pair, or EMPTY when none is. */
        public static PanelDataState.PaletteInfo getPaletteInfo(SQLiteDatabase database, String patternGuid, String paletteGuid) {
            createPaletteInfoTable(database);
            List<String> saved = queryStrings(database, "SELECT Info FROM PaletteInfo WHERE PatternGUID=? AND PaletteGUID=?", patternGuid, paletteGuid);
            if (saved.isEmpty())
                return PanelDataState.EMPTY;
            try {
                JSONArray array = new JSONArray(saved.get(0));
                String[] values = new String[array.length()];
                for (int i = 0; i < values.length; i++)
                    values[i] = array.getString(i);
                return new PanelDataState.PaletteInfo(values);
            } catch (JSONException e) {
                return PanelDataState.EMPTY;
            }
        }

        /** Saves the palette info of the pair, replacing the one saved before. */
        public static void savePaletteInfo(SQLiteDatabase database, String patternGuid, String paletteGuid, PanelDataState.PaletteInfo info) {
            createPaletteInfoTable(database);
            database.delete("PaletteInfo", "PatternGUID=? AND PaletteGUID=?", new String[]{patternGuid, paletteGuid});
            ContentValues values = new ContentValues();
            values.put("PatternGUID", patternGuid);
            values.put("PaletteGUID", paletteGuid);
            values.put("Info", new JSONArray(Arrays.asList(info.getValues())).toString());
            database.insertOrThrow("PaletteInfo", null, values);
        }

        private static void createPaletteInfoTable(SQLiteDatabase database) {
            database.execSQL("CREATE TABLE IF NOT EXISTS PaletteInfo (_id INTEGER PRIMARY KEY AUTOINCREMENT, PatternGUID TEXT, PaletteGUID TEXT, Info TEXT)");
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

        /**
         * The same; the templates store no sub palette, pattern positions or supported modes, so
         * those narrow nothing.
         */
        public static List<String> getPatternGuids(SQLiteDatabase database, String paletteGuid, String subPaletteGuid,
                List<Integer> positions, YMKPrimitiveData.SourceType source, List<YMKPrimitiveData.TextureSupportedMode> modes) {
            return getPatternGuids(database, paletteGuid, source);
        }
    }

    /** The imported patterns' info by guid. */
    public static final class PanelInfoRepository {

        private PanelInfoRepository() {
        }

        /** The info of the SKU's patterns. */
        public static List<PatternInfo> getBySku(SQLiteDatabase database, String skuGuid) {
            List<PatternInfo> infos = new ArrayList<>();
            Cursor cursor = database.rawQuery("SELECT GUID, Name, is_premium FROM Pattern WHERE SkuGUID=?", new String[]{skuGuid});
            try {
                while (cursor.moveToNext())
                    infos.add(new PatternInfo(cursor.getString(0), cursor.getString(1), cursor.getInt(2) != 0));
            } finally {
                cursor.close();
            }
            return infos;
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
