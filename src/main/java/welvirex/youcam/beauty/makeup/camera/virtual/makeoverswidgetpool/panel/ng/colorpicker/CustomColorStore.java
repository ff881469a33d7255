/*
 * Keeps, for the whole process, a map from a palette and sub-palette key to a list of entries, one
 * for each pattern. save replaces the entry with the same pattern or appends a new one, so the
 * first entry saved for a key stays at index 0 and getEntry returns it. markApplied drops a
 * pattern's entry only when it is not that first one, while removeEntries and reset drop whole
 * keys. The overloads without a sub-palette pass null, which makes the same key as an empty
 * sub-palette. The map is guarded by the instance lock, which each overload that reads or changes
 * it takes.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.PanelDataSource;

/**
 * The colors that a palette had before the color picker changed them, kept per palette (and
 * sub-palette) and pattern while the app runs, so that a reset or a compare can show them again.
 * The first entry of a palette is its original one.
 */
public final class CustomColorStore {

    /**
     * One store for the app, reached through getInstance.
     */
    private static final CustomColorStore INSTANCE = new CustomColorStore();

    /** palette key -> entries in the order they were saved. */
    private final Map<String, List<Entry>> entries = new HashMap<>();

    private CustomColorStore() {
    }

    public static CustomColorStore getInstance() {
        return INSTANCE;
    }

    /**
     * Example: palette "p1" with a null or empty sub-palette both give "p1" plus a newline, so the
     * two share one list; a null palette guid becomes the text "null".
     */
    private static String paletteKey(String paletteGuid, String subPaletteGuid) {
        return paletteGuid + '\n' + (subPaletteGuid == null ? "" : subPaletteGuid);
    }

    /** Keeps the entry, in place of one with the same palette, sub-palette and pattern. */
    public synchronized void save(Entry entry) {
        // The list for a key is created on the first save to it.
        List<Entry> list = entries.get(paletteKey(entry.paletteGuid, entry.subPaletteGuid));
        if (list == null) {
            list = new ArrayList<>();
            entries.put(paletteKey(entry.paletteGuid, entry.subPaletteGuid), list);
        }
        // Matching uses Objects.equals, so an entry with a null pattern is found by a null pattern
        // guid.
        Entry old = find(list, entry.patternGuid);
        if (old == null) {
            list.add(entry);
        } else {
            // The new entry takes the old one's place; replacing the entry at index 0 makes the
            // new one the original. Example: [A(x), B(y)] saved with C(x) becomes [C, B].
            list.set(list.indexOf(old), entry);
        }
    }

