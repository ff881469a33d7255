/*
 * Runs the eyeliner consultation panel, which uses the inherited pattern and palette lists.
 * createFilter takes the selected pattern and palette guids plus the SKU's default color, stores
 * the live setting, then waits for the effect controller to apply the single-color effect.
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
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter.ColorItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.PatternItemSource;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveMakeupDataProvider;

public final class EyelinerPanel2 extends BaseConsultationPanel {

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LINES;
    }

    @Override
    protected CLMakeupLiveFilter createFilter() {
        // A missing live filter or a missing selection means no effect is built.
        CLMakeupLiveFilter livefilter = cameraHost.getApplyEffectCtrl().getMakeupCtrl().getLiveFilter();
        if (livefilter == null) return null;

        if (!isItemSelected())
            return null;

        ColorItem paletteItem = (ColorItem)paletteAdapter.getSelectedItem();
        String colorId=paletteItem.getGuid();
        PatternItemSource.PatternItem patternItem = patternAdapter.getSelectedItem();
        String patternId = patternItem.getGuid();

        // Without a default color the eyeliner effect is cleared and null is returned.
        YMKPrimitiveData.Color googleParam = getDefaultColorItem(skuManager, getBeautyMode(), paletteAdapter);
        if(googleParam==null)
        {
            PanelEffectHelper.clearEffect(cameraHost, getBeautyMode());
            return null;
        }

        BeautyMode beautyMode=getBeautyMode();
        ApplyEffectCtrl.EffectBuilder builder = cameraHost.getApplyEffectCtrl().newEffectBuilder()
                .setBeautyMode(beautyMode)
                .setPatternGuid(patternId)
                .setPaletteGuid(colorId)
                .setColors(Collections.singletonList(googleParam));
        // The setting is stored before the apply, so it is kept even if the apply fails.
        PanelDataCenter.setLiveSetting(beautyMode, builder.buildSetting(0));
        ApplyEffectCtrl.EffectTask applyEffectCtrl = builder.build();

        try {
            // This blocks until the effect is applied; an interrupted or failed apply is logged
            // and yields null.
            cameraHost.getApplyEffectCtrl().apply(applyEffectCtrl).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.error("MultiBrandEyelinerPanel", "",e);
            return null;
        }

        return livefilter;
    }

    @Override
    protected boolean isPatternSwipeEnabled() {
        // Pattern swiping is allowed only when the palette selection exists and is not on the
        // default position.
        return paletteAdapter != null && !((MultiBrandPaletteAdapter.LivePaletteAdapter)paletteAdapter).isDefaultPosition(paletteAdapter.getSelectedPosition());
    }


    @Override
    protected ColorListAdapter<?, ?> createPaletteAdapter() {
        // The palette adapter is built for the eye-line feature mode.
        return new MultiBrandPaletteAdapter.LivePaletteAdapter(this.getActivity(), SkuBeautyMode.FeatureMode.EYE_LINE);
    }

    @Override
    protected DataEditCenter.DataEditItem getEditCenter() {
        return LiveMakeupDataProvider.getEyeLinesData();
    }

    /**
     * When the SKU panel is ready, it sends an eyeliner feature page view event.
     */
    SkuPanel.SkuPanelListener skuListener=new ConsultationBasePanel.PanelSkuListener() {
        @Override
        public void onPanelReady() {
            LiveCamFeatureRoomPageView featureRoomPageView=new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.EyeLiner);
            featureRoomPageView.send();
        }

    };
    @Override
    public SkuPanel.SkuPanelListener getSkuPanelType()
    {
        return skuListener;
    }

}
