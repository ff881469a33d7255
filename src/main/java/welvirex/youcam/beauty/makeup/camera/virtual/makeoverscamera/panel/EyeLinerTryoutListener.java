/*
 * Sends a live-camera feature-room page view for eye liner when the panel is ready, and binds
 * itself to the given eye-liner panel as its enclosing instance.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel;

import com.pf.ymk.model.YMKFeatures;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.LiveCamFeatureRoomPageView;

class EyeLinerTryoutListener extends CameraBasePanel.TryoutListener {

    EyeLinerTryoutListener(EyeLinerPanel p) {
        p.super();
    }

    @Override
    public void onPanelReady() {
        new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.EyeLiner).send();
    }
}
