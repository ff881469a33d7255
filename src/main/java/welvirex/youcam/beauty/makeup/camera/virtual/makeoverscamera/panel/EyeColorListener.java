/*
 * Tryout listener bound to one eye color panel: panel.super() makes that panel the enclosing
 * instance of the inner TryoutListener, and onPanelReady sends an eye color page-view event.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel;

import com.pf.ymk.model.YMKFeatures;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.LiveCamFeatureRoomPageView;

class EyeColorListener extends CameraBasePanel.TryoutListener {
    final EyeColorPanel2 panel;

    EyeColorListener(EyeColorPanel2 panel) {
        panel.super();
        this.panel = panel;
    }

    @Override
    public void onPanelReady() {
        new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.EyeColor).send();
    }
}
