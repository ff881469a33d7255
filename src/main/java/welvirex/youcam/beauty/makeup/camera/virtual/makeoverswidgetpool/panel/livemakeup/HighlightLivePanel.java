/*
 * Contour panel for the highlight subtype; each resume sends a FaceHighlight feature event after
 * the base resume has run.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup;

import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKFeatureEvent;

public class HighlightLivePanel extends ContourEffectPanel {

    @Override
    public ItemSubType getSubType() {
        return ItemSubType.HIGHLIGHT;
    }

    @Override
    public void onResume() {
        super.onResume();
        new YMKFeatureEvent(YMKFeatures.EventFeature.FaceHighlight).send();
    }
}
