/*
 * Drives the eye-contact makeup panel of the live camera. One shared list view shows either
 * patterns or palettes, and clicks, flings and selections update skuUnit and both adapters before
 * applyEffect builds and submits a live effect request. applyEffect reads the selected palette and
 * pattern GUIDs and resolves a color list. When the request succeeds, it pushes those colors into
 * the color picker unless the picker is showing. The picker is created first in onActivityCreated.
 * Its callback saves, resets, compares and applies custom colors through CustomColorStore,
 * DataEditCenter and PanelDataCenter. In live-consultation builds, two seek bars override the
 * first color's intensity and the color index.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.concurrent.ResultCallback2;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.rx.RxObservers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.LiveLookManager;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.debug.TraceLogger;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.TestConfigHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.BusySession;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.RecyclerViewScrollUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.SeekBarUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.SkuDownloader;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.VideoConsultationUtility;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.FlingGestureListener;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.PatternItemSource;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveMakeupDataProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorEventTracker;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorPickerHost;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.CustomColorStore;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorPickerUnit;

/**
 * Eye contact panel with a pattern list, a palette list and a color picker.
 */

public final class EyeColorPanel2 extends CameraPatternPalettePanel {
    /**
     * Seek bar titled size. In live consultation its progress replaces the color index in
     * applyEffect. Only setupVideoConsultationColors assigns it, so it stays null outside live
     * consultation.
     */
    private SeekBarUnit sizeSeekBar;

    /**
     * Seek bar titled color. In live consultation its progress becomes the intensity of the first
     * color in applyEffect. Like sizeSeekBar, it is null unless setupVideoConsultationColors ran.
     */
    private SeekBarUnit colorSeekBar;

