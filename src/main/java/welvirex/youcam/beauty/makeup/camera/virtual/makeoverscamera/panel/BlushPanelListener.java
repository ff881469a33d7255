/*
 * Tryout listener for the blush panel. It binds to the panel as its enclosing instance and, when
 * the panel is ready, sends a blush feature page view event.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel;

import com.pf.ymk.model.YMKFeatures;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.LiveCamFeatureRoomPageView;

class BlushPanelListener extends CameraBasePanel.TryoutListener {

    BlushPanelListener(BlushPanel blushPanel) {
        blushPanel.super();
    }

    @Override
    public void onPanelReady() {
        new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Blush).send();
    }
}
