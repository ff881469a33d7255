package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyeshadow;

import com.pf.ymk.model.YMKFeatures;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKFeatureEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.EditingSessionPanel;

/*
 * Task listener of EyeShadowPanel, bound to the panel instance as its enclosing editing session.
 */
class EyeShadowPanel$13 extends EditingSessionPanel.SkuTaskListener
{
    final EyeShadowPanel panel;

    EyeShadowPanel$13(EyeShadowPanel panel)
    {
        // The listener is an inner class of EditingSessionPanel, so it must be constructed against
        // the enclosing panel instance.
        panel.super();
        this.panel = panel;
    }

    /**
     * The panel's SKU unit is the task this listener reports as primary.
     */
    @Override
    public SkuUnit2 getPrimaryTask(){
        return panel.skuUnit;
    }

    @Override
    public void onTaskDone(){}

    @Override
    public void onPageShown(){
        // A feature event is sent each time the page is shown, not once per session.
        new YMKFeatureEvent(YMKFeatures.EventFeature.EyeShadow).send();
    }
}
