// Stand-in for the maker's com.pf.makeupcam.camera.MultiColorParams: a value type for the engine's
// multi-colour (hair dye, ombre) parameters: one colour entry per palette, ombre line and range.
package com.pf.makeupcam.camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MultiColorParams {
    public final List<ColorEntry> colorEntries;
    public final float ombreLineOffset;
    public final float ombreRange;
    public final int colorIntensity;
    public final int shineIntensity;
    public final boolean clockwise;
    public final boolean colorSwitched;
    public final Object hairDyeMode;

    private MultiColorParams(Builder b) {
        colorEntries = b.colorEntries;
        ombreLineOffset = b.ombreLineOffset;
        ombreRange = b.ombreRange;
        colorIntensity = b.colorIntensity;
        shineIntensity = b.shineIntensity;
        clockwise = b.clockwise;
        colorSwitched = b.colorSwitched;
        hairDyeMode = b.hairDyeMode;
    }

    /** A palette guid with its value (a colour, a pattern drawable...) and intensity (-1: none). */
    public static final class ColorEntry {
        public final String paletteGuid;
        public final Object value;
        public final int intensity;

        ColorEntry(String paletteGuid, Object value, int intensity) {
            this.paletteGuid = paletteGuid;
            this.value = value;
            this.intensity = intensity;
        }
    }

    /** Pairs guids with values by index; a guid missing for a value repeats the last guid. */
    public static List<ColorEntry> toColorEntries(List<String> guids, List<?> values) {
        return toColorEntriesWithIntensities(guids, values, Collections.<Integer>emptyList());
    }

    public static List<ColorEntry> toColorEntriesWithIntensities(List<String> guids, List<?> values, List<Integer> intensities) {
        List<ColorEntry> entries = new ArrayList<>();
        for (int i = 0; i < values.size(); i++) {
            String guid = guids.isEmpty() ? "" : guids.get(Math.min(i, guids.size() - 1));
            int intensity = i < intensities.size() ? intensities.get(i) : -1;
            entries.add(new ColorEntry(guid, values.get(i), intensity));
        }
        return entries;
    }

    public static final class Builder {
        private List<ColorEntry> colorEntries = Collections.emptyList();
        private float ombreLineOffset;
        private float ombreRange;
        private int colorIntensity;
        private int shineIntensity;
        private boolean clockwise;
        private boolean colorSwitched;
        private Object hairDyeMode;

        public Builder setColorEntries(List<ColorEntry> entries) {
            colorEntries = entries;
            return this;
        }

        public Builder setOmbreLineOffset(float offset) {
            ombreLineOffset = offset;
            return this;
        }

        public Builder setOmbreRange(float range) {
            ombreRange = range;
            return this;
        }

        public Builder setColorIntensity(float intensity) {
            colorIntensity = Math.round(intensity);
            return this;
        }

        public Builder setShineIntensity(float intensity) {
            shineIntensity = Math.round(intensity);
            return this;
        }

        public Builder setClockwise(boolean clockwise) {
            this.clockwise = clockwise;
            return this;
        }

        public Builder setColorSwitched(boolean switched) {
            colorSwitched = switched;
            return this;
        }

        public Builder setHairDyeMode(Object mode) {
            hairDyeMode = mode;
            return this;
        }

        public MultiColorParams build() {
            return new MultiColorParams(this);
        }
    }
}
