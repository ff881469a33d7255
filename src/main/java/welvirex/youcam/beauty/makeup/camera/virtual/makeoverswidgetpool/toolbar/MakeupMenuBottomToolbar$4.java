package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.FaceFeatureEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKAllFeaturesClicksEvent;

/**
 * Face contour pattern listener; unlike the others it also takes an item sub-type and passes it to
 * the superclass.
 */
class MakeupMenuBottomToolbar$4 extends MakeupMenuBottomToolbar.SubItemClickListener {
         final MakeupMenuBottomToolbar this$0;

         MakeupMenuBottomToolbar$4(MakeupMenuBottomToolbar makeupMenubottomtoolbar, BeautyMode beautymode, ItemSubType itemsubtype) {
             makeupMenubottomtoolbar.super(beautymode, itemsubtype);
             this$0 = makeupMenubottomtoolbar;
         }

         @Override
         void onClick() {
             new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.FaceContourPattern).send();
             new FaceFeatureEvent(YMKFeatures.EventFeature.FaceContourPattern).send();
         }
     }
