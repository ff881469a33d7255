package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup;

import java.util.ArrayList;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;

/** Look data the live panels read. */
public final class LiveMakeupHelper {
    private LiveMakeupHelper() {
    }

    /** The patterns that the look data links to the palette and that belong to the SKU, in the data's order. */
    public static List<String> getPatternIds(String paletteGuid, String skuGuid) {
        final List<String> patternIds = new ArrayList<>();
        for (String patternId : PanelDataCenter.getPatternIdsForColorSample(paletteGuid, null)) {
            if (skuGuid != null && skuGuid.equals(PanelDataCenter.getPattern(patternId).getSkuGuid())) {
                patternIds.add(patternId);
            }
        }
        return patternIds;
    }
}
