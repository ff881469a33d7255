/*
 * Lets the eye color panel take part in its base panel's sku handling: it hands over the panel's
 * skuUnit2 and logs a feature page view when shown.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyecolor;

import com.pf.ymk.model.YMKFeatures;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.FeatureRoomPageView;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.EditingSessionPanel;

class EyeColorSkuTaskListener extends EditingSessionPanel.SkuTaskListener {
    final EyeColorPanel owner;

    EyeColorSkuTaskListener(EyeColorPanel eyeColorPanel) {
        // SkuTaskListener is an inner class of EditingSessionPanel, so the qualified super() call
        // binds this panel as its enclosing instance.
        eyeColorPanel.super();
        this.owner = eyeColorPanel;
    }

    @Override
    public void onShow() {
        new FeatureRoomPageView(YMKFeatures.EventFeature.EyeColor).send();
    }

    @Override
    public SkuUnit2 getSkuUnit() {
        // Read on each call, so skuUnit2 must be set by then; it is null until onActivityCreated
        // runs.
        return owner.skuUnit2;
    }
}
