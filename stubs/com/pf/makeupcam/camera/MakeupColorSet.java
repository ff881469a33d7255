// Stand-in for the maker's com.pf.makeupcam.camera.MakeupColorSet: a value type for a palette's
// colour layers (each item: pattern, palette, colour index, key and colours).
package com.pf.makeupcam.camera;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.List;

public final class MakeupColorSet {
    private final List<Item> items;

    public MakeupColorSet(List<Item> items) {
        this.items = new ArrayList<>(items);
    }

    public List<Item> getItems() {
        return items;
    }

    public static final class Item {
        private final String patternId;
        private final String paletteId;
        private final int colorIndex;
        private final int key;
        private final List<? extends YMKPrimitiveData.Color> colors;

        public Item(String patternId, String paletteId, int colorIndex, int key,
                List<? extends YMKPrimitiveData.Color> colors) {
            this.patternId = patternId;
            this.paletteId = paletteId;
            this.colorIndex = colorIndex;
            this.key = key;
            this.colors = colors;
        }

        public String getPatternId() {
            return patternId;
        }

        public String getPaletteId() {
            return paletteId;
        }

        public int getColorIndex() {
            return colorIndex;
        }

        public int getKey() {
            return key;
        }

        public List<? extends YMKPrimitiveData.Color> getColors() {
            return colors;
        }
    }
}
