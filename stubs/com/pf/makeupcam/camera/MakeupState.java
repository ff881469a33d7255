// Stand-in for the maker's com.pf.makeupcam.camera.MakeupState: a value type for the face contour
// state the engine draws: a highlight region, a contour region and one intensity.
package com.pf.makeupcam.camera;

import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MakeupState {
    private final MakeupRegion highlightRegion;
    private final MakeupRegion contourRegion;
    private final int intensity;

    private MakeupState(MakeupStateBuilder builder) {
        highlightRegion = builder.highlightRegion;
        contourRegion = builder.contourRegion;
        intensity = builder.intensity;
    }

    public MakeupRegion getHighlightRegion() {
        return highlightRegion;
    }

    public MakeupRegion getContourRegion() {
        return contourRegion;
    }

    public int getIntensity() {
        return intensity;
    }

    /** Which regions the state draws: 0 none, 1 highlight, 2 contour, 3 both. */
    public int getContourMode() {
        return (highlightRegion != null ? 1 : 0) | (contourRegion != null ? 2 : 0);
    }

    /**
     * One region: its pattern, palette and colours, which region of the pattern it is (0 highlight,
     * 1 contour; -1 unset), which colour it uses, and whether it is the feature's default item.
     */
    public static final class MakeupRegion {
        private final String patternGuid;
        private final String paletteGuid;
        private List<YMKPrimitiveData.Color> colors;
        private final ItemSubType subType;
        private final int colorIndex;
        private final int shapeIndex;
        private final boolean defaultItem;

        public MakeupRegion(String patternGuid, String paletteGuid, List<? extends YMKPrimitiveData.Color> colors,
                ItemSubType subType, int shapeIndex, int colorIndex, boolean defaultItem) {
            this.patternGuid = patternGuid;
            this.paletteGuid = paletteGuid;
            this.colors = new ArrayList<>(colors);
            this.subType = subType;
            this.colorIndex = colorIndex;
            this.shapeIndex = shapeIndex;
            this.defaultItem = defaultItem;
        }

        public MakeupRegion(String patternGuid, String paletteGuid, YMKPrimitiveData.Color color,
                ItemSubType subType, int shapeIndex, int colorIndex, boolean defaultItem) {
            this(patternGuid, paletteGuid, Collections.singletonList(color), subType, shapeIndex, colorIndex, defaultItem);
        }

        public String getPatternGuid() {
            return patternGuid;
        }

        public String getPaletteGuid() {
            return paletteGuid;
        }

        public List<YMKPrimitiveData.Color> getColors() {
            return colors;
        }

        public void setColors(List<? extends YMKPrimitiveData.Color> colors) {
            this.colors = new ArrayList<>(colors);
        }

        public boolean isDefaultItem() {
            return defaultItem;
        }

        public ItemSubType getSubType() {
            return subType;
        }

        public int getColorIndex() {
            return colorIndex;
        }

        public int getShapeIndex() {
            return shapeIndex;
        }

        /** The region the colour blends into: the region's own. */
        public int getBlendIndex() {
            return shapeIndex;
        }

        /** The id of the makeup item: the position of the pattern's shape. */
        public int getMakeupId() {
            return shapeIndex;
        }
    }

    public static final class MakeupStateBuilder {
        private MakeupRegion highlightRegion;
        private MakeupRegion contourRegion;
        private int intensity = 50;

        public MakeupStateBuilder setHighlightRegion(MakeupRegion region) {
            highlightRegion = region;
            return this;
        }

        public MakeupStateBuilder setContourRegion(MakeupRegion region) {
            contourRegion = region;
            return this;
        }

        public MakeupStateBuilder setIntensity(int intensity) {
            this.intensity = intensity;
            return this;
        }

        public MakeupState build() {
            return new MakeupState(this);
        }
    }
}
