package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import com.pf.ymk.model.YMKFeatures;
import java.util.Map;

/**
 * The products shown in a list (by name, with how often each was shown).
 */
public class FeatureSkuListEvent extends FeatureBrandListEvent {
    public FeatureSkuListEvent(final Map<Long, Integer> idCounts, final Map<String, Integer> nameCounts, final Map<String, String> nameValues, YMKFeatures.EventFeature eventFeature) {
        super("YMK_Impression_FeatureRoom_SKU_List", idCounts, nameCounts, nameValues, eventFeature);
    }
}
