package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.FaceFeatureEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKAllFeaturesClicksEvent;

/**
 * Click listener for the face reshaper sub-item, bound to the beauty mode given at construction.
 */
class MakeupMenuBottomToolbar$5 extends MakeupMenuBottomToolbar.SubItemClickListener {
       final MakeupMenuBottomToolbar this$0;

       MakeupMenuBottomToolbar$5(MakeupMenuBottomToolbar makeupMenubottomtoolbar, BeautyMode beautymode) {
           makeupMenubottomtoolbar.super(beautymode);
           this$0 = makeupMenubottomtoolbar;
       }

       @Override
       void onClick() {
           new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.FaceReshaper).send();
           new FaceFeatureEvent(YMKFeatures.EventFeature.FaceReshaper).send();
       }
   }
