package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.skuset;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.pf.common.annotation.JsonModel;

import java.util.Collections;
import java.util.List;
import java.util.EnumMap;
import java.util.Map;

/** A pattern a SKU set supports, with its metadata (thumbnail, ombre settings, color references as JSON). */
public final class SkuSetSupportedPattern {
    public enum MetadataKeys {
        THUMBNAIL, OMBRE_RANGE, OMBRE_LINE_OFFSET, COLOR_REFERENCES
    }

    /** The keys of one color reference, as the server's JSON names them. */
    public enum ColorReferenceKeys {
        palette_guid, palette_color_index, color_intensity, shine_intensity
    }

    /** One palette (color) the pattern is worn with, and its intensities (Gson model). */
    @JsonModel
    public static final class ColorReference {
        @SerializedName("palette_guid")
        public final String paletteGuid;
        @SerializedName("palette_color_index")
        public final int paletteColorIndex;
        @SerializedName("color_intensity")
        public final int colorIntensity;
        @SerializedName("shine_intensity")
        public final int shineIntensity;

        public ColorReference(String paletteGuid, int paletteColorIndex, int colorIntensity, int shineIntensity) {
            this.paletteGuid = paletteGuid;
            this.paletteColorIndex = paletteColorIndex;
            this.colorIntensity = colorIntensity;
            this.shineIntensity = shineIntensity;
        }
    }

    private final String skuSetId;
    private final String patternGuid;
    private final Map<MetadataKeys, String> metadata;

    private SkuSetSupportedPattern(Builder builder) {
        skuSetId = builder.skuSetId;
        patternGuid = builder.patternGuid;
        metadata = Collections.unmodifiableMap(new EnumMap<>(builder.metadata));
    }

    public String getSkuSetId() {
        return skuSetId;
    }

    public String getPatternGuid() {
        return patternGuid;
    }

    public Map<MetadataKeys, String> getMetadata() {
        return metadata;
    }

    /** The pattern's metadata strings (thumbnail, ombre range and line offset), each null when not stored. */
    public MetadataValues getMetadataValues() {
        return new MetadataValues(metadata.get(MetadataKeys.THUMBNAIL), metadata.get(MetadataKeys.OMBRE_RANGE),
                metadata.get(MetadataKeys.OMBRE_LINE_OFFSET));
    }

    /** The metadata of a supported pattern, one field per key. */
    public static final class MetadataValues {
        public final String THUMBNAIL;
        public final String OMBRE_RANGE;
        public final String OMBRE_LINE_OFFSET;

        public MetadataValues(String thumbnail, String ombreRange, String ombreLineOffset) {
            this.THUMBNAIL = thumbnail;
            this.OMBRE_RANGE = ombreRange;
            this.OMBRE_LINE_OFFSET = ombreLineOffset;
        }
    }

    /** The pattern's color references, read from the metadata's JSON; empty when it holds none. */
    public List<ColorReference> getColorReferences() {
        List<ColorReference> references = new Gson().fromJson(metadata.get(MetadataKeys.COLOR_REFERENCES),
                new TypeToken<List<ColorReference>>() {
                }.getType());
        return references != null ? references : Collections.<ColorReference>emptyList();
    }

    public static final class Builder {
        private final String skuSetId;
        private String patternGuid = "";
        private final Map<MetadataKeys, String> metadata = new EnumMap<>(MetadataKeys.class);

        public Builder(String skuSetId) {
            this.skuSetId = skuSetId;
        }

        /** A builder holding a copy of the pattern: its set, guid and metadata. */
        public Builder(SkuSetSupportedPattern pattern) {
            this(pattern.getSkuSetId());
            setPatternGuid(pattern.getPatternGuid()).setMetadata(pattern.getMetadata());
        }

        public Builder setPatternGuid(String patternGuid) {
            this.patternGuid = patternGuid;
            return this;
        }

        public Builder setMetadata(Map<MetadataKeys, String> metadata) {
            this.metadata.putAll(metadata);
            return this;
        }

        public SkuSetSupportedPattern build() {
            return new SkuSetSupportedPattern(this);
        }
    }
}
