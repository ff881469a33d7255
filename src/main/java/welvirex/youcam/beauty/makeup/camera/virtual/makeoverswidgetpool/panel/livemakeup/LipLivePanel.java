/*
 * Live-camera lipstick panel that combines a color from LipstickAdapter with a pattern from the
 * pattern adapter. Both are restored from what LiveLookManager last applied and sent to the
 * camera's effect controller. Choosing a lipstick type in onSelected switches the adapter's type
 * and resets the color selection to that type's default position. applyEffect first builds a
 * palette and pattern task only to derive effect params. It then stores the live setting and
 * applies the full task asynchronously.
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
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKFeatureEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.FlingGestureListener;

public final class LipLivePanel extends LiveMakeupBasePanel {
    /**
     * Once the SKU panel reports ready, a LipColor feature event is sent.
     */
    SkuPanel.SkuPanelListener skuListener = new LiveMakeupBasePanelCallback() {
        @Override
        public void onPanelReady() {
            new YMKFeatureEvent(YMKFeatures.EventFeature.LipColor).send();
        }
    };

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.LIP_STICK;
    }

    @Override
    LiveMakeupAdapter createAdapter() {
        return new LipstickAdapter(getActivity(), getBeautyMode());
    }

    @Override
    DataEditCenter.DataEditItem getDataItem() {
        return LiveMakeupDataProvider.getLipstickData();
    }

    @Override
    public SkuPanel.SkuPanelListener getSkuPanelType() {
        return skuListener;
    }

    @Override
    int getDefaultPatternIndex() {
        // With nothing applied and the first color selected, the GLOSS ordinal is used as the
        // pattern index.
        if (LiveLookManager.getInstance().getColor(getBeautyMode()) == null && adapter.getSelectedPosition() == 0) {
            return YMKPrimitiveData.LipstickType.GLOSS.ordinal();
        }
        String name = LiveLookManager.getInstance().getPatternGuid(getBeautyMode());
        if (name == null) {
            // With no applied pattern this pattern guid is the fallback; if no pattern matches it,
            // the base class default is used.
            name = "patten_lipstick_03";
        }
        for (int i = 0; i < patternAdapter.getCount(); i++) {
            // Patterns are matched by their guid.
            if (patternAdapter.getPattern(i) != null && patternAdapter.getPattern(i).patternId.equals(name)) {
                return i;
            }
        }
        return super.getDefaultPatternIndex();
    }

    @Override
    int getDefaultAdapterIndex() {
        // Returns the first position whose color equals the applied one. If nothing is applied or
        // nothing matches, the base class default is used.
        YMKPrimitiveData.Color itemInfo = LiveLookManager.getInstance().getColor(getBeautyMode());
        if (itemInfo == null) {
            return super.getDefaultAdapterIndex();
        }
        for (int index = 0; index < adapter.getCount(); index++) {
            if (adapter.getColor(index) != null && adapter.getColor(index).equals(itemInfo)) {
                return index;
            }
        }
        return super.getDefaultAdapterIndex();
    }

    @Override
    void applyEffect() {
        final int pos = adapter.getSelectedPosition();
        // If the adapter's color equals the applied one, LiveLookManager's instance is reused, so
        // the intensity set below lands on that object.
        YMKPrimitiveData.Color itemData = adapter.getColor(pos);
        YMKPrimitiveData.Color old = LiveLookManager.getInstance().getColor(getBeautyMode());
        if (old != null && old.equals(itemData)) {
            itemData = old;
        }

        if (itemData == null) {
            clearEffect();
            return;
        }

        final int patternIndex = patternAdapter.getSelectedPosition();
        final PatternItemView.PatternItem item = patternAdapter.getPattern(patternIndex);
        // An intensity of 0 or less is replaced by the default lipstick intensity, so a freshly
        // picked color is never applied at zero.
        itemData.setIntensity(itemData.getIntensity() > 0 ? itemData.getIntensity() : LiveLookManager.getDefaultIntensity(BeautyMode.LIP_STICK));
        // When no pattern exists at the selected position, the pattern guid is null.
        final String dataType = (item != null ? item.patternId : null);
        final String colorId = adapter.getSampleId(pos);

        // This task carries only mode, palette and pattern, and serves only to derive effect
        // params for the builder below.
        final ApplyEffectCtrl.EffectTask selectedLipStick = new ApplyEffectCtrl.EffectBuilder()
                .setBeautyMode(getBeautyMode())
                .setPaletteGuid(colorId)
                .setPatternGuid(dataType)
                .build();

        ApplyEffectCtrl.EffectBuilder effectCtrl =
                new ApplyEffectCtrl.EffectBuilder().setBeautyMode(getBeautyMode())
                        .setPatternGuid(dataType)
                        .setPaletteGuid(colorId)
                        .setColors(Collections.singletonList(itemData))
                        .setEffectParams(PanelDataCenter.toEffectParams(selectedLipStick));


        // The live setting is stored before the asynchronous apply, the same order the hair panel
        // uses.
        PanelDataCenter.setLiveSetting(getBeautyMode(), effectCtrl.buildSetting(0));


        ApplyEffectCtrl.EffectTask beautyCtrl = effectCtrl.build();
        AsyncHelper.addCallback(cameraHost.getApplyEffectCtrl().apply(beautyCtrl), effectCallback, CallingThread.ANY);
    }

    /**
     * The index is read as a lipstick type index. The color selection jumps to that type's default
     * position, and notifyDataSetChanged rebinds rows so the holographic rendering in
     * LipstickAdapter takes effect.
     */
    @Override
    void onSelected(int index) {
        ((LipstickAdapter) adapter).setLipstickType(YMKPrimitiveData.LipstickType.fromIndex(index));
        adapter.setSelectedPosition(YMKPrimitiveData.LipstickType.fromIndex(index).getDefaultPosition());
        adapter.notifyDataSetChanged();
    }

    /**
     * Closing the panel is ignored by this panel.
     */
    @Override
    public void onPanelClosed() {
    }

    /**
     * Fling gestures are ignored by this panel.
     */
    @Override
    public void onFling(FlingGestureListener.Direction direction) {

    }

    @Override
    int getLayoutId() {
        return R.layout.panel_camera_livemakeup_lip_color;
    }
}
