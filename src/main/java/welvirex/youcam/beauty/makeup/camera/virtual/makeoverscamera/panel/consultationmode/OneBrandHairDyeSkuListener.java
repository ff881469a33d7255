/*
 * Tryout listener tied to a hair dye panel through panel.super(), which makes that panel its
 * enclosing instance.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode;

import android.support.annotation.NonNull;

class OneBrandHairDyeSkuListener extends OneBrandBasePanel.TryoutListener {

    OneBrandHairDyeSkuListener(@NonNull OneBrandHairDyePanel panel) {
        panel.super();
    }

    // Hair dye sends no feature event here.
    @Override
    public void onPanelReady() {

    }
}
