/*
 * Applies a blush effect to the live camera from the current palette and pattern selections in a
 * consultation panel. createFilter reads both selections and resolves one default color. It builds
 * an effect task, stores the setting as the live setting, and blocks until the task has been
 * applied before it returns the live filter. It returns null without applying anything when there
 * is no filter, no complete selection or no color, and it clears the blush in the last of these
 * cases. isEnabled2 reports whether the palette is off its default position, and the panel
 * listener sends a Blush page-view event when the panel is ready.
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
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveMakeupDataProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.PanelEffectHelper;

public final class BlushPanel extends ConsultationPanel {

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.BLUSH;
    }

    @Override
    protected CLMakeupLiveFilter createFilter() {
        CLMakeupLiveFilter filter = cameraHost.getApplyEffectCtrl().getMakeupCtrl().getLiveFilter();
        // Returning null here, before any selection is read, tells the caller there is no filter
        // to use. The null check also keeps the getSelectedItem calls below from running without a
        // complete selection.
        if (filter == null || !hasValidSelection()) {
            return null;
        }

        // The cast relies on the palette adapter holding ColorItem entries, as the
        // LivePaletteExAdapter made in createPaletteAdapter does.
        String colorId = ((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getGuid();
        String patternId = patternAdapter.getSelectedItem().getGuid();

        YMKPrimitiveData.Color makeup = getDefaultColorItem(skuSeriesController, getBeautyMode(), paletteAdapter);
        // A null default color means there is nothing to apply, so the blush already on the face
        // is removed rather than left in place.
        if (makeup == null) {
            PanelEffectHelper.clearEffect(cameraHost, getBeautyMode());
            return null;
        }
        ApplyEffectCtrl.EffectBuilder builder = cameraHost.getApplyEffectCtrl().newEffectBuilder().setBeautyMode(getBeautyMode()).setPatternGuid(patternId).setPaletteGuid(colorId).setColors(Collections.singletonList(makeup));
        // The setting is recorded with index 0 before the task runs, so it is stored even if
        // applying the task fails below.
        PanelDataCenter.setLiveSetting(getBeautyMode(), builder.buildSetting(0));

        ApplyEffectCtrl.EffectTask task = builder.build();
        try {
            // get() blocks until the apply task finishes, so the filter is returned only after the
            // effect is in place. An interruption or a failure is logged and ends in null.
            cameraHost.getApplyEffectCtrl().apply(task).get();
            return filter;
        } catch (InterruptedException | ExecutionException e) {
            Log.error("OneBrandBlushPanel", "", e);
        }
        return null;
    }

    @Override
    protected boolean isEnabled2() {
        // The panel is enabled only when a palette adapter exists and its selected position is not
        // the adapter's default one. The cast requires the adapter built by createPaletteAdapter.
        return paletteAdapter != null && !((OneBrandPaletteAdapter.LivePaletteExAdapter) paletteAdapter).isDefaultPosition(paletteAdapter.getSelectedPosition());
    }

    @Override
    protected ColorListAdapter<?, ?> createPaletteAdapter() {
        return new OneBrandPaletteAdapter.LivePaletteExAdapter(getActivity(), SkuBeautyMode.FeatureMode.BLUSH);
    }

    @Override
    protected DataEditCenter.DataEditItem getEditor() {
        return LiveMakeupDataProvider.getBlushData();
    }

    /**
     * This is the listener handed out by getSkuPanelType.
     */
    SkuPanel.SkuPanelListener eventListener = new TryoutListener() {
        @Override
        public void onPanelReady() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Blush).send();
        }
    };

    @Override
    public SkuPanel.SkuPanelListener getSkuPanelType() {
        return eventListener;
    }

}
