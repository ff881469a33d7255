/*
 * Drives the face contour and highlight effect on the live camera, where one palette choice is
 * shown as a selected pair of palette rows. setPanelEnabled builds the two seek bars, waits for
 * the load observable, and then runs loadAndApply on the main thread. loadAndApply syncs the
 * selection and applies SKU metadata, and it may start an asynchronous filter load that ends in
 * createFilter. createFilter turns the selected palette and pattern into a MakeupState, then
 * either applies it or removes the effect. Seek bar and pairing updates are always posted to the
 * UI thread through postContourState. The seriesEnabled flag is shared between the series-change
 * callback, getMainSelectedIndex and loadAndApply.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode;

import com.pf.common.rx.RxObservers;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.AppContext;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.LiveLookManager;
import com.pf.makeupcam.camera.MakeupState;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SupportedMode;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.BusySession;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.RecyclerViewScrollUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.SeekBarUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.PatternItemSource.PatternItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveMakeupDataProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.FaceContourCameraPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.facecontour.FaceContourPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.LiveCamFeatureRoomPageView;

public class ContourPanel extends ConsultationPanel {

    @Override
    protected ColorListAdapter<?, ?> createPaletteAdapter() {
        return new LiveFaceContourPaletteAdapter(getActivity(), getSubType());
    }

    @Override
    protected OneBrandPatternAdapter createPatternAdapter(RecyclerView patternRecycler) {
        return new OneBrandPatternAdapter.LiveContourPatternAdapter(this,patternRecycler);
    }


    @Override
    protected DataEditCenter.DataEditItem getEditor() {
        return LiveMakeupDataProvider.getFaceContourData(getSubType());
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.FACE_CONTOUR;
    }


    @Override
    protected CLMakeupLiveFilter createFilter() {
        CLMakeupLiveFilter filter = cameraHost.getApplyEffectCtrl().getMakeupCtrl().getLiveFilter();
        // Palette and pattern are each allowed to be unselected here (position -1). Their GUIDs
        // then stay null and the color list is empty, so the state built below may carry no region
        // and lead to a removal task.
        if (filter == null) {
            return null;
        }
        ColorListAdapter.ColorItem paletteItem = null;
        if (paletteAdapter.getSelectedPosition() != -1) {
            paletteItem = (ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem();
        }
        PatternItem patternItem = null;
        if (patternAdapter.getSelectedPosition() != -1) {
            patternItem = patternAdapter.getSelectedItem();
        }
        String colorId = paletteItem == null ? null : paletteItem.getGuid();
        String patternId = patternItem == null ? null : patternItem.getGuid();
        List<List<YMKPrimitiveData.Color>> allContours = new ArrayList<>();
        List<YMKPrimitiveData.Color> defaultFace = (paletteItem == null ? Collections.<YMKPrimitiveData.Color>emptyList() : paletteItem.getColors());
        // With no palette row selected there are no explicit positions.
        List<Integer> selectingInLive = paletteItem == null ? Collections.<Integer>emptyList() : paletteItem.getPalette().getColorIndexes();
        // Explicit color indexes mean the colors are built from the sub-palette's intensities.
        // Otherwise they come from the pattern and color pair. Both branches call blockingGet,
        // which blocks the calling thread until the query ends. The first branch is reached only
        // when paletteItem is non-null, because an empty index list is used otherwise.
        if (!CollectionUtils.isEmpty(selectingInLive)){
             allContours = FaceContourPanel.buildColorListsByIndex(defaultFace, (List) PanelDataCenter.querySubPaletteIntensities(patternId, colorId, ((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette().getSubPaletteId()).blockingGet(), selectingInLive);
        }else {
             allContours = FaceContourPanel.buildColorLists(defaultFace, (List) PanelDataCenter.queryIntensities(patternId, colorId).blockingGet());
        }
        MakeupState defaultState = FaceContourCameraPanel.buildMakeupState(this.skuSeriesController, colorId, patternId, allContours,selectingInLive);


        // The seek bars are updated from the new state before the effect is applied, on the UI
        // thread.
        postContourState(defaultState);
        ApplyEffectCtrl.EffectTask task = null;

        // A state with a highlight region or a contour region, or both, is applied and stored as
        // the live setting. A state with neither is turned into a removal task and is stored only
        // in LiveLookManager.
        if (defaultState.getHighlightRegion() != null || defaultState.getContourRegion() != null) {
            ApplyEffectCtrl.EffectBuilder builder = cameraHost.getApplyEffectCtrl().newEffectBuilder().setBeautyMode(getBeautyMode()).setMakeupState(defaultState);
            PanelDataCenter.setLiveSetting(getBeautyMode(), defaultState);
            task = builder.build();
        } else {
            task = cameraHost.getApplyEffectCtrl().newEffectBuilder().setBeautyMode(getBeautyMode()).setEnabled(false).buildRemoval();
            LiveLookManager.getInstance().setMakeupState(this.getBeautyMode(), defaultState);
        }
        try {
            // get() waits for the task, so the filter is returned only once the apply or removal
            // has finished. A failure is logged and null is returned.
            cameraHost.getApplyEffectCtrl().apply(task).get();
            return filter;
        } catch (InterruptedException | ExecutionException e) {
            Log.error("OneBrandContourPanel", "", e);
        }
        return null;
    }

    @Override
    public ItemSubType getSubType() {
        return ItemSubType.CONTOUR;
    }

    @Override
    protected void setPanelEnabled(boolean isEffect) {
        // The busy session is closed by doAfterTerminate, so it ends whether the load completes or
        // fails. loadAndApply runs only on completion, on the main thread.
        BusySession busy = getBusySession();
        // showBarrier creates the seek bar fields before loadAndApply posts a contour state that
        // reads them.
        showBarrier();
        createLoadObservable().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doAfterTerminate(busy::close).subscribe(RxObservers.onComplete(() -> loadAndApply(isEffect)));
    }

    /**
     * When a palette is selected, its series and SKU metadata are applied, and the filter is
     * loaded only if isEffect is true. Without a selection, the controller's SKU, series and
     * palette are cleared instead. In both cases seriesEnabled is reset, and the seek bars are
     * synced to the last stored contour state.
     */
    private void loadAndApply(boolean isEffect) throws Exception {
        hidePanel();
        syncSelections();
        selectPairedPalette();
        if (paletteAdapter.getSelectedPosition() != -1) {
            applySeriesItem(((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette());
            applyMetadata(((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getSkuInfo());
            if (isEffect) {
                loadFilterAsync();
            }
        } else {
            skuSeriesController.clearSku();
            skuSeriesController.clearSeries();
            skuSeriesController.clearPalette();
        }
        this.seriesEnabled = false;
        MakeupState lastState = (MakeupState) LiveLookManager.getInstance().getMakeupState(BeautyMode.FACE_CONTOUR);
        postContourState(lastState);
        skuSeriesController.refreshViews();
    }

    // Selects the chosen palette together with its paired palette and scrolls to them.
    private void selectPairedPalette() {
        // Example: with row 3 selected, a paired index of 5 selects rows 3 and 5 and scrolls to 5.
        // If the lookup returns 3 itself, rows 3 and 4 are selected and the list scrolls to 4.
        // Positions 0 and -1 are left unchanged.
        int selectingItemIndex = paletteAdapter.getSelectedPosition();
        if (selectingItemIndex > 0) {
            List<Integer> selectedIndices = new ArrayList<>();
            selectedIndices.add(selectingItemIndex);
            ColorListAdapter.ColorItem selectedColor = (ColorListAdapter.ColorItem) paletteAdapter.getItem(selectingItemIndex);
            int otherIndex = ((LiveFaceContourPaletteAdapter) paletteAdapter).findPaletteIndex(selectedColor.getGuid());
            selectedIndices.add(otherIndex == selectingItemIndex ? selectingItemIndex + 1 : otherIndex);
            paletteAdapter.setSelectedPositions(selectedIndices);
            int position = Math.max(selectedIndices.get(0), selectedIndices.get(1));
            RecyclerViewScrollUtils.scrollToPosition(getRecyclerView(), position);
        }
    }

    @Override
    protected int getMainSelectedIndex() {
        // Returns -1 when there is no adapter, or when neither a series is selected nor
        // seriesEnabled is set. Otherwise it returns the adapter position of the controller's
        // current SKU.
        if(getPaletteAdapter()==null){
            return -1;
        }
        return LiveContourPanel.isSeriesSelected(getSubType(), skuSeriesController)||seriesEnabled?getPaletteAdapter().positionOfSku(this.skuSeriesController.getSku()):-1;
    }

    /**
     * Set by the series-change callback to its isEffect value and cleared at the end of
     * loadAndApply. It lets getMainSelectedIndex report the SKU position in between.
     */
    private boolean seriesEnabled;

    @Override
    SkuUnit2.SkuUnitBuilder createSeriesController() {
        SkuUnit2.SkuUnitBuilder builder = (new SkuUnit2.SkuUnitBuilder(this)).setSeriesChangeListener(new SkuUnit2.SeriesChangeListener() {
                    @Override
                    public void onSeriesChange(SkuUnit2 unit, SkuMetadata metadata, boolean isEffect) {
                        // The flag is recorded before setPanelEnabled so that getMainSelectedIndex
                        // sees it during the reload.
                        ContourPanel.this.seriesEnabled = isEffect;
                        ContourPanel.this.applyMetadata(unit.getSku());
                        if (isEffect) {
                            ContourPanel.this.setPanelEnabled(true);
                        }
                    }
                }).enableSeriesMenu();

        if (getSubType() != null) {
            // getBeautyMode returns FACE_CONTOUR in this class, so here the controller gets both
            // the contour and the highlight-contour subtypes. The else branch applies only if a
            // subclass overrides getBeautyMode.
            if (getBeautyMode() == BeautyMode.FACE_CONTOUR) {
                builder.setSubTypes(getSubType(), ItemSubType.HIGHLIGHT_CONTOUR).setSupportedMode(SupportedMode.CONTOUR_AND_HIGHLIGHT);
            } else {
                builder.setSubTypes(this.getSubType());
            }
        }

        if (this.isBuiltinOnly()) {
            builder.builtinOnly();
        }

        return builder;
    }


    private void showBarrier() {
        // New seek bar units are created on every call. Each bar applies progress only for user
        // drags and passes -1 for the other bar's value.
        highlightSeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressChanged(int progress, boolean fromUser, boolean isTracking) {
                Log.debug("OneBrandContourPanel", "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser + " isTracking:" + isTracking);
                if (fromUser)
                    FaceContourCameraPanel.applyContourProgress(progress, -1, ContourPanel.this.cameraHost);
            }
        };
        highlightSeekBar.setTitleText(R.string.beautifier_face_highlight);
        contourSeekBar = new SeekBarUnit.SecondSeekBarUnit(getView()) {
            @Override
            protected void onProgressChanged(int progress, boolean fromUser, boolean isTracking) {
                Log.debug("OneBrandContourPanel", "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser + " isTracking:" + isTracking);
                if (fromUser)
                    FaceContourCameraPanel.applyContourProgress(-1, progress, ContourPanel.this.cameraHost);
            }
        };
        contourSeekBar.setTitleText(R.string.beautifier_contour_face);

        // In auto mode the container is made INVISIBLE and the bars are never added to the
        // controller, so users cannot drag them.
        if (ConsultationModeUnit.isAutoEnabled()) {
            View seekBarContainer = findViewById2(R.id.seekBarContainer);
            if (seekBarContainer != null) {
                seekBarContainer.setVisibility(View.INVISIBLE);
            }
        } else {
            skuSeriesController.addSeekBars(highlightSeekBar, contourSeekBar);
        }
    }

    private SeekBarUnit highlightSeekBar;
    private SeekBarUnit contourSeekBar;

    /**
     * Seek bar updates are posted to the UI thread because createFilter may run off it.
     */
    private void postContourState(final MakeupState defaultState) {
        AppContext.runOnUiThread(() -> applyContourResult(defaultState));
    }

    private void applyContourResult(MakeupState defaultState) {
        // A null state syncs both bars with null regions. The paired palette selection is then
        // restored, because the sync may change the adapter's selection.
        FaceContourCameraPanel.syncSeekBars(
            paletteAdapter, highlightSeekBar, contourSeekBar, FaceContourPanel.currentSubType(skuSeriesController),
            defaultState != null ? defaultState.getHighlightRegion() : null,
            defaultState != null ? defaultState.getContourRegion() : null);
        selectPairedPalette();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.panel_unit_live_2gridview_onebrand_contour;
    }


    @Override
    void setUpFromIntent() {
        // Each palette view type gets its own trigger: palette and sub-palette rows go to
        // setMenuIndex, and the none row goes to onNoneSelected.
        paletteAdapter.setOnTriggerListener(LiveFaceContourPaletteAdapter.ViewType.PALETTE.ordinal(), (vh) -> onPaletteSelected(vh));
        paletteAdapter.setOnTriggerListener(LiveFaceContourPaletteAdapter.ViewType.SUB_PALETTE.ordinal(), (vh) -> onSubPaletteSelected(vh));
        paletteAdapter.setOnTriggerListener(LiveFaceContourPaletteAdapter.ViewType.NONE.ordinal(), (vh) -> onNoneSelected(vh));
    }

    private boolean onPaletteSelected(ItemEventAdapter.BaseViewHolder vh) {
        logTryoutShown();
        setMenuIndex(vh.getItemPosition());
        return true;
    }

    private boolean onSubPaletteSelected(ItemEventAdapter.BaseViewHolder vh) {
        logTryoutShown();
        setMenuIndex(vh.getItemPosition());
        return true;
    }

    private boolean onNoneSelected(ItemEventAdapter.BaseViewHolder vh) {
        logTryoutShown();
        // The order matters: the row is selected first, then resetAndApply clears the effect and
        // hides the bars, and the stored contour state is nulled last.
        paletteAdapter.setSelectedPosition(vh.getItemPosition());
        resetAndApply();
        LiveLookManager.getInstance().setMakeupState(BeautyMode.FACE_CONTOUR, (Object) null);
        return true;
    }

    @Override
    protected void resetAndApply() {
        super.resetAndApply();
        hideBarrier();
    }

    private void hideBarrier() {
        // GONE, not INVISIBLE, so the bars take no space.
        highlightSeekBar.setVisibility(View.GONE);
        contourSeekBar.setVisibility(View.GONE);
    }

    /**
     * This is the listener handed out by getSkuPanelType, and it reports the FaceContourPattern
     * feature when the panel is ready.
     */
    SkuPanel.SkuPanelListener eventListener = new TryoutListener() {
        @Override
        public void onPanelReady() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.FaceContourPattern).send();
        }
    };

    @Override
    public SkuPanel.SkuPanelListener getSkuPanelType() {
        return eventListener;
    }

}
