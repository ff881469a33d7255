/*
 * Runs the face contour panel, which sets a highlight region and a contour region, each with its
 * own seek bar. refreshPanel rebuilds the seek bars and loads SKU data. On the main thread,
 * onSkuDataLoaded then applies the selected palette and loads the filter, or hides the brand panel
 * when nothing is selected. createFilter turns the selected palette and pattern into a
 * MakeupState, posts a seek bar sync and applies the effect, waiting until it is done. The
 * seriesChanged flag links the series-change listener, getSelectedIndex and the end of each load.
 * isSeriesSelected compares the stored FACE_CONTOUR look with the SKU unit's palette.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
import com.pf.ymk.template.TemplateConsts;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.LiveCamFeatureRoomPageView;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SupportedMode;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.BusySession;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.RecyclerViewScrollUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.SeekBarUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.FaceContourCameraPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.PatternItemSource;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveMakeupDataProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.facecontour.FaceContourPanel;

public class LiveContourPanel extends BaseConsultationPanel {
    private SeekBarUnit highlightSeekBar;
    private SeekBarUnit contourSeekBar;
    /**
     * Set by the series-change listener, read by getSelectedIndex, and reset to false at the end
     * of each completed load.
     */
    private boolean seriesChanged;
    /**
     * Its only override sends a face contour pattern page-view event when the SKU panel is ready.
     */
    SkuPanel.SkuPanelListener skuListener = new ConsultationBasePanel.PanelSkuListener() {
        @Override
        public void onPanelReady() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.FaceContourPattern).send();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout is kept in rootView so later view lookups run against it.
        this.rootView = inflater.inflate(R.layout.panel_unit_live_2gridview_contour, container, false);
        return this.rootView;
    }

    @Override
    protected CLMakeupLiveFilter createFilter() {
        // Without a live filter, nothing is built, stored or applied.
        CLMakeupLiveFilter filter = cameraHost.getApplyEffectCtrl().getMakeupCtrl().getLiveFilter();
        if (filter == null) {
            return null;
        } else {
            ColorListAdapter.ColorItem colorItem;
            // -1 from getSelectedPosition() means no palette row is selected. The guid and colour list then fall
            // back to null and empty.
            if (this.paletteAdapter.getSelectedPosition() == -1) {
                colorItem = null;
            } else {
                colorItem = (ColorListAdapter.ColorItem) this.paletteAdapter.getSelectedItem();
            }

            PatternItemSource.PatternItem patternItem;
            if (this.patternAdapter.getSelectedPosition() == -1) {
                patternItem = null;
            } else {
                patternItem = this.patternAdapter.getSelectedItem();
            }

            String paletteGuid;
            if (colorItem == null) {
                paletteGuid = null;
            } else {
                paletteGuid = colorItem.getGuid();
            }

            String patternGuid;
            if (patternItem == null) {
                patternGuid = null;
            } else {
                patternGuid = patternItem.getGuid();
            }

            new ArrayList();
            List<YMKPrimitiveData.Color> colors;
            if (colorItem == null) {
                colors = Collections.emptyList();
            } else {
                colors = colorItem.getColors();
            }

            // With no palette row selected there are no explicit positions.
            List positions = colorItem == null ? Collections.emptyList() : colorItem.getPalette().getColorIndexes();
            List patternColors;

            // With no explicit positions the pattern colours are looked up by pattern and palette
            // alone. Otherwise the sub-palette id and the positions pick them per position.
            if (CollectionUtils.isEmpty((Collection) positions)){
                // blockingGet waits on the calling thread for the query. buildColorLists then
                // combines the palette colours with the intensities that come back.
                patternColors = (List) PanelDataCenter.queryIntensities(patternGuid, paletteGuid).blockingGet();
                patternColors = FaceContourPanel.buildColorLists(colors, patternColors);
            }
            else{
                // This branch is only reached with non-empty positions, which needs a selected
                // colorItem, so reading the selected item again is non-null here.
                patternColors = (List) PanelDataCenter.querySubPaletteIntensities(patternGuid, paletteGuid, ((ColorListAdapter.ColorItem)this.paletteAdapter.getSelectedItem()).getPalette().getSubPaletteId()).blockingGet();
                patternColors = FaceContourPanel.buildColorListsByIndex(colors, patternColors, positions);
            }

            // Both guids may be null here, as may the colour list and positions when no rows are
            // selected; buildMakeupState receives them as they are.
            MakeupState makeupState = FaceContourCameraPanel.buildMakeupState(this.skuManager, paletteGuid, patternGuid, patternColors, positions);
            // The seek bars and palette markers are updated on the context posted to by
            // AppContext.post, so that work may run after this method has returned.
            this.applyEffectParams(makeupState);
            ApplyEffectCtrl.EffectTask task;
            // With neither a highlight nor a contour region, nothing is left to draw. This builds a task
            // with setEnabled(false) and stores the state in LiveLookManager directly, instead of going through
            // PanelDataCenter.
            if (makeupState.getHighlightRegion() == null && makeupState.getContourRegion() == null) {
                task = cameraHost.getApplyEffectCtrl().newEffectBuilder().setBeautyMode(this.getBeautyMode()).setEnabled(false).build();
                LiveLookManager.getInstance().setMakeupState(this.getBeautyMode(), makeupState);
            } else {
                ApplyEffectCtrl.EffectBuilder effectBuilder = cameraHost.getApplyEffectCtrl().newEffectBuilder().setBeautyMode(this.getBeautyMode()).setMakeupState(makeupState);
                PanelDataCenter.setLiveSetting(this.getBeautyMode(), makeupState);
                task = effectBuilder.build();
            }

            try {
                // get() blocks until the effect task completes; an interruption or failure is
                // logged and null is returned.
                cameraHost.getApplyEffectCtrl().apply(task).get();
                return filter;
            } catch (InterruptedException | ExecutionException e) {
                Log.error("MultiBrandContourPanel", "", e);
                return null;
            }
        }
    }

    @Override
    protected ColorListAdapter<?, ?> createPaletteAdapter() {
        // The adapter is built for getSubType(), so its rows follow the CONTOUR subtype.
        return new LiveFaceContourPaletteAdapter(this.getActivity(), this.getSubType());
    }

    @Override
    protected MultiBrandPatternAdapter createAdapter(RecyclerView recyclerView) {
        return new MultiBrandPatternAdapter.LiveContourPatternAdapter(this, recyclerView);
    }

    @Override
    protected DataEditCenter.DataEditItem getEditCenter() {
        return LiveMakeupDataProvider.getFaceContourData(this.getSubType());
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.FACE_CONTOUR;
    }

    @Override
    public ItemSubType getSubType() {
        return ItemSubType.CONTOUR;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The seek bars look up their views through getView(), so they are built only after the
        // superclass has finished onActivityCreated.
        this.initSeekBars();
    }

    private void initSeekBars() {
        // Only user drags apply the change, with the progress in the first argument and -1 in the
        // second; changes made in code are only logged.
        this.highlightSeekBar = new SeekBarUnit.FirstSeekBarUnit(this.getView()) {
            @Override
            protected void onProgressChanged(int progress, boolean fromUser, boolean isTracking) {
                Log.debug("MultiBrandContourPanel", "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser + " isTracking:" + isTracking);
                if (fromUser) {
                    FaceContourCameraPanel.applyContourProgress(progress, -1, LiveContourPanel.this.cameraHost);
                }

            }
        };
        this.highlightSeekBar.setTitleText(R.string.beautifier_face_highlight);
        // The mirror of the highlight bar: -1 goes in the first argument and the progress in the
        // second.
        this.contourSeekBar = new SeekBarUnit.SecondSeekBarUnit(this.getView()) {
            @Override
            protected void onProgressChanged(int progress, boolean fromUser, boolean isTracking) {
                Log.debug("MultiBrandContourPanel", "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser + " isTracking:" + isTracking);
                if (fromUser) {
                    FaceContourCameraPanel.applyContourProgress(-1, progress, LiveContourPanel.this.cameraHost);
                }

            }
        };
        this.contourSeekBar.setTitleText(R.string.beautifier_contour_face);
        // When ConsultationModeUnit.isAutoEnabled() holds, the bars are made INVISIBLE, which keeps their
        // layout space, and they are never registered with the SKU manager.
        if (ConsultationModeUnit.isAutoEnabled()) {
            View seekBarContainer = this.findView(R.id.seekBarContainer);
            if (seekBarContainer != null) {
                seekBarContainer.setVisibility(View.INVISIBLE);
            }
        } else {
            this.skuManager.addSeekBars(this.highlightSeekBar, this.contourSeekBar);
        }
    }

    @Override
    protected void refreshPanel() {
        // The busy session is closed in doAfterTerminate(busySession::close), so it ends whether the load
        // succeeds or fails.
        BusySession busySession = getBusySession();
        // The seek bars are created again on every refresh, and when auto mode is off they are
        // registered with skuManager again.
        this.initSeekBars();
        LiveContourPanel contourPanel = this;
        // Only completion is handled; onSkuDataLoaded runs on the main thread after the load
        // completes.
        createLoadObservable().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doAfterTerminate(busySession::close).subscribe(com.pf.common.rx.RxObservers.onComplete(() -> contourPanel.onSkuDataLoaded()));
    }

    /**
     * Runs on the thread given by io.reactivex.android.schedulers.AndroidSchedulers.mainThread() once the SKU data has loaded.
     */
    private void onSkuDataLoaded() throws Exception {
        this.createTryoutEvent();
        this.scrollToPatternPosition();
        this.showBarrier();
        // -1 means no palette row is selected. In that case the filter is not loaded, the brand
        // panel is hidden and the SKU manager is told the panel was first shown.
        if (this.paletteAdapter.getSelectedPosition() != -1) {
            this.applySkuSubtype(((ColorListAdapter.ColorItem) this.paletteAdapter.getSelectedItem()).getPalette());
            this.loadFilter();
        } else {
            this.skuManager.hideBrandPanel();
            this.skuManager.onPanelFirstShow();
        }

        this.seriesChanged = false;
    }

    @Override
    protected int getSelectedIndex() {
        ColorListAdapter adapter = this.getPrimaryAdapter();
        int noSelection = -1;
        // Returns -1 when there is no adapter, or when the series is not selected and has not just
        // changed. Otherwise it returns the row of the SKU manager's palette. For example, with no
        // stored contour look, isSeriesSelected returns true, so the palette's index is returned.
        return adapter == null ? -1 : (!isSeriesSelected(this.getSubType(), this.skuManager) && !this.seriesChanged ? noSelection : this.getPrimaryAdapter().indexOfPalette(this.skuManager.getPalette()));
    }

    @Override
    SkuUnit2.SkuUnitBuilder createSkuManagerBuilder() {
        SkuUnit2.SkuUnitBuilder builder = (new SkuUnit2.SkuUnitBuilder(this))
                .setSeriesChangeListener(new SkuUnit2.SeriesChangeListener() {
                    @Override
                    public void onSeriesChange(SkuUnit2 skuUnit, SkuMetadata metadata, boolean changed) {
                        LiveContourPanel.this.seriesChanged = changed;
                        LiveContourPanel.this.applySkuSubtype(skuUnit.getPalette());
                        if (changed) {
                            LiveContourPanel.this.refreshPanel();
                        }

                    }
                });
        // With a null subtype, no subtype filter is set on the builder.
        if (this.getSubType() != null) {
            // The face contour mode also loads HIGHLIGHT_CONTOUR items, with SupportedMode.CONTOUR_AND_HIGHLIGHT.
            if (this.getBeautyMode() == BeautyMode.FACE_CONTOUR) {
                builder.setSubTypes(this.getSubType(), ItemSubType.HIGHLIGHT_CONTOUR).setSupportedMode(SupportedMode.CONTOUR_AND_HIGHLIGHT);
            } else {
                builder.setSubTypes(new ItemSubType[]{this.getSubType()});
            }
        }

        // The series filter is turned on only in quick mode.
        if (this.isQuickMode()) {
            builder.enableSeriesFilter();
        }

        return builder;
    }

    private void applyEffectParams(final MakeupState makeupState) {
        LiveContourPanel contourPanel = this;
        // Posted through AppContext.post because createFilter blocks and applyEffect touches adapters
        // and views.
        AppContext.post(() -> contourPanel.applyEffect(makeupState));
    }

    private void applyEffect(MakeupState makeupState) {
        // A null state syncs the seek bars with null regions for both highlight and contour.
        FaceContourCameraPanel.syncSeekBars(this.paletteAdapter, this.highlightSeekBar, this.contourSeekBar, FaceContourPanel.currentSubType(this.skuManager), makeupState != null ? makeupState.getHighlightRegion() : null, makeupState != null ? makeupState.getContourRegion() : null);
        this.showBarrier();
    }

    // Marks the selected palette item and its paired item, then scrolls to the later one.
    private void showBarrier() {
        int selectedPosition = this.paletteAdapter.getSelectedPosition();
        if (selectedPosition > 0) {
            ArrayList positions = new ArrayList();
            ColorListAdapter.ColorItem selectedItem = (ColorListAdapter.ColorItem) this.paletteAdapter.getItem(selectedPosition);
            int pairedPosition = ((LiveFaceContourPaletteAdapter) this.paletteAdapter).findPaletteIndex(selectedItem.getGuid());
            // Example: selected row 3 whose paired index is also 3 gives positions [4, 3] and
            // scrolls to 4. If the paired index is 6 instead, positions are [3, 6] and the scroll
            // goes to 6. Row 0 and -1 skip this block.
            positions.add(pairedPosition == selectedPosition ? selectedPosition + 1 : selectedPosition);
            positions.add(pairedPosition);
            this.paletteAdapter.setSelectedPositions(positions);
            int lastPosition = Math.max((Integer) positions.get(0), (Integer) positions.get(1));
            RecyclerViewScrollUtils.scrollToPosition(this.getMainMenuRecyclerView(), lastPosition);
        }
    }

    @Override
    void setupPanel() {
        LiveContourPanel contourPanel = this;
        // Listeners are keyed by view type ordinal, so palette, sub-palette and none rows each get
        // their own handler.
        this.paletteAdapter.setOnTriggerListener(LiveFaceContourPaletteAdapter.ViewType.PALETTE.ordinal(), holder -> contourPanel.onPaletteSelected(holder));
        this.paletteAdapter.setOnTriggerListener(LiveFaceContourPaletteAdapter.ViewType.SUB_PALETTE.ordinal(), holder -> contourPanel.onSubPaletteSelected(holder));
        this.paletteAdapter.setOnTriggerListener(LiveFaceContourPaletteAdapter.ViewType.NONE.ordinal(), holder -> contourPanel.onNonePaletteSelected(holder));
    }

    /**
     * Palette and sub-palette taps are handled the same way: log the tryout, then scroll to the
     * pattern for the tapped position.
     */
    private boolean onPaletteSelected(ItemEventAdapter.BaseViewHolder holder) {
        logTryoutShown();
        this.scrollToPattern(holder.getItemPosition());
        return true;
    }

    private boolean onSubPaletteSelected(ItemEventAdapter.BaseViewHolder holder) {
        logTryoutShown();
        this.scrollToPattern(holder.getItemPosition());
        return true;
    }

    private boolean onNonePaletteSelected(ItemEventAdapter.BaseViewHolder holder) {
        logTryoutShown();
        // The none row is selected and then passed through applySelection(). The SKU UI is then reset, the
        // pattern button is hidden (GONE), and the stored contour look is cleared to null.
        this.paletteAdapter.setSelectedPosition(holder.getItemPosition());
        this.paletteAdapter.setSelectedPosition(this.paletteAdapter.getSelectedPosition());
        this.applySelection();
        this.patternButton.setVisibility(View.GONE);
        this.createTryoutEvent();
        this.patternAdapter.clearItems();
        LiveLookManager.getInstance().setMakeupState(BeautyMode.FACE_CONTOUR, (Object) null);
        return true;
    }

    @Override
    protected void applySelection() {
        // After the base selection is applied, both seek bars are set to GONE.
        super.applySelection();
        this.hideBarrier();
    }

    private void hideBarrier() {
        this.highlightSeekBar.setVisibility(View.GONE);
        this.contourSeekBar.setVisibility(View.GONE);
    }

    /**
     * Returns true in several cases: when no FACE_CONTOUR look is stored, when both regions share
     * a target and the palette is not NONE, or when the palette has exactly one colour. It also
     * returns true when the palette has exactly one colour index and the first pattern guid found
     * for this subtype's position equals the stored region's pattern guid. In every other case it
     * returns false.
     */
    static boolean isSeriesSelected(ItemSubType subType, SkuUnit2 skuUnit) {
        MakeupState makeupState = (MakeupState)LiveLookManager.getInstance().getMakeupState(BeautyMode.FACE_CONTOUR);
        if (makeupState == null) {
            return true;
        } else if (FaceContourCameraPanel.isSameTarget(makeupState.getHighlightRegion(), makeupState.getContourRegion()) && skuUnit.getPalette() != SkuUnit2.Palette.NONE) {
            return true;
        } else if (skuUnit.getPalette().getData().getColorCount() == 1) {
            return true;
        } else {
            if (skuUnit.getPalette().getColorIndexes().size() == 1) {
                // Only HIGHLIGHT maps to the highlight position; CONTOUR or any other subtype uses
                // the contour position.
                TemplateConsts.PatternPosition patternPosition = subType == ItemSubType.HIGHLIGHT ? TemplateConsts.PatternPosition.HIGHLIGHT : TemplateConsts.PatternPosition.CONTOUR;

                int position = patternPosition.getValue();
                // This runs a blocking query on the calling thread; a null fourth argument is
                // passed as is.
                List patternIds = (List)PanelDataCenter.queryPatternGuids(skuUnit.getPalette().getGuid(), skuUnit.getPalette().getSubPaletteId(), Collections.singletonList(position), null).blockingGet();
                MakeupState.MakeupRegion region = subType == ItemSubType.HIGHLIGHT ? makeupState.getHighlightRegion() : makeupState.getContourRegion();
                // A region missing from the saved state does not match.
                if (region != null && !CollectionUtils.isEmpty((Collection)patternIds) && ((String)patternIds.get(0)).equals(region.getPatternGuid())) {
                    return true;
                }
            }

            return false;
        }
    }

    @Override
    public SkuPanel.SkuPanelListener getSkuPanelType() {
        return skuListener;
    }
}
