/*
 * Connects FaceFoundationPanel to its base panel's SKU task handling: each getSkuUnit call returns
 * the panel's current skuUnit, and showing sends a foundation page-view event.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.foundation;

import com.pf.ymk.model.YMKFeatures;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.FeatureRoomPageView;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.EditingSessionPanel;

class FoundationPanelListener extends EditingSessionPanel.SkuTaskListener {

    final FaceFoundationPanel panel;

    FoundationPanelListener(FaceFoundationPanel panel) {
        // The qualified superclass constructor call makes this panel the enclosing instance of the
        // inner listener.
        panel.super();
        this.panel = panel;
    }

    @Override
    public void onShow() {
        (new FeatureRoomPageView(YMKFeatures.EventFeature.Foundation)).send();
    }

    @Override
    public SkuUnit2 getSkuUnit() {
        return panel.skuUnit;
    }
}
