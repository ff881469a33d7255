package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKAllFeaturesClicksEvent;

/**
 * Click listener for the lip color sub-item, tied to one toolbar instance and the beauty mode
 * passed to the superclass.
 */
class MakeupMenuBottomToolbar$19 extends MakeupMenuBottomToolbar.SubItemClickListener {
    final MakeupMenuBottomToolbar toolbar;

    MakeupMenuBottomToolbar$19(MakeupMenuBottomToolbar toolbar, BeautyMode mode) {
        // The inner superclass is bound to the enclosing toolbar instance
        toolbar.super(mode);
        this.toolbar = toolbar;
    }

    @Override
    void onClick() {
        // Only the all-features click event is sent here, with no per-area feature event.
        new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.LipColor).send();
    }
}
