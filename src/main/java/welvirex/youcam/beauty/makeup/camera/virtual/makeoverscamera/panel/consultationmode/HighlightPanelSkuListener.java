/*
 * Tryout listener tied to a HighlightPanel. Because TryoutListener is an inner class,
 * panel.super() makes that panel its enclosing instance. Each panel-ready callback sends one
 * FaceHighlight feature event.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode;

import android.support.annotation.NonNull;

import com.pf.ymk.model.YMKFeatures;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKFeatureEvent;

class HighlightPanelSkuListener extends OneBrandBasePanel.TryoutListener {

    HighlightPanelSkuListener(@NonNull HighlightPanel panel) {
        panel.super();
    }

    @Override
    public void onPanelReady() {
        new YMKFeatureEvent(YMKFeatures.EventFeature.FaceHighlight).send();
    }
}
