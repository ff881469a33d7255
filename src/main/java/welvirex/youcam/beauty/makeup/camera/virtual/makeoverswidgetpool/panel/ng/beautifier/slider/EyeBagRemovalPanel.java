/*
 * Eye bag removal slider. It stores the slider value as a float eye bag value and styles with the
 * eyeBagRemoval styler.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.beautifier.slider;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.FeatureRoomPageView;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.Stylist;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;

public class EyeBagRemovalPanel extends BeautifierPanel {
    @Override
    protected void trackFeatureView() {
        new FeatureRoomPageView(YMKFeatures.EventFeature.EyeBagRemoval).send();
    }

    @Override
    protected void writeValue(DataEditCenter dataEditCenter, int value) {
        dataEditCenter.setEyeBagValue((float) value);
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_BAG_REMOVAL;
    }

    @Override
    protected float readValue(DataEditCenter dataEditCenter) {
        // A null edit center or a negative stored value reads as 0; for example, -1 gives 0.
        return (((dataEditCenter != null) && (dataEditCenter.getEyeBagValue() >= 0))
                ? dataEditCenter.getEyeBagValue()
                : 0);
    }

    @Override
    protected Stylist.Styler getStyleType() {
        return Stylist.getInstance().eyeBagRemoval;
    }
}
