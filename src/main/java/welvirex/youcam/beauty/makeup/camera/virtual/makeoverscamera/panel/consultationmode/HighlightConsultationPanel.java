/*
 * Reuses the contour panel for the highlight sub-type. It differs only in the sub-type it reports
 * and in sending a face-highlight page-view event once the SKU panel is ready.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode;

import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.LiveCamFeatureRoomPageView;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuPanel;

public class HighlightConsultationPanel extends LiveContourPanel {
    SkuPanel.SkuPanelListener skuPanelListener = new PanelSkuListener() {
        @Override
        public void onPanelReady() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.FaceHighlight).send();
        }
    };

    @Override
    public ItemSubType getSubType() {
        return ItemSubType.HIGHLIGHT;
    }

    @Override
    public SkuPanel.SkuPanelListener getSkuPanelType() {
        return skuPanelListener;
    }
}
