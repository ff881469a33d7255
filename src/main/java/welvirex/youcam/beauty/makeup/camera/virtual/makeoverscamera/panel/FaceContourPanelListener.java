/*
 * Sends the live camera feature page view for FaceContourPattern when the face contour panel is
 * ready, acting as the tryout listener that panel returns from getSkuPanelType.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel;

import com.pf.ymk.model.YMKFeatures;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.LiveCamFeatureRoomPageView;

class FaceContourPanelListener extends CameraBasePanel.TryoutListener {
    FaceContourPanelListener(FaceContourCameraPanel l) {
        l.super();
    }

    @Override
    public void onPanelReady() {
        new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.FaceContourPattern).send();
    }
}
