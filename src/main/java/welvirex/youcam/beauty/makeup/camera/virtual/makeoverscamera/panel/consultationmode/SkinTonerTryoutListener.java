/*
 * Tryout listener for the skin-toner panel; when the panel is ready it sends a feature-room page
 * view event tagged with the Foundation feature.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode;

import com.pf.ymk.model.YMKFeatures;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.LiveCamFeatureRoomPageView;

class SkinTonerTryoutListener extends OneBrandBasePanel.TryoutListener {

    SkinTonerTryoutListener(SkinTonerPanel panel)
    {
        panel.super();
    }

    @Override
    public void onPanelReady()
    {
        (new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Foundation)).send();
    }
}
