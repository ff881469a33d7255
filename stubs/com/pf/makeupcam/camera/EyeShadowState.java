// Stand-in for the maker's com.pf.makeupcam.camera.EyeShadowState: a value type for the eye shadow
// the engine draws, one colour item per layer.
package com.pf.makeupcam.camera;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.List;

public final class EyeShadowState {
    private final List<ColorItem> colorItems;

    public EyeShadowState(List<ColorItem> colorItems) {
        this.colorItems = new ArrayList<>(colorItems);
    }

    public List<ColorItem> getColorItems() {
        return colorItems;
    }

    public static final class ColorItem {
        private final String patternId;
        private final String paletteId;
        private final String colorId;
        private final List<YMKPrimitiveData.Color> colors;
        private final int intensity;
        private final int shimmer;

        public ColorItem(String patternId, String paletteId, String colorId, List<YMKPrimitiveData.Color> colors,
                int intensity, int shimmer) {
            this.patternId = patternId;
            this.paletteId = paletteId;
            this.colorId = colorId;
            this.colors = colors;
            this.intensity = intensity;
            this.shimmer = shimmer;
        }

        public String getPatternId() {
            return patternId;
        }

        public String getPaletteId() {
            return paletteId;
        }

        public String getColorId() {
            return colorId;
        }

        public List<YMKPrimitiveData.Color> getColors() {
            return colors;
        }

        public int getIntensity() {
            return intensity;
        }

        public int getShimmer() {
            return shimmer;
        }
    }
}
