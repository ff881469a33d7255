/*
 * Connects the base slider panel to teeth-whitener intensity. Slider progress is passed to the
 * edit center as-is, and the stored value is read back for display. The base panel is also given
 * the teeth-whitener styler and the page-view event for this feature.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.beautifier;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.FeatureRoomPageView;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.Stylist;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.beautifier.slider.BeautifierPanel;

public class TeethWhitenPanel extends BeautifierPanel {
    public TeethWhitenPanel() {
    }

    @Override
    protected void trackFeatureView() {
        (new FeatureRoomPageView(YMKFeatures.EventFeature.TeethWhitener)).send();
    }

    @Override
    protected void writeValue(DataEditCenter dataEditCenter, int progress) {
        dataEditCenter.setTeethWhitenerIntensity(progress);
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.TEETH_WHITENER;
    }

    @Override
    protected float readValue(DataEditCenter dataEditCenter) {
        // A null edit center and a negative stored value both read as 0. For example, a stored -1
        // shows the slider at 0.
        return dataEditCenter != null && dataEditCenter.getTeethWhitenerIntensity() >= 0.0F ? dataEditCenter.getTeethWhitenerIntensity() : 0.0F;
    }

    @Override
    protected Stylist.Styler getStyleType() {
        return Stylist.getInstance().teethWhitenerHandler;
    }
}
