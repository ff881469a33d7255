/*
 * Connects the blush panel to its SKU panel: an inner-class listener of EditingSessionPanel bound
 * to the given panel through panel.super(), it hands out that panel's skuController, does nothing
 * on reset, and sends a blush feature event whenever shown.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.blush;

import com.pf.ymk.model.YMKFeatures;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKFeatureEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.EditingSessionPanel;

class BlushPanelSkuListener extends EditingSessionPanel.SkuTaskListener {
    final BlushPanel blushPanel;
    BlushPanelSkuListener(BlushPanel panel) {
        panel.super();
        this.blushPanel = panel;
    }
    @Override
    public SkuUnit2 getSkuUnit() {
        return blushPanel.skuController;
    }
    @Override
    public void onReset() {
    }
    @Override
    public void onShow() {
        (new YMKFeatureEvent(YMKFeatures.EventFeature.Blush)).send();
    }
}
