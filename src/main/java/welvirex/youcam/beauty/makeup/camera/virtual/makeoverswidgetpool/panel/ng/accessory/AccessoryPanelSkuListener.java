/*
 * Connects the SKU panel to an accessory panel: it supplies the panel's skuController as the SKU
 * unit and forwards onShow to handleSkuPanelEvent.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.accessory;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.EditingSessionPanel;

class AccessoryPanelSkuListener extends EditingSessionPanel.SkuTaskListener
{
    final AccessoryPanelBase panel;

    AccessoryPanelSkuListener(AccessoryPanelBase panel)
    {
        // panel.super() makes the given panel the enclosing instance of the inner SkuTaskListener
        // class.
        panel.super();
        this.panel = panel;
    }

    @Override
    public SkuUnit2 getSkuUnit()
    {
        // Reads the field on each call, so it returns null before initSkuPanel has run.
        return panel.skuController;
    }

    @Override
    public void onShow()
    {
        panel.handleSkuPanelEvent();
    }
}
