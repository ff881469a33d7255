/*
 * Lipstick panel for consultation mode; the palette and pattern adapters and the palette recycler
 * come from BaseConsultationPanel. createFilter combines the selected palette's brand, the
 * selected pattern's guid and the mode's colour list into one effect task, records it as the live
 * setting and applies it synchronously. loadSelection refills the palette from the current SKU
 * before setupPanel runs. Pattern swiping is allowed only when the palette is not at its default
 * position.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;
import java.util.concurrent.ExecutionException;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.LiveCamFeatureRoomPageView;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.PatternItemSource;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveMakeupDataProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.PanelEffectHelper;

public final class LipstickConsultationPanel extends BaseConsultationPanel {
    SkuPanel.SkuPanelListener skuPanelListener = new PanelSkuListener() {
        @Override
        public void onPanelReady() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.LipColor).send();
        }
    };

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.LIP_STICK;
    }


    /**
     * Returns the live filter after applying the effect. It returns null if there is no filter,
     * nothing is selected, no colour list resolves (the effect is then cleared) or the apply
     * fails. A first builder holding only the mode, brand and pattern is built just to derive
     * effect params, and the real task carries those params alongside the colours.
     */
    @Override
    protected CLMakeupLiveFilter createFilter() {
        final CLMakeupLiveFilter mkupFilter = cameraHost.getApplyEffectCtrl().getMakeupCtrl().getLiveFilter();
        if (mkupFilter == null || !this.isItemSelected()) {
            return null;
        }

        ColorListAdapter.ColorItem paletteItem = (ColorListAdapter.ColorItem)this.paletteAdapter.getSelectedItem();
        // The pattern adapter is expected to have a selection whenever a palette item is selected,
        // since getGuid is called on the result directly.
        PatternItemSource.PatternItem patternItem =
        this.patternAdapter.getSelectedItem();
        String brandId = paletteItem.getBrandId();
        String patternId = patternItem.getGuid();

        List<YMKPrimitiveData.Color> paletteList = getColorListWithDefaults(skuManager, getBeautyMode(), this.paletteAdapter);

        if (paletteList == null) {
            PanelEffectHelper.clearEffect(cameraHost, getBeautyMode());
            return null;
        }
        final ApplyEffectCtrl.EffectTask effectParams = new ApplyEffectCtrl.EffectBuilder().setBeautyMode(this.getBeautyMode()).setSkuSetGuid(brandId).setPatternGuid(patternId).build();
        ApplyEffectCtrl.EffectBuilder paletteTaskBuilder = cameraHost.getApplyEffectCtrl().newEffectBuilder().setBeautyMode(getBeautyMode()).setPatternGuid(patternId).setSkuSetGuid(brandId)
        .setColors(paletteList).setEffectParams(PanelDataCenter.toEffectParams(effectParams));

        // Saved as the live setting before the apply, so it is recorded even if the apply below
        // fails.
        PanelDataCenter.setLiveSetting(this.getBeautyMode(), paletteTaskBuilder.buildSetting(0));
        ApplyEffectCtrl.EffectTask lPaletteTask = paletteTaskBuilder.build();
        try {
            // Blocks until the effect task finishes; an interrupt or task failure is logged and
            // turned into a null result.
            cameraHost.getApplyEffectCtrl().apply(lPaletteTask).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.error("MultiBrandLipstickPanel", "", e);
            return null;
        }


        return mkupFilter;

    }


    /**
     * A null adapter disables swiping. The cast needs the adapter to be a LipstickPaletteAdapter,
     * which createPaletteAdapter supplies.
     */
    @Override
    protected boolean isPatternSwipeEnabled() {
        return paletteAdapter != null &&
            !((MultiBrandPaletteAdapter.LipstickPaletteAdapter)paletteAdapter).isDefaultPosition(paletteAdapter
                .getSelectedPosition());
    }

    @Override
    protected ColorListAdapter<?, ?> createPaletteAdapter() {
        return new MultiBrandPaletteAdapter.LipstickPaletteAdapter(getActivity());
    }

    /**
     * Clears before refilling, so palettes from a previous SKU do not remain. setupPanel runs
     * last, after the recycler holds the refilled adapter.
     */
    @Override
    void loadSelection() {
        new SkuUnit(this.skuManager.getPanel()).attachActions(this.paletteAdapter);
        paletteAdapter.clearItems();
        paletteAdapter.setItems(skuManager.getPaletteItemsFor(skuManager.getSku()));
        this.paletteRecycler.setAdapter(this.paletteAdapter);
        this.setupPanel();
    }

    @Override
    protected DataEditCenter.DataEditItem getEditCenter() {
        return LiveMakeupDataProvider.getLipstickData();
    }


    @Override
    public SkuPanel.SkuPanelListener getSkuPanelType() {
        return skuPanelListener;
    }

}
