/*
 * Drives the blush try-on in consultation mode. The panel listener reports a blush feature page
 * view whenever the panel becomes ready. createFilter builds the live blush effect from the
 * selected palette and pattern, stores it as the live setting, and then waits for it to apply.
 * Because of that wait, the calling thread is blocked until the effect is in place. Pattern
 * swiping is turned off while the palette list sits at its default position.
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

public final class BlushPanel3 extends BaseConsultationPanel {
    /**
     * Sends a new LiveCamFeatureRoomPageView for Blush on each onPanelReady call; getSkuPanelType
     * hands out this same instance every time.
     */
    SkuPanel.SkuPanelListener listener = new PanelSkuListener() {
        @Override
        public void onPanelReady() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Blush).send();
        }
    };
    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.BLUSH;
    }

    @Override
    protected CLMakeupLiveFilter createFilter() {
        CLMakeupLiveFilter filter = cameraHost.getApplyEffectCtrl().getMakeupCtrl().getLiveFilter();
        // With no live filter, or no valid palette item selected, nothing is applied and the
        // method falls through to return null.
        if(filter != null && isItemSelected()){

            // The palette guid comes from the palette adapter's selected item, cast to ColorItem.
            // The pattern guid comes from the pattern adapter's selected item.
            String patternLook = ((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getGuid();
            String patternId =  patternAdapter.getSelectedItem().getGuid();
            YMKPrimitiveData.Color patternData = getDefaultColorItem(skuManager, getBeautyMode(), paletteAdapter);
            // With no default colour for this selection, any blush effect already on the camera is
            // cleared and no filter is returned.
            if(patternData == null){
                PanelEffectHelper.clearEffect(cameraHost, getBeautyMode());
                return null;
            }
            ApplyEffectCtrl.EffectBuilder mask = cameraHost.getApplyEffectCtrl().newEffectBuilder()
                    .setBeautyMode(getBeautyMode())
                    .setPatternGuid(patternId)
                    .setPaletteGuid(patternLook)
                    .setColors(Collections.singletonList(patternData));

            // The setting is stored from buildSetting(0) before the task is built and applied, so
            // PanelDataCenter holds it even if the apply then fails.
            PanelDataCenter.setLiveSetting(getBeautyMode(), mask.buildSetting(0));
            ApplyEffectCtrl.EffectTask request = mask.build();
            try {
                // get() blocks until the apply finishes. The filter is returned only on success.
                // An interruption or failure is logged, and control falls through to return null.
                cameraHost.getApplyEffectCtrl().apply(request).get();
                return filter;
            } catch (InterruptedException | ExecutionException e) {
                Log.error("MultiBrandBlushPanel", "", e);
            }

        }
        return null;
    }
    @Override
    protected boolean isPatternSwipeEnabled() {
        // Swiping is off when there is no palette adapter or its selected position is the default
        // one. The cast expects the adapter made by createPaletteAdapter.
        return paletteAdapter != null && !((MultiBrandPaletteAdapter.MultiBrandPaletteExAdapter) paletteAdapter).isDefaultPosition(paletteAdapter.getSelectedPosition());
    }

    @Override
    protected ColorListAdapter<?, ?> createPaletteAdapter() {
        return new MultiBrandPaletteAdapter.MultiBrandPaletteExAdapter(getActivity(), SkuBeautyMode.FeatureMode.BLUSH);
    }


    @Override
    protected DataEditCenter.DataEditItem getEditCenter() {
        return LiveMakeupDataProvider.getBlushData();
    }

    @Override
    public SkuPanel.SkuPanelListener getSkuPanelType() {
        return listener;
    }

}
