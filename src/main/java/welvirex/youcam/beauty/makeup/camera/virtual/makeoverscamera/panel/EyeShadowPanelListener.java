/*
 * Tryout listener bound to an EyeShadowPanel2 instance that sends an eye-shadow
 * LiveCamFeatureRoomPageView event when the panel reports that it is ready.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel;

import com.pf.ymk.model.YMKFeatures;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.LiveCamFeatureRoomPageView;

class EyeShadowPanelListener extends CameraBasePanel.TryoutListener {

    EyeShadowPanelListener(EyeShadowPanel2 panel) {
        panel.super();
    }

    @Override
    public void onPanelReady() {
        new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.EyeShadow).send();
    }
}
