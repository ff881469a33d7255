package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.FaceFeatureEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.FeatureRoomPageView;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKAllFeaturesClicksEvent;

/**
 * Click listener for the mustache sub-item, bound to the beauty mode given at construction.
 */
class MakeupMenuBottomToolbar$7 extends MakeupMenuBottomToolbar.SubItemClickListener {
       final MakeupMenuBottomToolbar this$0;

       MakeupMenuBottomToolbar$7(MakeupMenuBottomToolbar makeupMenubottomtoolbar, BeautyMode beautymode) {
           makeupMenubottomtoolbar.super(beautymode);
           this$0 = makeupMenubottomtoolbar;
       }

       @Override
       void onClick() {
           new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.Mustache).send();
           new FaceFeatureEvent(YMKFeatures.EventFeature.Mustache).send();
           new FeatureRoomPageView(YMKFeatures.EventFeature.Mustache).send();
       }
   }