    @Override
    public void onActivityCreated(final  Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState) ;
        // Creates the color picker first; applyEffect, applyColors and the SKU and disable
        // hooks all use colorPicker.
        refreshAfterPaletteSelect();
        // Seek bars are only used in live consultation
        if (TestConfigHelper.getInstance().isLiveConsultation()) {
            setupVideoConsultationColors();
        }
    }


    @Override
    protected int getLayoutResId() {

        // Live consultation swaps in a layout that carries the seek bars, choosing the video or
        // camera variant from the host's mode; otherwise the parent's layout is used.
        if (TestConfigHelper.getInstance().isLiveConsultation()) {
            return cameraHost.isVideoMode() ? //
                    R.layout.panel_unit_live_2gridview_video_seekbar : //
                    R.layout.panel_unit_live_2gridview_camera_seekbar;
        }
        return super.getLayoutResId();
    }

    private void setupVideoConsultationColors () {
        // Each bar re-applies the effect only for user-driven changes, so setting progress from
        // code does not start a new effect request.
        colorSeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressChanged(final int level, final boolean isFromUser, final boolean isStopped) {
                if (isFromUser) {
                    EyeColorPanel2.this.applyEffect();
                }
            }
        };
        colorSeekBar.setTitleText(R.string.beautifier_color);
        sizeSeekBar = new SeekBarUnit.SecondSeekBarUnit(getView()){
            @Override
            protected void onProgressChanged(final int level, final boolean isFromUser, final boolean isStopped) {
                if (isFromUser) {
                    EyeColorPanel2.this.applyEffect();
                }
            }
        };
        sizeSeekBar.setTitleText(R.string.beautifier_size);
        // When video consultation is on, both bars are created but force-hidden; their progress is
        // still read in applyEffect.
        if (VideoConsultationUtility.isEnabled()) {
            colorSeekBar.addFlag(SeekBarUnit.Flag.MODE_FORCE_HIDE);
            sizeSeekBar.addFlag(SeekBarUnit.Flag.MODE_FORCE_HIDE);
        }
    }

    @Override
    Completable initRecyclerViews() {
        // The shared list view is configured first. Palette setup runs only after the pattern
        // list's Completable completes; if that Completable ends in an error,
        // initPaletteRecyclerView is not called.
        setupRecyclerView();
        return initPatternRecyclerView().doOnComplete(this::initPaletteRecyclerView);
    }

    @Override
    void initPaletteRecyclerView() {
        TraceLogger.TraceSection trace = TraceLogger.begin("CameraEyeColorPanel", "initPaletteRecyclerView");
        loadPaletteProducts();
        paletteAdapter.notifyDataSetChanged();
        // Palettes are listed only in palette mode or once a real pattern is chosen; otherwise
        // setItems is skipped and the adapter keeps its current items.
        if (skuUnit.isPaletteMode() ||
                skuUnit.getPattern() != SkuUnit2.Pattern2.NONE) {
            TraceLogger.TraceSection getPalettes = TraceLogger.begin("CameraEyeColorPanel", "getPalettes");
            final List<SkuUnit2.Palette> paletteList = skuUnit.getPalettes();
            getPalettes.close();

            TraceLogger.TraceSection setPalettes = TraceLogger.begin("CameraEyeColorPanel", "setPalettes");
            paletteAdapter .setItems(paletteList);
            setPalettes.close();
        }
        // Both lists share this view. The palette adapter is installed here, and
        // selectInitialPattern later installs the pattern adapter when not in palette mode.
        getPatternRecyclerView().setAdapter(paletteAdapter);
        setupPaletteTriggers();
        onPaletteAdapterReady();
        trace.close();
    }

    @Override
    protected void updateMenu(boolean isPanelShown) {
        super.updateMenu(isPanelShown);
        TraceLogger.TraceSection trace = TraceLogger.begin("CameraEyeColorPanel", "switchMainMenu");
        selectInitialPattern();
        trace.close();
    }

    @Override
    void setPatternVisible(boolean visible) {
        // Visibility follows the palette mode, not the requested value
        super.setPatternVisible(skuUnit.isPaletteMode());
    }

    private void selectInitialPattern() {

        boolean isPaletteList = skuUnit.isPaletteMode();
        getPatternRecyclerView().setAdapter(isPaletteList ? paletteAdapter : patternAdapter);
        // An empty pattern list in palette mode (as after a none item) rebuilds the selection from
        // skuUnit's palette. Otherwise the view scrolls to the selected pattern position, even
        // when it is showing palettes.
        if (isPaletteList && patternAdapter.getItemCount() == 0) {
            refreshSelection();
        } else {
            RecyclerViewScrollUtils.scrollToPosition(getPatternRecyclerView(), patternAdapter.getSelectedPosition());
        }
        updatePatternVisibility();
    }

    @Override
    protected int computeSelectedIndex() {
        boolean isPaletteList = skuUnit.isPaletteMode();
        SkuUnit2.Palette palette = skuUnit.getPalette();
        // Returns no selection (-1) in palette mode with the NONE palette, or in either mode when
        // the current palette's GUID is empty; only otherwise does the parent compute the index.
        if ((isPaletteList && palette == SkuUnit2.Palette.NONE) ||
                TextUtils.isEmpty(palette.getGuid())) {
            return -1;
        }
        return super.computeSelectedIndex();
    }

    @Override
    void prepareForPatterns() {
        // Outside a video consultation session nothing is attached to the pattern adapter.
        if (!VideoConsultationUtility.getInstance().isInSession()) {
            return;
        }
        // This local unit shadows the skuUnit field. It reuses the field's panel and the effect
        // control's SKU source, and passes only while loadPatterns holds, which is while the
        // camera host is not started.
        SkuUnit skuUnit = new SkuUnit(this.skuUnit.getPanel(), applyEffectCtrl.getSkuSource());
        skuUnit.setPassCondition(this::loadPatterns);
        skuUnit.attachActions(patternAdapter);
    }

    private boolean loadPatterns() {
        return !cameraHost.isStarted();
    }

    @Override
    public final void onPatternSelected(final int position) {
        // Order: select and record the pattern in skuUnit and the live look, reload palettes for
        // it outside palette mode, then resync the palette selection and re-run the effect.
        patternAdapter.setSelectedPosition(position);
        final PatternItemSource.PatternItem patternItem = patternAdapter.getSelectedItem();
        final SkuUnit2.Pattern2 patternObj = patternItem.getPattern();
        skuUnit.setPattern(patternObj);

        skuUnit.setChanged(true);
        setPatternId(patternObj.getGuid());
        // In palette mode the palette list does not depend on the pattern, so it is left as it is.
        if (!skuUnit.isPaletteMode()) {
            paletteAdapter.setItems(skuUnit.getPalettes());
            ensurePaletteSelection();
        }
        refreshSelection();
        reapplyEffect();
        applyCurrentSelection();
    }

    /** Records the chosen pattern as the live look's pattern of this mode. */
    private void setPatternId(String patternId) {
        LiveLookManager.getInstance().setPatternGuid(getBeautyMode(), patternId);
    }

    @Override
    public void onPaletteSelected(int position) {
        if (patternAdapter.getItemCount() == 0) { // "none" emptied the patterns: they are listed again first
            // After the reload, the method calls itself again on the main thread with the same
            // position; the retry enters this branch again while the list stays empty.
            patternAdapter.loadPatterns(getPatterns()).ignoreElement().observeOn(AndroidSchedulers.mainThread())
                    .subscribe(RxObservers.onComplete(() -> onPaletteSelected(position)));
            return;
        }
        paletteAdapter.setSelectedPosition(position);
        final ColorListAdapter.ColorItem paletteItem = paletteAdapter.getSelectedItem();
        final SkuUnit2.Palette paletteObj = paletteItem.getPalette();
        skuUnit.setPalette(paletteObj);
        // Positions below 1 cover both no selection and position 0, which resetEffect selects when
        // clearing. They are moved to 1 so the chosen palette is paired with the pattern entry
        // there; for example, selected -1 becomes 1.
        if (patternAdapter.getSelectedPosition() < 1) {
            patternAdapter.setSelectedPosition(1);
        }
        final PatternItemSource.PatternItem patternItemSelected = patternAdapter.getSelectedItem();
        final SkuUnit2.Pattern2 patternSelected = patternItemSelected.getPattern();
        skuUnit.setPattern(patternSelected);
        reapplyEffect();
        applyCurrentSelection();
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_CONTACT;
    }

    @Override
    protected ListenableFuture<ApplyEffectCtrl.EffectTask> applyEffect() {
        // The color and pattern GUIDs come from the adapters' current selections, while the color
        // list is resolved separately from skuUnit and the palette adapter.
        final ColorListAdapter.ColorItem colorItem = paletteAdapter.getSelectedItem();
        final PatternItemSource.PatternItem patternItem = patternAdapter.getSelectedItem();
        final String color = colorItem.getGuid();
        final String pattern = patternItem.getGuid();

        // With the color picker SKU download enabled, the list comes from
        // getColorListWithDefaults; otherwise fillDefaultColors supplies it. loadColorPicker uses
        // the same choice.
        final List<YMKPrimitiveData.Color> colors = SkuDownloader.ColorPickerSkuDownloader.isEnabled()
                ? getColorListWithDefaults(skuUnit, getBeautyMode(), paletteAdapter)
                : fillDefaultColors(skuUnit, getBeautyMode() , paletteAdapter);

        // A null or empty list calls resetUiForNoEffect and returns an already-failed future, so
        // no request is built and the picker is not updated.
        if (CollectionUtils.isEmpty(colors)) {
            resetUiForNoEffect();
            return Futures.immediateFailedFuture(new IllegalArgumentException("colors == null"));
        }

        // Looks up the pattern-color pair. For example, a pair found at 3 sends color index 3, and
        // a missing pair (-1) sends 0.
        final int index = PanelDataCenter.findIndex(pattern, color);

        // Fall back to the first entry when the pair is not in the color list
        int intensity = index == -1 ? 0 : index;
        // Live consultation overrides both values: the color bar sets the first color's intensity,
        // and the size bar's progress becomes the color index. For example, a size bar at 40 sends
        // index 40 whatever findIndex returned.
        if (TestConfigHelper.getInstance().isLiveConsultation()) {
            colors.get(0).setIntensity(colorSeekBar.getProgress());
            intensity = sizeSeekBar.getProgress();
        }

        // Prepare effect request
        ApplyEffectCtrl.EffectBuilder builder = cameraHost.getApplyEffectCtrl()
                .newEffectBuilder()
                .setBeautyMode(getBeautyMode())
                .setPatternGuid(pattern)
                .setPaletteGuid(color)
                .setColors(colors)
                .setColorIndex(intensity)
                .setOptions(makeupCtrl.getConfig());
        // The setting built by this same builder is stored as this mode's live setting before the
        // request is submitted.
        PanelDataCenter.setLiveSetting(getBeautyMode(), builder.buildSetting(0));
        ApplyEffectCtrl.EffectTask request = builder.build();

        final ListenableFuture<ApplyEffectCtrl.EffectTask> future = cameraHost.getApplyEffectCtrl().apply(request);

        // Only onSuccess is overridden, and it runs on the main thread; the colors captured above
        // go to the picker only when it is not visible.
        AsyncHelper.addCallback(future, new ResultCallback2<ApplyEffectCtrl.EffectTask>() {
            @Override
            public void onSuccess() {
                // Skip while the color picker is active
                if (!colorPicker.isVisible()) {
                    applyColors(colors);
                }
            }
        }, CallingThread.MAIN);

        return future;
    }


    @Override
    protected CameraPatternAdapter createPatternAdapter(RecyclerView list, boolean isVertical) {
        return new CameraPatternAdapter.CameraEyeColorPatternAdapter(this, list, isVertical);
    }

    @Override
    protected List<SkuUnit2.Pattern2> getPatterns() {
        return skuUnit.getPatterns();
    }

    @Override
    protected CameraPaletteAdapter createPaletteAdapter(boolean isVertical) {
        return new CameraPaletteAdapter.LivePaletteAdapter(getActivity(), isVertical);
    }

    @Override
    protected void setupPatternTriggers() {
        // Both NONE view types (SKU and built-in) route to onPaletteItemClick, which clears the
        // effect; both pattern view types route to onPatternItemClick.
        patternAdapter.setOnTriggerListener(CameraPatternAdapter.CameraEyeColorPatternAdapter.ViewType.NONE_SKU.ordinal(),
                holder -> onPaletteItemClick(holder));
        patternAdapter.setOnTriggerListener(CameraPatternAdapter.CameraEyeColorPatternAdapter.ViewType.NONE_BUILT_IN.ordinal(),
                holder -> onPaletteItemClick(holder));
        patternAdapter.setOnTriggerListener(CameraPatternAdapter.CameraEyeColorPatternAdapter.ViewType.PATTERN_MAIN_SKU.ordinal(),
                holder -> onPatternItemClick(holder));
        patternAdapter.setOnTriggerListener(CameraPatternAdapter.CameraEyeColorPatternAdapter.ViewType.PATTERN_BUILT_IN.ordinal(),
                holder -> onPatternItemClick(holder));
    }

    private boolean onPaletteItemClick(ItemEventAdapter.BaseViewHolder holder) {
        // A click on the already-selected item, or any click while makeup control is locked, is
        // consumed without change; every path returns true.
        if (holder.getPosition() == patternAdapter.getSelectedPosition()) {
            return true;
        }
        if (makeupCtrl.isLocked()) {
            return true;
        }
        logTryoutShown();

        // Unlike a pattern click, this path leaves skuUnit untouched. It selects the clicked
        // position, refreshes the UI, calls resetUiForNoEffect and applies a live effect with
        // three empty strings.
        selectItem(holder.getPosition());
        refreshSelectionUi();
        resetUiForNoEffect();
        applyLiveEffect("", "", "");
        return true;
    }

    private boolean onPatternItemClick(final ItemEventAdapter.BaseViewHolder holder) {
        if (holder.getPosition() == patternAdapter.getSelectedPosition()) {
            return true;
        }
        if (makeupCtrl.isLocked()) {
            return true;
        }
        logTryoutShown();
        onPatternSelected(holder.getPosition());
        return true;
    }

    private void selectItem(final int selectedIndex) {
        // Changes only the adapter selection, not skuUnit. Callers follow with their own UI
        // refresh and effect update.
        patternAdapter.setSelectedPosition(selectedIndex);
        paletteAdapter.notifyDataSetChanged();
    }

    @Override
    public void resetEffect() {
        // Without the fragment's permissions the reset is ignored. Otherwise position 0 is
        // selected, the UI refreshed and skuUnit's selection cleared.
        if (!PermissionChecker.forFragment(this).pass()) {
            return;
        }
        selectItem(0);
        refreshSelectionUi();
        skuUnit.clearSelection();
    }

    @Override
    public void onPanelReady() {
        super.onPanelReady();
        // Uses the same live-consultation check under which onActivityCreated creates the two
        // bars.
        if (TestConfigHelper.getInstance().isLiveConsultation()) {
            skuUnit.addSeekBars(colorSeekBar, sizeSeekBar);
        }
    }

    @Override
    public void onFling(FlingGestureListener.Direction direction) {
        // Flings are ignored until skuUnit exists. Only left and right flings act, moving through
        // palettes in palette mode and through patterns otherwise.
        if (skuUnit == null) {
            return;
        }
        if (direction == FlingGestureListener.Direction.LEFT ||
                direction == FlingGestureListener.Direction.RIGHT) {
            if (skuUnit.isPaletteMode()) {
                flingPalette(direction);
            } else {
                flingPattern(direction);
            }
        }
    }

    private void flingPattern(FlingGestureListener.Direction direction) {
        CameraPatternAdapter adapter = getPatternAdapter();
        // Nothing happens without an adapter, with an empty list, or while live makeup is busy;
        // the same guards apply to palettes.
        if (adapter == null || adapter.getItemCount() == 0 || LiveMakeupCtrl.isBusy()) {
            return;
        }
        // Passes 1 as findNextIndex's second argument, where flingPalette passes 0, and uses the
        // returned index directly.
        int toIndex = findNextIndex(direction, 1, adapter.getItemCount(), adapter.getSelectedPositions());
        RecyclerViewScrollUtils.scrollToPosition(getPatternRecyclerView(), toIndex);
        onPatternSelected(toIndex);
    }

    private void flingPalette(FlingGestureListener.Direction direction) {
        CameraPaletteAdapter adapter = getPaletteAdapter();
        if (adapter == null || adapter.getItemCount() == 0 || LiveMakeupCtrl.isBusy()) {
            return;
        }
        int toIndex = findNextIndex(direction, 0, adapter.getItemCount(), adapter.getSelectedPositions());
        // A -1 result leaves both the scroll position and the selection unchanged.
        if (toIndex != -1) {
            RecyclerViewScrollUtils.scrollToPosition(getPatternRecyclerView(), toIndex);
            onPaletteSelected(toIndex);
        }
    }

    private void refreshSelection() {
        // Reselects skuUnit's palette in the adapter and calls ensurePaletteSelection. Any
        // resulting selection is written back to skuUnit so the two agree. The scroll target
        // follows whichever list the shared view shows.
        int index = paletteAdapter.indexOfPalette(skuUnit.getPalette());
        paletteAdapter.setSelectedPosition(index);
        ensurePaletteSelection();
        if (paletteAdapter.hasSelection()) {
            final ColorListAdapter.ColorItem paletteItem = paletteAdapter.getSelectedItem();
            skuUnit.setPalette(paletteItem.getPalette());
        }
        RecyclerViewScrollUtils.scrollToPosition(getPatternRecyclerView(),
                skuUnit.isPaletteMode() ? paletteAdapter.getSelectedPosition() : patternAdapter.getSelectedPosition());
    }

    @Override
    DataEditCenter.DataEditItem getEditCenter() {
        return LiveMakeupDataProvider.getEyeContactData();
    }

    @Override
    public SkuPanel.SkuPanelListener getSkuPanelType() {
        return listener;
    }

    /**
     * Created at field initialization with this panel as its enclosing instance, and returned by
     * getSkuPanelType.
     */
    SkuPanel.SkuPanelListener listener = new EyeColorListener(this);

    ///////
    ///Color picker
    ////
    private ColorPickerUnit colorPicker;

    private void refreshAfterPaletteSelect() {
        // The anonymous callback shares the panel's adapters, skuUnit and colorPicker field. Every
        // method here reads the adapters' current selections when it runs.
        colorPicker = ColorPickerUnit.create(this, new ColorPickerHost.Callback() {
            // Holds the eye-contact data captured at compare start until compare end restores it.
            private final AtomicReference<DataEditCenter.EyeContactData> pendingEntry = new AtomicReference<>();

            @Override
            public void onColorsChanged(final List<YMKPrimitiveData.Color> colors) {
                reapplyEffect();
            }

            @Override
            public Completable onApply() {
                // Records the apply against the selected pattern's SKU and GUID. The returned
                // stream writes the picker's colors into the selected palette and applies them as
                // a custom palette.
                final SkuUnit2.Pattern2 item = getPatternAdapter().getSelectedItem().getPattern();
                ColorEventTracker.getInstance().trackApply(item.getSkuGuid(), item.getGuid());
                return createUpdateStream();
            }

            @Override
            public void onOpen() {
                savePalette();
            }

            @Override
            public void onRefresh() {
                patternAdapter.notifyItemsChanged();
            }

            @Override
            public void onReset() {
                // Reset restores the colors of the edit center's eye-contact entry. A missing
                // entry or an empty color list makes the reset do nothing.
                final DataEditCenter.EyeContactData entry = buildEditCenter().getEyeContact();
                final List<YMKPrimitiveData.Color> colors = entry != null ? entry.getColors() : null;
                if (CollectionUtils.isEmpty(colors)) {
                    return;
                }
                final SkuUnit2.Palette item = getPaletteAdapter().getSelectedItem().getPalette();
                //noinspection ConstantConditions
                item.getData().setColors(colors);
                applyColors(colors);
                ColorEventTracker.getInstance().trackReset(item.getSkuGuid(), item.getGuid());
                // The busy session closes when the stream finishes or fails. On success the effect
                // is re-applied; on failure the error is only logged. The subscription is added to
                // the panel's disposables.
                final BusySession busySession = getBusySession();
                addDisposable(createUpdateStream()
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(busySession::close)
                        .subscribe(() -> reapply(colors),
                                throwable -> Log.error("CameraEyeColorPanel", "[onReset] failed.", throwable)));
            }

            private void reapply(final List<YMKPrimitiveData.Color> colors) throws Exception {
                // The colors argument is not used; this simply re-runs onColorsChanged, which
                // calls reapplyEffect.
                onColorsChanged(colors);
            }

            @Override
            public void onCompareStart() {
                final DataEditCenter.EyeContactData entry = buildEditCenter().getEyeContact();
                // The edited entry is applied only when buildEditCenter produced eye-contact data.
                // Then pendingEntry is set and both the compare start and end go through
                // buildApplyFuture.
                if (entry != null) {
                    // Stores the current eye-contact data before the edited entry is applied, so
                    // the end of the compare can restore it.
                    pendingEntry.set(LiveMakeupDataProvider.getEyeContactData());
                    trackApplyFuture(buildApplyFuture(entry));
                }
            }

            @Override
            public void onCompareEnd() {
                // getAndSet(null) restores at most once per compare start; a second end without a
                // new start does nothing.
                final DataEditCenter.EyeContactData entry = pendingEntry.getAndSet(null);
                if (entry != null) {
                    trackApplyFuture(buildApplyFuture(entry));
                }
            }

            @Override
            public void onColorChanged() {
                paletteAdapter.notifyItemsChanged();
            }

            Completable createUpdateStream() {
                // Sync colors from picker
                if (paletteAdapter.hasSelection()) {
                    (paletteAdapter.getSelectedItem())
                            .setColors(colorPicker.getColors());
                    paletteAdapter.notifyItemChanged(paletteAdapter.getSelectedPosition());
                }
                // Refresh the selected pattern item
                if (patternAdapter.isValidPosition(patternAdapter.getSelectedPosition())) {
                    patternAdapter.notifyItemChanged(patternAdapter.getSelectedPosition());
                }
                // Falls back to skuUnit's palette when the adapter has no selection. The pattern
                // always comes from the pattern adapter's selection.
                final SkuUnit2.Palette palette = paletteAdapter.hasSelection()
                        ? getPaletteAdapter().getSelectedItem().getPalette()
                        : skuUnit.getPalette();
                final YMKPrimitiveData.ColorSample colorSample = palette.getData();
                final YMKPrimitiveData.Pattern patternData = getPatternAdapter().getSelectedItem().getPattern().getData();
                return PanelDataCenter.applyCustomPalette(
                        colorSample, patternData, LiveLookManager.getInstance().getCurrentLook(), getBeautyMode());
            }

            DataEditCenter buildEditCenter() {
                final YMKPrimitiveData.ColorSample colorSample = getPaletteAdapter().getSelectedItem().getPalette().getData();
                final CustomColorStore.Entry colorPickerEntry = CustomColorStore.getInstance().getEntry(colorSample.getGuid());
                // Without a stored custom entry for the selected palette's sample GUID, an empty
                // edit center is returned.
                if (colorPickerEntry == null) {
                    return new DataEditCenter();
                }
                // Otherwise it starts from the current makeup data and fills in eye-contact data
                // if absent. It then overlays the stored colors, naming the entry after the first
                // color's serial number.
                final DataEditCenter dataEditCenter = LiveMakeupDataProvider.getCurrentMakeupData();
                dataEditCenter.setEyeContact(dataEditCenter.getEyeContact() != null ? dataEditCenter.getEyeContact() : LiveMakeupDataProvider.getEyeContactData());
                final List<YMKPrimitiveData.Color> colors = colorPickerEntry.getColors();
                if (!CollectionUtils.isEmpty(colors)) {
                    final DataEditCenter.EyeContactData colorEntry = dataEditCenter.getEyeContact();
                    colorEntry.setColors(colors);
                    colorEntry.setName(colors.get(0).getSerialNumber());
                    dataEditCenter.setEyeContact(colorEntry);
                }
                return dataEditCenter;
            }

            void savePalette() {
                final DataEditCenter.DataEditItem dataEditItem = LiveMakeupDataProvider.getEyeContactData();
                // Saves only when no custom entry exists yet for the current palette and pattern
                // pair. Stored palette colors are reused only when their count matches the live
                // data's; for example, 2 stored and 3 live colors fall back to the 3 live ones.
                if (!CustomColorStore.getInstance().contains(
                        dataEditItem.getPaletteGuid(), dataEditItem.getPatternGuid())) {
                    final CustomColorStore.Entry colorPickerEntry = CustomColorStore.getInstance().getEntry(dataEditItem.getPaletteGuid());
                    final ImmutableList.Builder<YMKPrimitiveData.Color> builder = ImmutableList.builder();
                    final List<YMKPrimitiveData.Color> list = colorPickerEntry == null
                            || colorPickerEntry.getColors().size() != dataEditItem.getColors().size() ?
                            dataEditItem.getColors() : colorPickerEntry.getColors();
                    for (int i = 0; i < list.size(); ++i) {
                        // A new Color is built from each source color and given the live data's
                        // intensity, so setIntensity does not touch the source list's objects.
                        final YMKPrimitiveData.Color makeupColor = new YMKPrimitiveData.Color(list.get(i));
                        makeupColor.setIntensity(dataEditItem.getIntensity());
                        builder.add(makeupColor);
                    }
                    final CustomColorStore.Entry entry = new CustomColorStore.Entry.Builder()
                            .setBeautyMode(getBeautyMode())
                            .setPaletteGuid(dataEditItem.getPaletteGuid())
                            .setPatternGuid(dataEditItem.getPatternGuid())
                            .setColors(builder.build())
                            .build();
                    CustomColorStore.getInstance().save(entry);
                }
            }

            private ListenableFuture<ApplyEffectCtrl.EffectTask> buildApplyFuture(final DataEditCenter.DataEditItem item) {
                final List<YMKPrimitiveData.Color> colors = item.getColors();
                // Only null colors take this early failure after resetUiForNoEffect. Otherwise the
                // colors go to the picker before the request is built.
                if (colors == null) {
                    resetUiForNoEffect();
                    return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                }
                applyColors(colors);
                // Unlike applyEffect, this builder sets no color index and adds no success
                // callback to the returned future.
                final ApplyEffectCtrl.EffectBuilder builder = cameraHost.getApplyEffectCtrl()
                        .newEffectBuilder()
                        .setBeautyMode(getBeautyMode())
                        .setPatternGuid(item.getPatternGuid())
                        .setPaletteGuid(item.getPaletteGuid())
                        .setColors(colors)
                        .setOptions(makeupCtrl.getConfig());
                PanelDataCenter.setLiveSetting(getBeautyMode(), builder.buildSetting(0));
                final ApplyEffectCtrl.EffectTask request = builder.build();
                return cameraHost.getApplyEffectCtrl().apply(request);
            }


        });
    }

    @Override
    void onSkuSelected(final SkuMetadata metadata) {
        // The picker follows the SKU chosen in the SKU panel.
        colorPicker.setSkuGuid(metadata.getGuid());
    }

    @Override
    protected void hideColorPicker() {
        colorPicker.setEnabled(false);
    }

    @Override
    protected void loadColorPicker() {
        // The picker's colors are used when the picker download is enabled; otherwise the regular
        // colors are used.
        applyColors(SkuDownloader.ColorPickerSkuDownloader.isEnabled()
                ? getColorListWithDefaults(skuUnit, getBeautyMode(), paletteAdapter)
                : fillDefaultColors(skuUnit, getBeautyMode(), paletteAdapter));
    }

    private void applyColors(List<YMKPrimitiveData.Color> colors) {
        // Enables the picker only for a non-empty list; a null or empty list disables it without
        // replacing the colors it holds.
        if (!CollectionUtils.isEmpty(colors)) {
            colorPicker.setColors(colors);
            colorPicker.setEnabled(true);
        } else {
            colorPicker.setEnabled(false);
        }
    }
}
