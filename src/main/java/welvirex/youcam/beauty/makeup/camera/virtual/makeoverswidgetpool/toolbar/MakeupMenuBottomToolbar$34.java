package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKAllFeaturesClicksEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.FaceFeatureEvent;

/**
 * Click listener for the shine removal sub-item, tied to one toolbar instance and the beauty mode
 * passed to the superclass.
 */
class MakeupMenuBottomToolbar$34 extends MakeupMenuBottomToolbar.SubItemClickListener {
    final MakeupMenuBottomToolbar toolbar;

    MakeupMenuBottomToolbar$34(MakeupMenuBottomToolbar toolbar, BeautyMode mode) {
        // The inner superclass is bound to the enclosing toolbar instance
        toolbar.super(mode);
        this.toolbar = toolbar;
    }

    @Override
    void onClick() {
        // Sends two events per click: the all-features click event first, then the face feature
        // event, both tagged ShineRemoval.
        new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.ShineRemoval).send();
        new FaceFeatureEvent(YMKFeatures.EventFeature.ShineRemoval).send();
    }
}
