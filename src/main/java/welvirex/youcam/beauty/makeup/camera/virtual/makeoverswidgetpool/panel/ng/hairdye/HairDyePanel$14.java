package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.hairdye;

import com.pf.ymk.model.YMKFeatures;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.FeatureRoomPageView;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.BaseSkuPanel;

/**
 * Task listener for the hair dye panel: its primary SKU unit is the panel's, and a page-view event
 * is sent for the HairDye feature.
 */
class HairDyePanel$14 extends BaseSkuPanel.SkuTaskListener {
   final HairDyePanel panel;

   HairDyePanel$14(HairDyePanel panel) {
      panel.super();
      this.panel = panel;
   }

   @Override
   public SkuUnit2 getPrimaryTask() {
      return panel.skuUnit;
   }

   @Override
   public void logFeatureEvent() {
      (new FeatureRoomPageView(YMKFeatures.EventFeature.HairDye)).send();
   }
}
