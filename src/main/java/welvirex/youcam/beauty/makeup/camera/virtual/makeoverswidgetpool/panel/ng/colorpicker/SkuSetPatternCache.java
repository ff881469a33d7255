package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker;

import java.util.HashMap;
import java.util.Map;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.skuset.SkuSetSupportedPattern;

/** The pattern being edited for each SKU set, by SKU set guid, while the colour picker edits it. */
public final class SkuSetPatternCache {

    private static final SkuSetPatternCache INSTANCE = new SkuSetPatternCache();

    private final Map<String, SkuSetSupportedPattern> patterns = new HashMap<>();

    private SkuSetPatternCache() {
    }

    public static SkuSetPatternCache getInstance() {
        return INSTANCE;
    }

    /** Null when no pattern is kept for the SKU set. */
    public synchronized SkuSetSupportedPattern get(String skuSetGuid) {
        return patterns.get(skuSetGuid);
    }

    /** Keeps the pattern for its SKU set, replacing the one kept before. */
    public synchronized void put(SkuSetSupportedPattern pattern) {
        patterns.put(pattern.getSkuSetId(), pattern);
    }
}
