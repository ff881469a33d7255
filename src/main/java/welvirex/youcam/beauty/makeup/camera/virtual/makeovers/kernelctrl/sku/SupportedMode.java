package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;

/**
 * Where a SKU may be used, as its metadata says ("supportedMode"; DEFAULT when it says nothing
 * known). Panels ask for SKUs of one mode, or of one of the sets below.
 */
public enum SupportedMode {
    DEFAULT,
    ALL,
    THREE_D,
    EYEBROW,
    SKU_SET,
    HAIR_DYE,
    EXCLUSIVE,
    CONTOUR_AND_HIGHLIGHT,
    LIVE_CAMERA;

    /** The SKUs of the ordinary panels. */
    public static final Set<SupportedMode> PRIMARY_MODES = Collections.unmodifiableSet(EnumSet.of(DEFAULT, ALL));
    /** The SKUs a one-brand (consultation) panel may show. */
    public static final Set<SupportedMode> ONE_BRAND_MODES = Collections.unmodifiableSet(EnumSet.of(DEFAULT, ALL, EXCLUSIVE));
    /** The SKUs the shade finder matches against. */
    public static final Set<SupportedMode> SHADE_FINDER_MODES = Collections.unmodifiableSet(EnumSet.of(DEFAULT, ALL, LIVE_CAMERA));

    public static SupportedMode fromMetadata(SkuMetadata metadata) {
        final String name = metadata.getRawMetadata().optString("supportedMode");
        for (SupportedMode mode : values()) {
            if (mode.name().equalsIgnoreCase(name)) {
                return mode;
            }
        }
        return DEFAULT;
    }
}
