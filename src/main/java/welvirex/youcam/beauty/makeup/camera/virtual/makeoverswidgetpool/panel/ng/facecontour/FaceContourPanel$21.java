package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.facecontour;

import com.pf.ymk.model.YMKFeatures;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.FeatureRoomPageView;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.EditingSessionPanel;

/**
 * Task listener that reports the panel's sku unit as the primary task.
 */
class FaceContourPanel$21 extends EditingSessionPanel.SkuTaskListener {
   final FaceContourPanel panel;

   FaceContourPanel$21(FaceContourPanel panel) {
      // Qualified super call, because SkuTaskListener is an inner class that needs an enclosing
      // panel instance.
      panel.super();
      this.panel = panel;
   }

   @Override
   public SkuUnit2 getPrimaryTask() {
      return panel.skuUnit;
   }

   @Override
   public void trackPatternView() {
      new FeatureRoomPageView(YMKFeatures.EventFeature.FaceContourPattern).send();
   }
}
