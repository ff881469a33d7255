/*
 * Turns the eyeliner selections in a consultation panel into a live camera effect. createFilter
 * combines the selected palette and pattern guids with one default color from the SKU series
 * controller. It clears the effect when there is no such color, and otherwise stores the live
 * setting and applies the effect synchronously. The panel counts as enabled only while the palette
 * is off its default position.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.concurrent.ExecutionException;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.LiveCamFeatureRoomPageView;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.PanelEffectHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveMakeupDataProvider;

public final class EyelinerPanel extends ConsultationPanel {

    /**
     * When the SKU panel reports that it is ready, this sends a feature room page view event
     * tagged EyeLiner.
     */
    SkuPanel.SkuPanelListener skuListener = new TryoutListener() {
        @Override
        public void onPanelReady() {
            (new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.EyeLiner)).send();
        }
    };

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LINES;
    }

    @Override
    protected CLMakeupLiveFilter createFilter() {
        // The filter is returned only after a successful apply. Null is returned for a missing
        // filter, an invalid selection, no default color, or a failed or interrupted apply.
        CLMakeupLiveFilter filter = cameraHost.getApplyEffectCtrl().getMakeupCtrl().getLiveFilter();
        if (filter != null && hasValidSelection()) {
            String colorId = ((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getGuid();
            String patternId = patternAdapter.getSelectedItem().getGuid();
            YMKPrimitiveData.Color primitive = this.getDefaultColorItem(skuSeriesController,
                    getBeautyMode(),
                    paletteAdapter);
            // With no default color, the effect is cleared so that the old eyeliner is not left on
            // screen.
            if (primitive == null) {
                PanelEffectHelper.clearEffect(cameraHost, getBeautyMode());
                return null;
            }
            ApplyEffectCtrl.EffectBuilder builder = cameraHost.getApplyEffectCtrl().newEffectBuilder().setBeautyMode(getBeautyMode())
                    .setPatternGuid(patternId).setPaletteGuid(colorId)
                    .setColors(Collections.singletonList(primitive));
            // The live setting is recorded before the task is built and applied, and get() blocks
            // until the apply completes.
            PanelDataCenter.setLiveSetting(getBeautyMode(),
                    builder.buildSetting(0));
            ApplyEffectCtrl.EffectTask task = builder.build();

            try {
                cameraHost.getApplyEffectCtrl().apply(task).get();
            } catch (InterruptedException | ExecutionException e) {
                Log.error("OneBrandEyelinerPanel", "", e);
                return null;
            }
            return filter;
        }

        return null;
    }

    @Override
    protected boolean isEnabled2() {
        // Casting to LivePaletteAdapter relies on createPaletteAdapter having produced that type.
        return paletteAdapter != null &&
                ! ((OneBrandPaletteAdapter.LivePaletteAdapter) paletteAdapter).isDefaultPosition(paletteAdapter.getSelectedPosition());
    }

    @Override
    protected ColorListAdapter<?, ?> createPaletteAdapter() {
        // The adapter is created in the EYE_LINE feature mode, which is the same type that
        // isEnabled2 casts to.
        return new OneBrandPaletteAdapter.LivePaletteAdapter(getActivity(),
                SkuBeautyMode.FeatureMode.EYE_LINE);
    }


    @Override
    protected DataEditCenter.DataEditItem getEditor() {
        return LiveMakeupDataProvider.getEyeLinesData();
    }

    @Override
    public SkuPanel.SkuPanelListener getSkuPanelType() {
        return skuListener;
    }
}
