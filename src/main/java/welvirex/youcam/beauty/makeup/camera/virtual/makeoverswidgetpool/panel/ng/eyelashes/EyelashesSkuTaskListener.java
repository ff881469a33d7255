/*
 * Reports feature usage and gives the editing session the panel's two SKU managers. onShow sends a
 * usage event chosen by the selected tab, and the eyelash manager serves as the main unit with
 * mascara as the secondary one.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyelashes;

import com.pf.ymk.model.YMKFeatures;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.FeatureUsageEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.EditingSessionPanel;

class EyelashesSkuTaskListener extends EditingSessionPanel.SkuTaskListener {
    final EyelashesPanel panel;

    EyelashesSkuTaskListener(EyelashesPanel panel) {
        // A qualified superclass constructor call: SkuTaskListener is an inner class of
        // EditingSessionPanel, so panel becomes its enclosing instance.
        panel.super();
        this.panel = panel;
    }

    @Override
    public void onShow() {
        // With no tab selected, getSelectedSubType reports MASCARA, so the mascara event is sent.
        switch (panel.mTab.getSelectedSubType()) {
            case EYELASHES:
                new FeatureUsageEvent(YMKFeatures.EventFeature.FakeEyelashes).send();
                break;
            case MASCARA:
                new FeatureUsageEvent(YMKFeatures.EventFeature.Eyelashes).send();
                break;
        }
    }

    @Override
    public SkuUnit2 getSkuUnit() {
        return panel.eyelashUnit.getSkuManager();
    }

    @Override
    protected SkuUnit2 getSecondaryTask() {
        return panel.mascaraUnit.getSkuManager();
    }
}
