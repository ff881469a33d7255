/*
 * Sku panel listener bound to a MultiBrandEyebrowPanel as its outer instance; when that panel
 * reports ready it sends an eyebrows feature-room page view event.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode;

import com.pf.ymk.model.YMKFeatures;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.LiveCamFeatureRoomPageView;

class EyebrowPanelEventLogger extends ConsultationBasePanel.PanelSkuListener {

    EyebrowPanelEventLogger(MultiBrandEyebrowPanel thisPanel) {
        thisPanel.super();
    }

    @Override
    public void onPanelReady() {
        new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Eyebrows).send();
    }
}
