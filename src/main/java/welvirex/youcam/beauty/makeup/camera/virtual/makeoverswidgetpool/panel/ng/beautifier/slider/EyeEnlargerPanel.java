/*
 * Two-way eye enlarger slider built on SeekBarPanel. It stores the value as eye enlarger intensity
 * and styles with the eyeEnlarger styler.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.beautifier.slider;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import io.reactivex.Single;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.FeatureRoomPageView;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.BeautifierTaskInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.Stylist;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;

public class EyeEnlargerPanel extends SeekBarPanel {

    @Override
    protected void trackFeatureView() {
        new FeatureRoomPageView(YMKFeatures.EventFeature.EyeEnlarger).send();
    }

    @Override
    protected void writeValue(DataEditCenter dataEditCenter, int value) {
        dataEditCenter.setEyeEnlargerIntensity(value);
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_ENLARGER;
    }

    @Override
    protected float readValue(DataEditCenter dataEditCenter) {
        // Negative intensities are valid here. Only values of -1000 or lower, or a null edit
        // center, read as 0.
        return (((dataEditCenter != null) && (dataEditCenter.getEyeEnlargerIntensity() > -1000))
                ? dataEditCenter.getEyeEnlargerIntensity()
                : 0);
    }

    @Override
    protected Stylist.Styler getStyleType() {
        return Stylist.getInstance().eyeEnlarger;
    }

    /**
     * An already-completed empty task, so each drag goes straight to applyTask in SeekBarPanel's
     * doFinally.
     */
    @Override
    protected Single<BeautifierTaskInfo> createTaskObservable() {
        return Single.just(new BeautifierTaskInfo.Builder().build());
    }
}
