package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit;

import com.pf.ymk.model.BeautyMode;

import java.util.ArrayList;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuStyle;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;

/** What a feature panel lists of a SKU: the patterns of its feature, and the brands' names. */
public final class UnitFilter {

    private UnitFilter() {
    }

    /** The patterns that the feature's pattern table holds, in their order. */
    public static List<SkuUnit2.Pattern2> filterByMode(BeautyMode mode, List<SkuUnit2.Pattern2> patterns) {
        final List<String> ofMode = PanelDataCenter.getPatterns(mode, true);
        final List<SkuUnit2.Pattern2> result = new ArrayList<>();
        for (SkuUnit2.Pattern2 pattern : patterns) {
            if (ofMode.contains(pattern.getGuid())) {
                result.add(pattern);
            }
        }
        return result;
    }

    /** The brand (style) of the SKU of the guid, or null when the SKU is not known. */
    public static SkuStyle findFeature(String brandId, BeautyMode mode) {
        final SkuMetadata sku = SkuManager2.getInstance().getSku(brandId, true);
        return sku == null || sku == SkuMetadata.NO_SKU_METADATA ? null : new SkuStyle(sku);
    }
}
