package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKAllFeaturesClicksEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.FaceFeatureEvent;

/**
 * Click listener for the face highlight sub-item; unlike the others shown, it also passes an item
 * subtype to the superclass.
 */
class MakeupMenuBottomToolbar$3 extends MakeupMenuBottomToolbar.SubItemClickListener {
    final MakeupMenuBottomToolbar toolbar;

    MakeupMenuBottomToolbar$3(MakeupMenuBottomToolbar toolbar, BeautyMode mode, ItemSubType type) {
        // The inner superclass is bound to the enclosing toolbar instance
        toolbar.super(mode, type);
        this.toolbar = toolbar;
    }

    @Override
    void onClick() {
        // Sends two events per click: the all-features click event first, then the face feature
        // event, both tagged FaceHighlight.
        new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.FaceHighlight).send();
        new FaceFeatureEvent(YMKFeatures.EventFeature.FaceHighlight).send();
    }
}
