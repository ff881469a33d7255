package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;

/** The live camera's look effect: turns a stored look into the task the camera's apply-effect front draws. */
public final class LookEffectPanel {
    private LookEffectPanel() {
    }

    /**
     * The look as one task: each of its effects with its pattern and palette, and every other
     * camera mode (but those a look leaves alone) taken off.
     */
    public static ListenableFuture<ApplyEffectCtrl.EffectTask> decodeLook(ApplyEffectCtrl ctrl, YMKPrimitiveData.Look look) {
        final List<ApplyEffectCtrl.EffectTask> effects = new ArrayList<>();
        final Set<BeautyMode> cleared = EnumSet.noneOf(BeautyMode.class);
        cleared.addAll(ApplyEffectCtrl.CAMERA_MODES);
        cleared.removeAll(ApplyEffectCtrl.EXCLUDED_MODES);
        for (YMKPrimitiveData.Effect effect : PanelDataCenter.getEffectsOfLook(look)) {
            cleared.remove(effect.getBeautyMode());
            effects.add(ctrl.newEffectBuilder()
                    .setBeautyMode(effect.getBeautyMode())
                    .setPatternGuid(effect.getPatternGuid())
                    .setPaletteGuid(effect.getPaletteGuid())
                    .build());
        }
        for (BeautyMode mode : cleared) {
            effects.add(ctrl.newEffectBuilder().setBeautyMode(mode).buildRemoval());
        }
        return Futures.immediateFuture(ctrl.newEffectBuilder().setLook(look.getGuid(), effects).build());
    }
}
