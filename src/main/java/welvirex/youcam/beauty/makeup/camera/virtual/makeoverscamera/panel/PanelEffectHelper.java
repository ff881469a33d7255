package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel;

import com.google.common.util.concurrent.ListenableFuture;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.EffectParams;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.LiveCategoryView;

/**
 * The panels' apply / clear-effect helper: takes a mode's effect off the live engine when a panel
 * has nothing to apply, applies a mode by guid, and builds a palette's effect parameters.
 */
public final class PanelEffectHelper {
    private PanelEffectHelper() {
    }

    /** Takes the mode's effect off the live camera. */
    public static ListenableFuture<ApplyEffectCtrl.EffectTask> clearEffect(LiveCategoryView host, BeautyMode mode) {
        ApplyEffectCtrl ctrl = host.getApplyEffectCtrl();
        return ctrl.apply(ctrl.newEffectBuilder().setBeautyMode(mode).buildRemoval());
    }

    /** Applies the mode with the given SKU set guid (empty: the mode's plain effect). */
    public static ListenableFuture<ApplyEffectCtrl.EffectTask> applyEffect(LiveCategoryView host, BeautyMode mode, String guid) {
        ApplyEffectCtrl ctrl = host.getApplyEffectCtrl();
        return ctrl.apply(ctrl.newEffectBuilder().setBeautyMode(mode).setSkuSetGuid(guid).build());
    }

    /**
     * The effect parameters of a palette: its pattern and palette ids and the intensity of the
     * first colour the palette indexes (colour indices past the list are skipped).
     */
    public static EffectParams buildApplyEffectParams(String patternId, String paletteId,
                                                      List<? extends YMKPrimitiveData.Color> colors,
                                                      List<Integer> colorIndices) {
        EffectParams.Builder builder = new EffectParams.Builder().setPatternId(patternId).setSkuId(paletteId);
        for (int index : colorIndices) {
            if (index < colors.size()) {
                builder.setIntensity(colors.get(index).getIntensity());
                break;
            }
        }
        return builder.build();
    }
}
