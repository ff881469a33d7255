/*
 * Tryout listener tied to an eyelashes panel through a qualified superclass constructor call; when
 * the panel is ready, it sends a live-camera feature-room page view for the eyelashes feature.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel;

import com.pf.ymk.model.YMKFeatures;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.LiveCamFeatureRoomPageView;

class CameraEyelashesPanelSkuListener extends CameraBasePanel.TryoutListener {
    CameraEyelashesPanelSkuListener(EyelashesPanel panel) {
        panel.super();
    }

    @Override
    public void onPanelReady() {
        new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Eyelashes).send();
    }
}
