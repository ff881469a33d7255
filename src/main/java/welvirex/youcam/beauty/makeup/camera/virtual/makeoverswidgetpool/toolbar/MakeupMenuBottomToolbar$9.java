package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.EyeFeatureEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKAllFeaturesClicksEvent;

/**
 * Click listener for the eyelashes sub-item; reports through the eye-feature event rather than the
 * face one.
 */
class MakeupMenuBottomToolbar$9 extends MakeupMenuBottomToolbar.SubItemClickListener {
       final MakeupMenuBottomToolbar this$0;

       MakeupMenuBottomToolbar$9(MakeupMenuBottomToolbar makeupMenubottomtoolbar, BeautyMode beautymode) {
           makeupMenubottomtoolbar.super(beautymode);
           this$0 = makeupMenubottomtoolbar;
       }

       @Override
       void onClick() {
           new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.Eyelashes).send();
           new EyeFeatureEvent(YMKFeatures.EventFeature.Eyelashes).send();
       }
   }
