/*
 * Applies one palette colour as live eyeliner, with the selected pattern and the default eyeliner
 * intensity, through the camera's apply-effect controller. The base panel calls applyEffect on
 * colour clicks, pattern clicks and flings. Each call stores the built setting in PanelDataCenter
 * and then applies it asynchronously. A successful apply reaches skuListener through
 * effectCallback, which sends the try-out event, and onResume's onPanelReady sends the feature
 * page-view event.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup;

import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.concurrent.CallingThread;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.LiveLookManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.LiveCamFeatureRoomPageView;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuPanel;

/**
 * Live makeup panel for eyeliner: one palette colour with the selected pattern, at the default
 * eyeliner intensity.
 */
public final class EyelinerLivePanel extends LiveMakeupBasePanel {
    /**
     * Inherits onGlobalApplied, which sends the try-out event, and adds the page-view event sent
     * each time the base panel's onResume reports the panel ready.
     */
    SkuPanel.SkuPanelListener skuListener = new LiveMakeupBasePanelCallback() {
        @Override
        public void onPanelReady() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.EyeLiner).send();
        }
    };

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LINES;
    }

    @Override
    void applyEffect() {
        final int index = adapter.getSelectedPosition();
        YMKPrimitiveData.Color color = adapter.getColor(index);
        final YMKPrimitiveData.Color look = LiveLookManager.getInstance().getColor(getBeautyMode());
        // When the live look already holds an equal colour, its own instance is used, so the
        // setIntensity call below changes that instance rather than the adapter's.
        if (look != null && look.equals(color)) {
            color = look;
        }
        // No colour at the selected position removes the eyeliner effect; no setting is stored in
        // that case.
        if (color == null) {
            clearEffect();
            return;
        }
        // A null pattern leaves the pattern guid null in the effect.
        final PatternItemView.PatternItem pattern = patternAdapter.getPattern(patternAdapter.getSelectedPosition());
        // The intensity is always reset to the eyeliner default, replacing whatever the colour
        // held.
        color.setIntensity(LiveLookManager.getDefaultIntensity(BeautyMode.EYE_LINES));
        final ApplyEffectCtrl.EffectBuilder builder = cameraHost.getApplyEffectCtrl().newEffectBuilder().setBeautyMode(getBeautyMode())
                .setPatternGuid(pattern != null ? pattern.patternId : null).setPaletteGuid(adapter.getSampleId(index))
                .setColors(Collections.singletonList(color));
        // Stored before the apply runs, so it is kept even when the apply fails, since
        // effectCallback only logs a failure.
        PanelDataCenter.setLiveSetting(getBeautyMode(), builder.buildSetting(0));
        AsyncHelper.addCallback(cameraHost.getApplyEffectCtrl().apply(builder.build()), effectCallback, CallingThread.ANY);
    }

    @Override
    DataEditCenter.DataEditItem getDataItem() {
        // The data that the inherited try-out callback puts into its event.
        return LiveMakeupDataProvider.getEyeLinesData();
    }

    @Override
    public SkuPanel.SkuPanelListener getSkuPanelType() {
        return skuListener;
    }

    @Override
    void onSelected(int position) {
    }

    @Override
    int getLayoutId() {
        return R.layout.panel_camera_livemakeup_eye_liner;
    }
}
