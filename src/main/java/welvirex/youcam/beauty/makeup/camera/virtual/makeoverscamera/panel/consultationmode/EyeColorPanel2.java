/*
 * Applies a colored contact-lens effect to the live camera, with the lens patterns shown in the
 * main row instead of palettes. sendTryoutEvent loads the controller's patterns into the pattern
 * adapter, then on the main thread moves that adapter into the main recycler and hides the
 * sub-menu row and pattern button. Picking a lens goes through setPatternIndex. That method stores
 * the pattern in the controller, refills palettes if needed, selects the palette at position 1 and
 * starts an asynchronous filter load. The load ends in createFilter, which builds the effect with
 * a preset index. onModeChanged puts the pattern adapter back in the main row after the base class
 * changes it.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.LiveCamFeatureRoomPageView;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.PatternItemSource.PatternItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveMakeupDataProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.PanelEffectHelper;

public final class EyeColorPanel2 extends ConsultationPanel {

    private final boolean disabled = false;

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_CONTACT;
    }

    @Override
    protected DataEditCenter.DataEditItem getEditor() {
        return LiveMakeupDataProvider.getEyeContactData();
    }

    @Override
    protected void initPatternCallbacks() {
        // Every tap on a lens is logged as a tryout and then routed to setPatternIndex.
        patternAdapter.setOnTriggerListener((vh) -> onPaletteSelected(vh));
    }

    private boolean onPaletteSelected(ItemEventAdapter.BaseViewHolder vh){
        logTryoutShown();
        setPatternIndex(vh.getItemPosition());
        return true;
    }

    @Override
    protected CLMakeupLiveFilter createFilter() {
        CLMakeupLiveFilter filter = cameraHost.getApplyEffectCtrl().getMakeupCtrl().getLiveFilter();
        // Null is returned before any adapter is read when there is no filter or the palette and
        // pattern selection is incomplete.
        if (filter == null || !hasValidSelection()) {
            return null;
        }

        ColorListAdapter.ColorItem paletteItem = (ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem();
        PatternItem patternItem = patternAdapter.getSelectedItem();
        String colorId = paletteItem.getGuid();
        String patternId = patternItem.getGuid();

        List<YMKPrimitiveData.Color> defaultEye = getColorListWithDefaults(skuSeriesController, getBeautyMode(), paletteAdapter);
        // An empty color list leaves nothing to apply, so the current eye-contact effect is
        // cleared and no filter is returned.
        if (CollectionUtils.isEmpty(defaultEye)) {
            PanelEffectHelper.clearEffect(cameraHost, getBeautyMode());
            return null;
        }
        // Example: if findIndex returns -1 for this pattern and color pair, preset 0 is used; a
        // result of 2 is passed through as 2.
        int index = PanelDataCenter.findIndex(patternId, colorId);
        ApplyEffectCtrl.EffectBuilder builder =
                cameraHost.getApplyEffectCtrl().newEffectBuilder().setBeautyMode(getBeautyMode()).setPatternGuid(patternId).setPaletteGuid(colorId).setColors(defaultEye).setPresetIndex(index == -1 ? 0 : index);
        PanelDataCenter.setLiveSetting(getBeautyMode(), builder.buildSetting(0));

        ApplyEffectCtrl.EffectTask task = builder.build();
        try {
            // get() blocks until the effect is applied. An interruption or a failure is logged and
            // ends in null.
            cameraHost.getApplyEffectCtrl().apply(task).get();
            return filter;
        } catch (InterruptedException | ExecutionException e) {
            Log.error("OneBrandEyeColorPanel", "", e);
        }
        return null;
    }

    @Override
    protected ColorListAdapter<?, ?> createPaletteAdapter() {
        return new OneBrandPaletteAdapter.LivePaletteAdapter(getActivity(), SkuBeautyMode.FeatureMode.EYE_CONTACT);
    }

    @Override
    protected OneBrandPatternAdapter createPatternAdapter(RecyclerView patternRecycler) {
        return new OneBrandPatternAdapter.LiveEyeColorPatternAdapter(this, patternRecycler);
    }

    @Override
    void createFilterFuture() {
        // The palette list is emptied and refilled from the controller, shown in the sub-menu
        // recycler, and then the intent-driven listeners are set up.
        paletteAdapter.clearItems();
        paletteAdapter.setItems(skuSeriesController.getPalettes());
        subMenuRecycler.setAdapter(paletteAdapter);
        setUpFromIntent();
    }


    @Override
    io.reactivex.Completable sendTryoutEvent() {
        // The SkuUnit attaches its actions to the pattern adapter. The adapter is cleared so that
        // old patterns do not stay alongside the newly loaded ones.
        SkuUnit skuUnit2 = new SkuUnit(skuSeriesController.getPanel());
        skuUnit2.attachActions(patternAdapter);
        this.patternAdapter.clearItems();
        // observeOn moves the callable onto the main thread, where the views can be changed. The
        // callable's return value is discarded by Completable.fromCallable, and the pattern
        // callbacks are bound only after the adapter is in the main recycler.
        return patternAdapter
                .loadPatterns(skuSeriesController.getPatterns())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .ignoreElement()
                .andThen(io.reactivex.Completable.fromCallable((Callable<Object>) ()-> {
                    patternButton.setVisibility(View.GONE);
                    patternButton.setActivated(false);
                    setViewsVisibility(View.GONE, new int[]{R.id.livePanelSubMenuRecyclerView});
                    mainRecycler.setAdapter(patternAdapter);
                    initPatternCallbacks();
                    return io.reactivex.Completable.complete();
                }));
    }

    /** The lenses are this panel's main row (sendTryoutEvent): a mode change gives it them back after the base's palettes. */
    @Override
    protected void onModeChanged(int mode) {
        super.onModeChanged(mode);
        mainRecycler.setAdapter(patternAdapter);
    }

    @Override
    protected void setPatternIndex(int index) {
        // The selected lens's SKU metadata is applied first. After the palettes are refreshed and
        // the palette at position 1 is selected, the metadata is applied again from the
        // controller's SKU before the filter load starts.
        patternAdapter.setSelectedPosition(index);
        SkuUnit2.Pattern2 tab = patternAdapter.getSelectedItem().getPattern();
        // The "none" pattern removes the effect.
        if(tab==SkuUnit2.Pattern2.NONE){
            resetAndApply();
            return;
        }
        skuSeriesController.setPattern(tab);
        // Marks the controller as changed once the new pattern is stored.
        skuSeriesController.setChanged(true);
        applyMetadata(tab.getSkuInfo());
        // A fixed palette is kept across pattern changes unless the list holds none (None emptied it, or it
        // was listed before the unit knew its SKU); otherwise it is reloaded for the new pattern.
        if (!this.skuSeriesController.isPaletteMode() || paletteAdapter.getItemCount() <= 1) {
            paletteAdapter.setItems(this.skuSeriesController.getPalettes());
        }

        selectFirstPalette();
        applyMetadata(skuSeriesController.getSku());
        loadFilterAsync();
    }


    @Override
    protected void resetFilter() {
        // Only the palette list is emptied here. The item-count check in setPatternIndex then
        // refills it on the next lens pick.
        paletteAdapter.clearItems();
    }

    private void selectFirstPalette() {
        // Position 1 is selected rather than 0, so the row at index 0 is never chosen by this
        // method.
        paletteAdapter.setSelectedPosition(1);
    }

    SkuPanel.SkuPanelListener eventListener = new TryoutListener() {
        @Override
        public void onPanelReady() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.EyeColor).send();
        }
    };

    @Override
    public SkuPanel.SkuPanelListener getSkuPanelType() {
        return eventListener;
    }

    /**
     * The pattern adapter is the one shown in the main row after sendTryoutEvent or onModeChanged.
     */
    @Override
    protected OneBrandPatternAdapter getPatternAdapter() {
        return patternAdapter;
    }

}
