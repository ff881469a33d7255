/*
 * Eye sparkle slider. It stores the slider value as the eye sparkle value and styles with the
 * eyeSparkle styler.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.beautifier.slider;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.FeatureRoomPageView;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.Stylist;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;

public class EyeSparklePanel extends BeautifierPanel {

    @Override
    protected void trackFeatureView() {
        new FeatureRoomPageView(YMKFeatures.EventFeature.EyeSparkle).send();

    }

    @Override
    protected void writeValue(DataEditCenter dataEditCenter, int value) {
        dataEditCenter.setEyeSparkleValue(value);
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_SPARKLE;
    }

    @Override
    protected float readValue(DataEditCenter dataEditCenter) {
        // A null edit center or a negative stored value reads as 0.
        return (((dataEditCenter != null) && (dataEditCenter.getEyeSparkleValue() >= 0))
                ? dataEditCenter.getEyeSparkleValue()
                : 0);
    }

    @Override
    protected Stylist.Styler getStyleType() {
        return Stylist.getInstance().eyeSparkle;
    }
}
