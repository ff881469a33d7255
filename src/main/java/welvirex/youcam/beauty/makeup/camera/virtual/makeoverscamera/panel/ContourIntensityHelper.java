package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel;

import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.LiveLookManager;
import com.pf.makeupcam.camera.MakeupState;
import com.pf.ymk.model.BeautyMode;

import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.LiveCategoryView;

/** Changes the strength of the applied face contour's highlight and contour regions. */
public final class ContourIntensityHelper {
    private ContourIntensityHelper() {
    }

    /**
     * Sets the regions' intensities on the live face contour and applies it again; -1 leaves a
     * region as it is. Nothing happens while no face contour is applied.
     */
    public static void setIntensity(int highlightIntensity, int contourIntensity, LiveCategoryView cameraHost) {
        final MakeupState state = LiveLookManager.getInstance().getMakeupState(BeautyMode.FACE_CONTOUR);
        if (state == null) {
            return;
        }
        setRegionIntensity(state.getHighlightRegion(), highlightIntensity);
        setRegionIntensity(state.getContourRegion(), contourIntensity);
        final ApplyEffectCtrl applyEffectCtrl = cameraHost.getApplyEffectCtrl();
        applyEffectCtrl.apply(applyEffectCtrl.newEffectBuilder().setBeautyMode(BeautyMode.FACE_CONTOUR).setMakeupState(state).build());
    }

    private static void setRegionIntensity(MakeupState.MakeupRegion region, int intensity) {
        if (region == null || intensity == -1 || region.getColorIndex() < 0 || region.getColorIndex() >= region.getColors().size()) {
            return;
        }
        region.getColors().get(region.getColorIndex()).setIntensity(intensity);
    }
}
