/*
 * Connects the base slider panel to shine-removal intensity. Slider progress is stored in the edit
 * center as a float, and the stored value is read back for display. The base panel is also given
 * the shine-removal styler and the page-view event for this feature.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.beautifier;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.FeatureRoomPageView;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.Stylist;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.beautifier.slider.BeautifierPanel;

public class ShineRemovalPanel extends BeautifierPanel {
    public ShineRemovalPanel() {
    }

    @Override
    protected void trackFeatureView() {
        (new FeatureRoomPageView(YMKFeatures.EventFeature.ShineRemoval)).send();
    }

    @Override
    protected void writeValue(DataEditCenter dataEditCenter, int progress) {
        dataEditCenter.setShineRemovalIntensity((float)progress);
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.SHINE_REMOVAL;
    }

    @Override
    protected float readValue(DataEditCenter dataEditCenter) {
        // A null edit center and a negative stored value both read as 0. For example, a stored -1
        // shows the slider at 0.
        return dataEditCenter != null && dataEditCenter.getShineRemovalIntensity() >= 0.0F ? dataEditCenter.getShineRemovalIntensity() : 0.0F;
    }

    @Override
    protected Stylist.Styler getStyleType() {
        return Stylist.getInstance().shineRemovalHandler;
    }
}
