// Stand-in for the maker's com.pf.makeupcam.camera.ShadeReport: the shade finder engine's report of
// the skin colour it measured, and the listener it reports to.
package com.pf.makeupcam.camera;

public class ShadeReport {
    public int skinColor;

    public ShadeReport() {
    }

    public ShadeReport(ShadeReport other) {
        skinColor = other.skinColor;
    }

    public interface Listener {
        void onReport(ShadeReport report, SkinCare.SkinCareCheckResult result, LiveMakeupCtrl.Frame frame);
    }
}
