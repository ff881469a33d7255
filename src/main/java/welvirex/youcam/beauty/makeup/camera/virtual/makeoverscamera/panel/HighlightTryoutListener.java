/*
 * Sends a live-camera feature-room page view for face highlight when the highlight panel is ready,
 * and binds itself to that panel as its enclosing instance.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel;

import com.pf.ymk.model.YMKFeatures;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.LiveCamFeatureRoomPageView;

class HighlightTryoutListener extends CameraBasePanel.TryoutListener {

    HighlightTryoutListener(HighlightPanel h) {
        h.super();
    }

    @Override
    public void onPanelReady() {
        new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.FaceHighlight).send();
    }
}
