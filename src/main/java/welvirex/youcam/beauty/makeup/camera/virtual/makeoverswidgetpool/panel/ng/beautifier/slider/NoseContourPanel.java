/*
 * Nose contour slider. It stores the slider value as the nose enhance value and styles with the
 * noseEnhance styler.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.beautifier.slider;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.FeatureRoomPageView;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.Stylist;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;

public class NoseContourPanel extends BeautifierPanel {

    @Override
    protected void trackFeatureView() {
        new FeatureRoomPageView(YMKFeatures.EventFeature.NoseEnhance).send();
    }

    @Override
    protected void writeValue(DataEditCenter dataEditCenter, int value) {
        dataEditCenter.setNoseEnhanceValue(value);
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.CONTOUR_NOSE;
    }

    @Override
    protected float readValue(DataEditCenter dataEditCenter) {
        // A null edit center or a negative stored value reads as 0.
        return (((dataEditCenter != null) && (dataEditCenter.getNoseEnhanceValue() >= 0))
                ? dataEditCenter.getNoseEnhanceValue()
                : 0);
    }

    @Override
    protected Stylist.Styler getStyleType() {
        return Stylist.getInstance().noseEnhance;
    }
}
