package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel;

import com.google.common.util.concurrent.ListenableFuture;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.EffectParams;
import com.pf.makeupcam.camera.LiveLookManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.LiveCategoryView;

/**
 * The panels' apply / clear-effect helper: takes a mode's effect off the live engine when a panel
 * has nothing to apply, applies a mode by guid or a whole look, and builds a palette's effect
 * parameters.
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

    /**
     * Applies a look on the live camera, each of its effects through the host's apply-effect
     * front, takes off the camera modes it has no effect for (but those a look leaves alone, as
     * LookEffectPanel.decodeLook does), and records it as the live look; the original look takes
     * every camera effect off.
     */
    public static Completable applyLook(LiveCategoryView host, String lookGuid) {
        if ("default_original_looks".equals(lookGuid)) {
            return Completable.fromAction(() -> {
                for (BeautyMode mode : ApplyEffectCtrl.CAMERA_MODES) {
                    clearEffect(host, mode);
                }
                LiveLookManager.getInstance().applyLook("");
            });
        }
        return PanelDataCenter.queryLook(lookGuid)
                .map(PanelDataCenter::getEffectsOfLook)
                .subscribeOn(YmkDatabaseHelper.queryScheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(effects -> {
                    ApplyEffectCtrl ctrl = host.getApplyEffectCtrl();
                    Set<BeautyMode> lookModes = new HashSet<>();
                    for (YMKPrimitiveData.Effect effect : effects) {
                        lookModes.add(effect.getBeautyMode());
                        ctrl.apply(ctrl.newEffectBuilder()
                                .setBeautyMode(effect.getBeautyMode())
                                .setPatternGuid(effect.getPatternGuid())
                                .setPaletteGuid(effect.getPaletteGuid())
                                .build());
                    }
                    for (BeautyMode mode : ApplyEffectCtrl.CAMERA_MODES) {
                        if (!lookModes.contains(mode) && !ApplyEffectCtrl.EXCLUDED_MODES.contains(mode)) {
                            clearEffect(host, mode);
                        }
                    }
                    LiveLookManager.getInstance().applyLook(lookGuid);
                })
                .ignoreElement();
    }
}
