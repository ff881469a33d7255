/*
 * Runs the foundation panel of the live makeup camera: the selected palette color, at the
 * SKIN_TONER default intensity, is sent to the camera host's apply controller as a SKIN_TONER
 * effect. It sets no pattern guid, unlike the eyebrow and eyelash panels. A null color clears the
 * effect instead, and each apply stores the built setting as the live setting for this mode.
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

public final class LiveFoundationPanel extends LiveMakeupBasePanel {
    /**
     * Once the SKU panel reports ready, a page-view event for the Foundation feature is sent.
     */
    SkuPanel.SkuPanelListener skuListener =
            new LiveMakeupBasePanelCallback() {
                @Override
                public void onPanelReady() {
                    new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Foundation).send();
                }
            };

    @Override
    public BeautyMode getBeautyMode() {
        // Foundation is applied under the SKIN_TONER beauty mode, which also picks the default
        // intensity and data item below.
        return BeautyMode.SKIN_TONER;
    }

    @Override
    void applyEffect() {
        final int index = adapter.getSelectedPosition();
        YMKPrimitiveData.Color newOrigin = adapter.getColor(index);
        YMKPrimitiveData.Color look = LiveLookManager.getInstance().getColor(getBeautyMode());
        // If the look manager holds an equal color, its instance is reused, so the intensity
        // change lands on that object.
        if (look != null && look.equals(newOrigin)) {
            newOrigin = look;
        }
        // A null palette color, for example with nothing selected, clears the effect and skips the
        // apply.
        if (newOrigin == null) {
            clearEffect();
            return;
        }

        // The intensity is always reset to the SKIN_TONER default, since this panel has no seek
        // bar.
        newOrigin.setIntensity(LiveLookManager.getDefaultIntensity(BeautyMode.SKIN_TONER));
        final YMKPrimitiveData.Color origin = newOrigin;
        // Only the palette id and the single color are set; the builder gets no pattern guid.
        final ApplyEffectCtrl.EffectBuilder builder = new ApplyEffectCtrl.EffectBuilder().setBeautyMode(getBeautyMode()).setPaletteGuid(adapter.getSampleId(index)).setColors(Collections.singletonList(origin));
        // The live setting is saved before the task is built, so the stored state matches the
        // effect being sent.
        PanelDataCenter.setLiveSetting(getBeautyMode(), builder.buildSetting(0));
        final ApplyEffectCtrl.EffectTask applyTask = builder.build();
        // The result comes back through effectCallback, on any thread.
        AsyncHelper.addCallback(cameraHost.getApplyEffectCtrl().apply(applyTask), effectCallback, CallingThread.ANY);
    }

    @Override
    DataEditCenter.DataEditItem getDataItem() {
        return LiveMakeupDataProvider.getSkinTonerData();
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
        return R.layout.panel_camera_livemakeup_foundation;
    }
}
