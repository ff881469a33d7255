/*
 * Connects the toggle base panel to red-eye removal. The on/off value is the edit center's red-eye
 * Boolean, and a null value means no state yet. Clearing writes false and unchecks the switch.
 * Applying uses the red-eye styler with a task built from output buffer, apply and history steps.
 * The manual editing button is shown, and resetViewer only sends this feature's page-view event.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.toggles;

import android.view.View;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.FeatureRoomPageView;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.BeautifierTaskInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.Stylist;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;

public class RedEyePanel extends BaseTogglePanel {
    public RedEyePanel() {
    }

    @Override
    protected int manualButtonVisibility() {
        // The manual editing button is shown for this feature.
        return View.VISIBLE;
    }

    @Override
    void resetViewer() {
        (new FeatureRoomPageView(YMKFeatures.EventFeature.RedEyeRemoval)).send();
    }

    @Override
    protected void saveState(DataEditCenter dataEditCenter, boolean selected) {
        dataEditCenter.setRedEyeRemoval(selected);
    }

    @Override
    boolean hasState(DataEditCenter dataEditCenter) {
        // A null edit center or an unset Boolean both count as no state, which makes the base call
        // clearState.
        return dataEditCenter != null && dataEditCenter.getRedEyeRemoval() != null;
    }

    @Override
    void loadState(DataEditCenter dataEditCenter) {
        // The Boolean is unboxed here, so this relies on hasState having found it non-null.
        this.setUnitChecked(dataEditCenter.getRedEyeRemoval());
    }

    @Override
    void clearState(DataEditCenter dataEditCenter) {
        dataEditCenter.setRedEyeRemoval(false);
        this.setUnitChecked(false);
    }

    @Override
    Stylist.Styler setupButtons() {
        return Stylist.getInstance().redEyeRemovalHandler;
    }

    @Override
    BeautifierTaskInfo updateCompareButton() {
        // The same task info, with output buffer, apply and history, is built for every toggle
        // request.
        return BeautifierTaskInfo.builder().outputBuffer().apply().withHistory().build();
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.RED_EYE_REMOVAL;
    }
}
