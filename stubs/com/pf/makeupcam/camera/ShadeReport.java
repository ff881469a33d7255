// Stand-in for the maker's com.pf.makeupcam.camera.ShadeReport: the shade finder engine's report of
// the skin colour it measured (and its nearest Pantone colour and matched shade names), and the
// listener it reports to.
package com.pf.makeupcam.camera;

public class ShadeReport {
    public int skin_color;
    public int pantone_color;
    public String imatch_color_name_1st;
    public String imatch_color_name_2nd;

    public ShadeReport() {
    }

    public ShadeReport(ShadeReport other) {
        skin_color = other.skin_color;
        pantone_color = other.pantone_color;
        imatch_color_name_1st = other.imatch_color_name_1st;
        imatch_color_name_2nd = other.imatch_color_name_2nd;
    }

    public interface Listener {
        void onReport(ShadeReport report, SkinCare.SkinCareCheckResult result, LiveMakeupCtrl.Frame frame);
    }
}
