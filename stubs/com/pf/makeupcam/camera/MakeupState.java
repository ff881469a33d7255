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

    /** One region: its pattern, palette, colours and which colour and shape it uses. */
    public static final class MakeupRegion {
        private final String patternGuid;
        private final String paletteGuid;
        private final List<YMKPrimitiveData.Color> colors;
        private final ItemSubType subType;
        private final int colorIndex;
        private final int shapeIndex;
        private final int blendIndex;

        public MakeupRegion(String patternGuid, String paletteGuid, List<? extends YMKPrimitiveData.Color> colors,
                ItemSubType subType, int colorIndex, int shapeIndex, boolean blend) {
            this.patternGuid = patternGuid;
            this.paletteGuid = paletteGuid;
            this.colors = new ArrayList<>(colors);
            this.subType = subType;
            this.colorIndex = colorIndex;
            this.shapeIndex = shapeIndex;
            this.blendIndex = blend ? shapeIndex : -1;
        }

        public MakeupRegion(String patternGuid, String paletteGuid, YMKPrimitiveData.Color color,
                ItemSubType subType, int shapeIndex, int colorIndex) {
            this.patternGuid = patternGuid;
            this.paletteGuid = paletteGuid;
            this.colors = Collections.singletonList(color);
            this.subType = subType;
            this.colorIndex = colorIndex;
            this.shapeIndex = shapeIndex;
            this.blendIndex = -1;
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

        public ItemSubType getSubType() {
            return subType;
        }

        public int getColorIndex() {
            return colorIndex;
        }

        public int getShapeIndex() {
            return shapeIndex;
        }

        public int getBlendIndex() {
            return blendIndex;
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
