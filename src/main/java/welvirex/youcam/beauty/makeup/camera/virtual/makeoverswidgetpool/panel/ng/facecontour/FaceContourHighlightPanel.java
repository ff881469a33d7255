/*
 * Narrows the face contour panel to highlight items. The SKU unit it builds accepts both highlight
 * and highlight-contour sub-types, while the panel reports plain highlight as its own sub-type.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.facecontour;

import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKFeatureEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.EditingSessionPanel;

public class FaceContourHighlightPanel extends FaceContourPanel {

    @Override
    protected SkuUnit2.SkuUnitBuilder buildSkuUnit() {
        return super.buildSkuUnit().setSubTypes(ItemSubType.HIGHLIGHT, ItemSubType.HIGHLIGHT_CONTOUR);
    }

    @Override
    public ItemSubType getItemSubType() {
        return ItemSubType.HIGHLIGHT;
    }

    /**
     * Created once per panel, so getSkuPanelMode returns the same listener every time. getSkuUnit
     * reads the skuUnit field on each call rather than capturing it, and onShow logs a
     * FaceHighlight feature event each time the SKU panel is shown.
     */
    private final SkuPanel.SkuPanelListener skuListener = new EditingSessionPanel.SkuTaskListener() {
        @Override
        public SkuUnit2 getSkuUnit() {
            return skuUnit;
        }

        @Override
        public void onShow() {
            new YMKFeatureEvent(YMKFeatures.EventFeature.FaceHighlight).send();
        }
    };

    @Override
    public SkuPanel.SkuPanelListener getSkuPanelMode() {
        return skuListener;
    }
}
