/*
 * Runs the eyelash panel of the live makeup camera: it takes the palette color and the selected
 * pattern and sends one effect task to the camera host's apply controller. There are no seek bars,
 * so the strength is fixed. A null color clears the effect instead. Each apply also stores the
 * built setting as the live setting for this beauty mode.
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

public final class LiveEyelashesPanel extends LiveMakeupBasePanel {
    /**
     * Once the SKU panel reports ready, a page-view event for the Eyelashes feature is sent;
     * getSkuPanelType returns this listener.
     */
    SkuPanel.SkuPanelListener skuListener =
            new LiveMakeupBasePanelCallback() {
                @Override
                public void onPanelReady() {
                    new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Eyelashes).send();
                }
            };

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LASHES;
    }

    @Override
    void applyEffect() {
        final int index = adapter.getSelectedPosition();
        // The color may be null when nothing is picked, which leads to clearEffect below.
        YMKPrimitiveData.Color newOrigin = adapter.getColor(index);
        YMKPrimitiveData.Color look = LiveLookManager.getInstance().getColor(getBeautyMode());
        // An equal color held by the look manager replaces the adapter's, so the intensity set
        // below changes the look manager's own instance.
        if (look != null && look.equals(newOrigin)) {
            newOrigin = look;
        }
        if (newOrigin == null) {
            clearEffect();
            return;
        }
        final int selection = patternAdapter.getSelectedPosition();
        // Read before the color intensity is set; the pattern id goes into the builder along with
        // the palette's sample id.
        final PatternItemView.PatternItem selectedItem = patternAdapter.getPattern(selection);
        // The intensity is always reset to the EYE_LASHES default.
        newOrigin.setIntensity(LiveLookManager.getDefaultIntensity(BeautyMode.EYE_LASHES));
        final YMKPrimitiveData.Color origin = newOrigin;
        // With no selected pattern item, the pattern guid is null.
        final ApplyEffectCtrl.EffectBuilder builder = new ApplyEffectCtrl.EffectBuilder().setBeautyMode(getBeautyMode()).setPatternGuid(selectedItem != null ? selectedItem.patternId : null).setPaletteGuid(adapter.getSampleId(index)).setColors(Collections.singletonList(origin));
        // The live setting is saved before the task is built and sent, so stored state and the
        // applied effect come from one builder.
        PanelDataCenter.setLiveSetting(getBeautyMode(), builder.buildSetting(0));
        final ApplyEffectCtrl.EffectTask applyTask = builder.build();
        // The apply is asynchronous, and effectCallback may be called on any thread.
        AsyncHelper.addCallback(cameraHost.getApplyEffectCtrl().apply(applyTask), effectCallback, CallingThread.ANY);
    }

    @Override
    DataEditCenter.DataEditItem getDataItem() {
        // Gives the base panel the eyelash data item.
        return LiveMakeupDataProvider.getEyeLashesData();
    }

    @Override
    public SkuPanel.SkuPanelListener getSkuPanelType() {
        return this.skuListener;
    }

    @Override
    void onSelected(int position) {
    }

    @Override
    int getLayoutId() {
        return R.layout.panel_camera_livemakeup_eyelashes;
    }
}