    /**
     * Returns the first entry with the pattern, or null for a missing list or no match.
     */
    private static Entry find(List<Entry> list, String patternGuid) {
        if (list != null) {
            for (Entry entry : list) {
                if (Objects.equals(entry.patternGuid, patternGuid)) {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * Not synchronized itself; the lock is taken by the three-argument overload it calls.
     */
    public boolean contains(String paletteGuid, String patternGuid) {
        return contains(paletteGuid, patternGuid, null);
    }

    public synchronized boolean contains(String paletteGuid, String patternGuid, String subPaletteGuid) {
        return find(entries.get(paletteKey(paletteGuid, subPaletteGuid)), patternGuid) != null;
    }

    /** The colors kept for the palette and pattern, or an empty list. */
    public List<YMKPrimitiveData.Color> getColors(String paletteGuid, String patternGuid) {
        return getColors(paletteGuid, patternGuid, null);
    }

    public synchronized List<YMKPrimitiveData.Color> getColors(String paletteGuid, String patternGuid, String subPaletteGuid) {
        Entry entry = find(entries.get(paletteKey(paletteGuid, subPaletteGuid)), patternGuid);
        // Returns the entry's own unmodifiable list; the empty case is immutable as well, so
        // callers copy before changing either.
        return entry == null ? Collections.emptyList() : entry.colors;
    }

    /** The original entry of the palette, or null. */
    public Entry getEntry(String paletteGuid) {
        return getEntry(paletteGuid, null);
    }

    public synchronized Entry getEntry(String paletteGuid, String subPaletteGuid) {
        List<Entry> list = entries.get(paletteKey(paletteGuid, subPaletteGuid));
        // The first entry saved for the key, even when later saves added other patterns.
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    /** The pattern's picked colors are applied: its entry goes, unless it is the palette's original. */
    public void markApplied(String paletteGuid, String patternGuid) {
        markApplied(paletteGuid, patternGuid, null);
    }

    public synchronized void markApplied(String paletteGuid, String patternGuid, String subPaletteGuid) {
        List<Entry> list = entries.get(paletteKey(paletteGuid, subPaletteGuid));
        Entry entry = find(list, patternGuid);
        // Index 0 is never removed. Example: with [A(x), B(y)], applying x changes nothing and
        // applying y leaves [A]; an unknown pattern is ignored.
        if (entry != null && list.indexOf(entry) > 0) {
            list.remove(entry);
        }
    }

    public void removeEntries(String paletteGuid) {
        removeEntries(paletteGuid, null);
    }

    public synchronized void removeEntries(String paletteGuid, String subPaletteGuid) {
        // Drops only this sub-palette's key; other sub-palettes of the same palette keep their
        // entries.
        entries.remove(paletteKey(paletteGuid, subPaletteGuid));
    }

    /** Forgets every entry, as when the skus are downloaded again. */
    public synchronized void reset() {
        entries.clear();
    }

    public static final class Entry {
        private final BeautyMode beautyMode;
        private final String paletteGuid;
        private final String patternGuid;
        private final String subPaletteGuid;
        private final List<YMKPrimitiveData.Color> colors;
        private final PanelDataSource.PanelDataState.PaletteInfo paletteInfo;

        private Entry(Builder builder) {
            beautyMode = builder.beautyMode;
            paletteGuid = builder.paletteGuid;
            patternGuid = builder.patternGuid;
            subPaletteGuid = builder.subPaletteGuid;
            // The colours are copied when the entry is built, so later changes to the list given
            // to the builder do not reach the entry; a null list becomes empty.
            colors = builder.colors == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(builder.colors));
            paletteInfo = builder.paletteInfo;
        }

        public BeautyMode getBeautyMode() {
            return beautyMode;
        }

        public String getPaletteGuid() {
            return paletteGuid;
        }

        public String getPatternGuid() {
            return patternGuid;
        }

        public String getSubPaletteGuid() {
            return subPaletteGuid;
        }

        public List<YMKPrimitiveData.Color> getColors() {
            return colors;
        }

        public PanelDataSource.PanelDataState.PaletteInfo getPaletteInfo() {
            return paletteInfo;
        }

        /**
         * Every field is optional and left null when unset; a null palette guid still files the
         * entry under the key built from "null".
         */
        public static final class Builder {
            private BeautyMode beautyMode;
            private String paletteGuid;
            private String patternGuid;
            private String subPaletteGuid;
            private List<YMKPrimitiveData.Color> colors;
            private PanelDataSource.PanelDataState.PaletteInfo paletteInfo;

            public Builder setBeautyMode(BeautyMode beautyMode) {
                this.beautyMode = beautyMode;
                return this;
            }

            public Builder setPaletteGuid(String paletteGuid) {
                this.paletteGuid = paletteGuid;
                return this;
            }

            public Builder setPatternGuid(String patternGuid) {
                this.patternGuid = patternGuid;
                return this;
            }

            public Builder setSubPaletteGuid(String subPaletteGuid) {
                this.subPaletteGuid = subPaletteGuid;
                return this;
            }

            public Builder setColors(List<YMKPrimitiveData.Color> colors) {
                this.colors = colors;
                return this;
            }

            public Builder setPaletteInfo(PanelDataSource.PanelDataState.PaletteInfo paletteInfo) {
                this.paletteInfo = paletteInfo;
                return this;
            }

            /**
             * Each call builds a separate entry from the builder's current values, so one builder
             * can make several entries.
             */
            public Entry build() {
                return new Entry(this);
            }
        }
    }
}
