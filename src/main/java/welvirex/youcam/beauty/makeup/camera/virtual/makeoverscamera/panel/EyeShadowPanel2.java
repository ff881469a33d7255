/*
 * Runs the eye-shadow panel of the live makeup camera. It tracks palette and pattern selection,
 * builds camera effects from the selected colors, drives a shimmer on/off switcher, and hosts a
 * color picker whose callbacks edit, compare, reset and persist custom colors. Palette taps go
 * through the trigger handlers to onPaletteSelected, which loads the row's colors to set the
 * switcher's state. A switcher click sets tryoutActive and shimmerActivated, reloads every palette
 * row with that shimmer state, and then runs applyEffect on CameraController.TASK_EXECUTOR.
 * pendingSku is filled by prepareSkuSelection and consumed by ensurePaletteSelection, and
 * colorPickerUnit must exist before any picker method runs.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ViewGroupUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.CameraController;
import com.pf.makeupcam.camera.LiveLookManager;
import com.pf.makeupcam.camera.MakeupColorSet;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import io.reactivex.CompletableSource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMK1To1TryoutEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.BusySession;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.RecyclerViewScrollUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.SkuDownloader;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.VideoConsultationUtility;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.debug.TraceLogger;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.PatternItemSource;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveMakeupDataProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveMakeupHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorPickerHost;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorEventTracker;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.CustomColorStore;
import com.pf.common.rx.MainScheduler;
import com.pf.common.rx.Singles;
import com.pf.common.concurrent.ResultCallback2;
import com.pf.common.concurrent.AsyncHelper;
import com.google.common.base.Preconditions;
import com.pf.common.AppContext;

public final class EyeShadowPanel2 extends CameraPatternPalettePanel {
    // for sku item selection
    private SkuUnit2.Palette pendingSku = SkuUnit2.Palette.NONE;
    // for switcher button click
    private View shimmerSwitcherButton;
    private View patternMenuContainer;
    /**
     * Groups the pattern menu container, the switcher and the divider so that refreshPanel can
     * show or hide them in one call.
     */
    private ViewGroupUtils dividerGroup;
    /**
     * Assigned in onActivityCreated. applyColors, hideColorPicker, onSkuSelected and the
     * applyEffect completion callback all use it without a null check.
     */
    private ColorPickerUnit colorPickerUnit;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Creating the picker here makes it available to every later callback that reads
        // colorPickerUnit.
        registerColorPicker();
    }

    /**
     * The shimmer state chosen by the last switcher click. Each reloaded color sample and the
     * switcher button are set from it while tryoutActive is true.
     */
    private boolean shimmerActivated;
    /**
     * Set by a switcher click and cleared only by resetTryoutFlag. While true, palette loads, menu
     * updates and effect builds use the switcher's state instead of each color's stored shimmer
     * intensity.
     */
    private boolean tryoutActive;
    public void resetTryoutFlag() {
        tryoutActive = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        shimmerSwitcherButton = findView(R.id.eyeShadowShimmerSwitcherBtn);
        // The switcher is wired here, so onSwitcherClicked can only fire after the view exists.
        shimmerSwitcherButton.setOnClickListener(this::onSwitcherClicked);
        patternMenuContainer = findView(R.id.camera_pattern_menu_container);
        // The container and the switcher found above must be non-null, because the group is built
        // from them.
        dividerGroup = ViewGroupUtils.create(patternMenuContainer, shimmerSwitcherButton, R.id.divider);
    }

    private void onSwitcherClicked(View v) {
        tryoutActive = true;
        // order is important !
        shimmerActivated = !shimmerSwitcherButton.isActivated();
        // Only after every palette row has reloaded with the new shimmer flag does
        // isAddToCartEnabled run on the main thread, so the effect is built from the updated
        // samples.
        addDisposable(selectInitialPattern().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doOnComplete(this::isAddToCartEnabled).subscribe());
    }

    private void isAddToCartEnabled() throws Exception {
        // Wraps applyEffect in a ListenableFutureTask so the effect is built on
        // CameraController.TASK_EXECUTOR rather than on the main thread.
        ListenableFutureTask<ListenableFuture<ApplyEffectCtrl.EffectTask>> applyEffectTask =
                ListenableFutureTask.create(this::applyEffect);
        CameraController.TASK_EXECUTOR.execute(applyEffectTask);
        // Sent as soon as the task is queued, without waiting for the effect to finish.
        sendTryoutEvent(YMK1To1TryoutEvent.Operation.TRYOUT);
    }

    @Override
    void setupPaletteTriggers() {
        // The palette row and all five sub-palette color view types share this listener. Only the
        // NONE view type uses handlePaletteSelected, which also resets the effect.
        ItemEventAdapter.OnTriggerListener listener = this::handleSubPaletteSelected;
        paletteAdapter.setOnTriggerListener(CameraPaletteAdapter.EyeShadowSkuPaletteAdapter.ViewType.PALETTE.ordinal(), listener);
        paletteAdapter.setOnTriggerListener(CameraPaletteAdapter.EyeShadowSkuPaletteAdapter.ViewType.SUB_PALETTE_COLOR_1.ordinal(), listener);
        paletteAdapter.setOnTriggerListener(CameraPaletteAdapter.EyeShadowSkuPaletteAdapter.ViewType.SUB_PALETTE_COLOR_2.ordinal(), listener);
        paletteAdapter.setOnTriggerListener(CameraPaletteAdapter.EyeShadowSkuPaletteAdapter.ViewType.SUB_PALETTE_COLOR_3.ordinal(), listener);
        paletteAdapter.setOnTriggerListener(CameraPaletteAdapter.EyeShadowSkuPaletteAdapter.ViewType.SUB_PALETTE_COLOR_4.ordinal(), listener);
        paletteAdapter.setOnTriggerListener(CameraPaletteAdapter.EyeShadowSkuPaletteAdapter.ViewType.SUB_PALETTE_COLOR_5.ordinal(), listener);
        paletteAdapter.setOnTriggerListener(CameraPaletteAdapter.EyeShadowSkuPaletteAdapter.ViewType.NONE.ordinal(), this::handlePaletteSelected);
    }

    private boolean handleSubPaletteSelected(ItemEventAdapter.BaseViewHolder holder) {
        // Re-tapping the selected row or tapping while the panel is busy still returns true, which
        // consumes the event without changing anything.
        if (holder.getItemPosition() == paletteAdapter.getSelectedPosition()) {
            return true;
        }
        if (panelState.isBusy()) {
            return true;
        }
        logTryoutShown();
        onPaletteSelected(holder.getItemPosition());
        return true;
    }

    private boolean handlePaletteSelected(ItemEventAdapter.BaseViewHolder holder) {
        if (holder.getItemPosition() == paletteAdapter.getSelectedPosition()) {
            return true;
        }
        if (panelState.isBusy()) {
            return true;
        }
        logTryoutShown();
        // Outside video and video-consultation modes, the current SKU palette is remembered so
        // that ensurePaletteSelection can select it again later.
        if (!(cameraHost.isVideoMode() || VideoConsultationUtility.isEnabled())) {
            prepareSkuSelection();
        }
        selectPaletteItem(holder.getItemPosition());
        // Clears the effect and then applies a live effect with three empty strings, replacing
        // what the previous palette had applied.
        resetEffect();
        applyLiveEffect("", "", "");
        return true;
    }

    @Override
    public void onPaletteSelected(int position) {
        // Runs before the base selection so that the switcher reflects the newly tapped row.
        loadPaletteAt(position);
        super.onPaletteSelected(position);
        // Runs after the base call so the adapter's selected position is already the new one.
        setupVideoConsultationColors();
    }

    private void setupVideoConsultationColors() {
        if (paletteAdapter == null) {
            return;
        }
        int paletteSelectionPos = paletteAdapter.getSelectedPosition();
        // Position 0 is excluded, and only the SKU adapter type supports indexOfGuid, so the
        // built-in adapter never gets these highlights.
        if (paletteSelectionPos > 0 && paletteAdapter instanceof CameraPaletteAdapter.EyeShadowSkuPaletteAdapter) {
            List<Integer> positions = new ArrayList<>();
            positions.add(paletteSelectionPos);
            ColorListAdapter.ColorItem item =
                    paletteAdapter.getItem(paletteSelectionPos);
            int otherPos = ((CameraPaletteAdapter.EyeShadowSkuPaletteAdapter) paletteAdapter).indexOfGuid(item.getGuid());
            // If indexOfGuid returns the selected row itself, the next row is used as the
            // partner. For example, selection 3 resolving to 3 highlights 3 and 4.
            positions.add(otherPos == paletteSelectionPos ? paletteSelectionPos + 1 : otherPos);
            paletteAdapter.setHighlightedPositions(positions);
            // Scrolls to the later of the two highlighted rows. For example, highlights 3 and 4
            // scroll to 4, and highlights 5 and 2 scroll to 5.
            int scrollPos = Math.max(positions.get(0), positions.get(1));
            RecyclerViewScrollUtils.scrollToPosition(getPaletteView(), scrollPos);
        }
    }

    private void loadPaletteAt(int position) {
        // In tryout mode the switcher follows the user's last choice. Otherwise it is derived from
        // the row's loaded colors.
        if (tryoutActive) {
            shimmerSwitcherButton.setActivated(shimmerActivated);
        } else {
            ColorListAdapter colorAdapter = getPaletteAdapter();
            // A null adapter or an out-of-range position returns without changing the switcher.
            if (colorAdapter == null || position < 0 || position >= colorAdapter.getItemCount()) {
                return;
            }
            ColorListAdapter.ColorItem colorItem = (ColorListAdapter.ColorItem) colorAdapter.getItem(position);
            // Colors load on the database query scheduler, and the switcher is updated on the main
            // thread.
            addDisposable(colorItem.loadColors()
                    .subscribeOn(YmkDatabaseHelper.queryScheduler)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(this::setPatternHolders, MainScheduler.ERROR_CONSUMER));
        }
    }

    private void setPatternHolders(List<YMKPrimitiveData.ColorSample> colorSamples) throws Exception {
        // Activates the switcher only when every loaded sample has shimmer on (see
        // isAllColorsEnabled).
        shimmerSwitcherButton.setActivated(isAllColorsEnabled(colorSamples));
    }

    private io.reactivex.Completable selectInitialPattern() {
        // Shows the chosen shimmer state right away, before any colors have loaded.
        shimmerSwitcherButton.setActivated(shimmerActivated);
        List<io.reactivex.Single<List<YMKPrimitiveData.ColorSample>>> computations = new ArrayList<>();

        for (int i = 0; i < paletteAdapter.getItemCount(); ++i) {
            ColorListAdapter.ColorItem colorItem = paletteAdapter.getItem(i);
            SkuUnit2.Palette palette = colorItem.getPalette();
            // Rows whose palette is NONE are skipped and do not count toward completion.
            if (palette != SkuUnit2.Palette.NONE) {
                // cache() lets this row's subscription and the whenAll below share one database
                // load rather than running it twice.
                io.reactivex.Single<List<YMKPrimitiveData.ColorSample>> computation = colorItem.loadColors().cache();
                computations.add(computation);
                final int pos = i;
                addDisposable(computation
                        .subscribeOn(YmkDatabaseHelper.queryScheduler)
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(samples -> applyLoadedColors(pos, samples), MainScheduler.ERROR_CONSUMER));
            }
        }
        // Completes once every row's colors have loaded. Callers use this to wait before applying
        // the effect or updating the menu.
        return Singles.whenAll(computations).ignoreElement();
    }

    private void applyLoadedColors(int pos, List<YMKPrimitiveData.ColorSample> samples) throws Exception {
        // The row is looked up again by its captured index when the colors arrive, not when the
        // load started.
        ColorListAdapter.ColorItem colorItem = paletteAdapter.getItem(pos);
        for (YMKPrimitiveData.ColorSample color : samples) {
            color.setShimmerEnabled(shimmerActivated);
            // Reads the button after it was set in selectInitialPattern, so in tryout mode every
            // sample gets the same intensity.
            color.setShimmerIntensity(getSwitcherIntensity(color));
        }
        colorItem.setColors((List) samples);
        // Redraws only this row. Change animations are off (see setupRecyclerView).
        paletteAdapter.notifyItemChanged(pos);
    }

    private static boolean isAllColorsEnabled(Iterable<YMKPrimitiveData.ColorSample> colorSamples) {
        // Collects the distinct shimmer values. [true, true] gives {true}, which returns true.
        // [true, false] gives two values, which returns false. An empty list gives size 0, which
        // returns false.
        Set<Boolean> enabledSet = new HashSet<>();
        for (YMKPrimitiveData.ColorSample color : colorSamples) {
            enabledSet.add(color.isShimmer());
        }
        return enabledSet.size() == 1 && enabledSet.iterator().next();
    }

    private int getSwitcherIntensity(YMKPrimitiveData.ColorSample color) {
        // Outside tryout mode the sample keeps its own stored intensity.
        if (!tryoutActive) {
            return color.getShimmerIntensity();
        }
        // In tryout mode the intensity is all or nothing: 100 when the switcher is active,
        // otherwise 0.
        return shimmerSwitcherButton.isActivated() ? 100 : 0;
    }

    @Override
    protected void updateMenu(boolean force) {
        if (tryoutActive) {
            // In tryout mode the base menu update waits until every palette row has been reloaded
            // with the shimmer state.
            addDisposable(selectInitialPattern().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doOnComplete(() -> callSuperLoadingState(force)).subscribe());
        } else {
            super.updateMenu(force);
        }
    }

    private void callSuperLoadingState(boolean force) throws Exception {
        // Calls the base updateMenu directly, bypassing this class's tryout branch so that it does
        // not start another selectInitialPattern.
        super.updateMenu(force);
    }

    @Override
    protected void refreshPanel(final boolean initialized) {
        TraceLogger.TraceSection trace = TraceLogger.begin("CameraEyeShadowPanel", "afterInitRecyclerView");
        super.refreshPanel(initialized);
        // Updates the switcher for whichever row the base refresh left selected.
        loadPaletteAt(getPaletteAdapter().getSelectedPosition());
        // The divider and the switcher are shown only when the SKU has more than one pattern.
        dividerGroup.setVisibility(skuUnit.hasMultiplePatterns() ? View.VISIBLE : View.GONE);
        // The container follows the pattern list: it is visible only when the pattern RecyclerView
        // is visible.
        patternMenuContainer.setVisibility(getPatternRecyclerView().getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
        trace.close();
    }

    @Override
    protected int getLayoutResId() {
        // Video mode and video consultation share the video layout. All other cases use the camera
        // layout.
        return (cameraHost.isVideoMode() || VideoConsultationUtility.isEnabled()) ? R.layout.panel_unit_live_2gridview_video_eye_shadow
                : R.layout.panel_unit_live_2gridview_camera_eye_shadow;
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_SHADOW;
    }

    @Override
    protected ListenableFuture<ApplyEffectCtrl.EffectTask> applyEffect() {
        try {
            // Any Throwable in this block, including checkNotNull when no palette or pattern is
            // selected, falls through to clearEffect().
            ColorListAdapter.ColorItem colorItem = paletteAdapter.getSelectedItem();
            PatternItemSource.PatternItem patternItem = patternAdapter.getSelectedItem();
            Preconditions.checkNotNull(colorItem);
            Preconditions.checkNotNull(patternItem);
            final String paletteUid = colorItem.getGuid();
            final String patternUid = patternItem.getGuid();
            // This is the row's own list, so the alpha and shimmer changes below write into the
            // row's samples.
            final List<YMKPrimitiveData.ColorSample> color = (List) colorItem.getColors();
            List<YMKPrimitiveData.ColorSample> lastState;
            // Sub-palette branch: getColorIndexes lists which entries of the full color list
            // belong to this sub-palette. For example, indexes [2, 4], alphas [80, 60] and 5
            // colors set color[2] to alpha 80 and color[4] to alpha 60, and make lastState
            // [color[2], color[4]].
            if (!TextUtils.isEmpty(colorItem.getPalette().getSubPaletteId())) {
                List<Integer> defaultAlpha = PanelDataCenter.loadAlphas(patternUid, paletteUid);
                // set the correct alpha
                for (int i = 0; i < colorItem.getPalette().getColorIndexes().size(); i++) {
                    // Indexes with no loaded alpha, or pointing past the end of the color list,
                    // are skipped rather than failing.
                    if (i < defaultAlpha.size()) {
                        if (colorItem.getPalette().getColorIndexes().get(i) < color.size()) {
                            color.get(colorItem.getPalette().getColorIndexes().get(i)).setAlpha(defaultAlpha.get(i));
                        }
                    }
                }
                // set last state
                lastState = new ArrayList<>();
                // lastState holds only this sub-palette's colors, in index order. Indexes past the
                // end of the list are dropped.
                for (int i = 0; i < colorItem.getPalette().getColorIndexes().size(); i++) {
                    if (colorItem.getPalette().getColorIndexes().get(i) < color.size()) {
                        lastState.add(color.get(colorItem.getPalette().getColorIndexes().get(i)));
                    }
                }
            } else {
                List<Integer> defaultAlpha = PanelDataCenter.loadAlphas(patternUid, paletteUid);
                // Shimmer is overridden only in tryout mode and only when the SKU item allows
                // adjusting it. Writing the list back stores the updated samples on the row.
                if (tryoutActive && colorItem.getSkuItem().isShimmerAdjustable()) {
                    for (YMKPrimitiveData.ColorSample sample : color) {
                        sample.setShimmerEnabled(shimmerActivated);
                        sample.setShimmerIntensity(getSwitcherIntensity(sample));
                    }
                    colorItem.setColors((List) color);
                }
                // set the correct alpha
                TemplateConsts.AlphaHelper.applyAlphas(color, defaultAlpha, 0);
                // A full palette uses its whole color list as the last state.
                lastState = color;
            }

            // applyEffect can run on CameraController.TASK_EXECUTOR, so the highlight refresh is
            // posted to the UI thread.
            AppContext.runOnUiThread(this::setupVideoConsultationColors);

            ApplyEffectCtrl.EffectBuilder builder = cameraHost.getApplyEffectCtrl().newEffectBuilder()
                    .setBeautyMode(getBeautyMode())
                    .setPatternGuid(patternUid)
                    .setPaletteGuid(paletteUid)
                    .setColors(lastState)
                    .setSession(makeupCtrl.getConfig());

            // The live setting is built before the color set is attached, so it records only mode,
            // GUIDs, colors and session.
            PanelDataCenter.setLiveSetting(getBeautyMode(), builder.setColorIndex(0).buildSetting(0)); // colorIndex = 0

            ApplyEffectCtrl.EffectTask applyEffectParam = builder
                    .setColorSet((MakeupColorSet) buildColorParams(patternUid, paletteUid, color, colorItem.getPalette().getColorIndexes()))
                    .build();

            ListenableFuture<ApplyEffectCtrl.EffectTask> future = cameraHost.getApplyEffectCtrl().apply(applyEffectParam);
            AsyncHelper.addCallback(future, new ResultCallback2<ApplyEffectCtrl.EffectTask>() {
                @Override
                public void onComplete() {
                    setupVideoConsultationColors();
                    // On the main thread, after the effect completes: an open picker keeps the
                    // user's edits, and a hidden picker is refilled with lastState.
                    if (!colorPickerUnit.isVisible()) {
                        applyColors((List) lastState);
                    }
                }
            }, CallingThread.MAIN);

            return future;
        } catch (Throwable e) {
            return clearEffect();
        }
    }

    /**
     * Returns Object, and callers cast it to MakeupColorSet. blush2Index is the list of the
     * palette's color indexes.
     */
    static public Object buildColorParams(String patternUid, String paletteUid, List<YMKPrimitiveData.ColorSample> color, List<Integer> blush2Index) {
        final List<MakeupColorSet.Item> colorSet = new ArrayList<>();
        // select the corresponding offset according to index
        final int colorSize = !CollectionUtils.isEmpty(blush2Index) ? blush2Index.size() : color.size();
        for (int i = 0; i < colorSize; ++i) {
            MakeupColorSet.Item colorItem = new MakeupColorSet.Item(
                    patternUid,
                    paletteUid, (i < blush2Index.size() && blush2Index.get(i) < color.size()) ? blush2Index.get(i) : i,
                    i, // the key
                    color
            );
            colorSet.add(colorItem);
        }
        // The items are wrapped in an eye-shadow EffectTask only so that PanelDataCenter can turn
        // them into a MakeupColorSet.
        return PanelDataCenter.createMakeupColorSet(new ApplyEffectCtrl.EffectBuilder()
                .setItems(colorSet)
                .setPaletteGuid(paletteUid)
                .setBeautyMode(BeautyMode.EYE_SHADOW)
                .build());
    }

    @Override
    void setupRecyclerView() {
        super.setupRecyclerView();
        // A null item animator makes notifyItemChanged redraw rows without a change animation.
        paletteRecyclerView.setItemAnimator(null);
    }

    @Override
    io.reactivex.Completable initRecyclerViews() {
        return super.initRecyclerViews()
                .doOnComplete(this::setupVideoConsultationColors);
    }

    @Override
    protected List<SkuUnit2.Pattern2> getPatterns() {
        // For a multi-pattern SKU outside a sub-palette, there is one Pattern2 per pattern id. If
        // LiveMakeupHelper returns no ids, the adapter's texture list is used instead.
        if (skuUnit.hasMultiplePatterns() && TextUtils.isEmpty(skuUnit.getPalette().getSubPaletteId())) {
            List<SkuUnit2.Pattern2> list = new ArrayList<>();
            for (String pid : LiveMakeupHelper.getPatternIds(skuUnit.getPalette()
                    .getGuid(), skuUnit.getSku().getGuid())) {
                list.add(new SkuUnit2.Pattern2(skuUnit.getSkuGuid(), pid));
            }
            return list.isEmpty() ? paletteAdapter.getTextureList(skuUnit) : list;
        }
        // In sub-palette mode the SKU's own patterns are used. Otherwise the adapter's texture
        // list is used.
        return paletteAdapter.isSubPaletteMode() ? skuUnit.getPatterns() : paletteAdapter.getTextureList(skuUnit);
    }

    @Override
    protected CameraPaletteAdapter createPaletteAdapter(boolean multiSelection) {
        // Built-in SKUs use the perfect-palette adapter, with a hook that runs whenever its data
        // is set. All other SKUs get the SKU adapter, which setupVideoConsultationColors and the
        // sub-palette code cast to.
        if (skuUnit.isBuiltin()) {
            CameraPaletteAdapter.EyeShadowPerfectPaletteAdapter adapter =
                    new CameraPaletteAdapter.EyeShadowPerfectPaletteAdapter(getActivity(), multiSelection);
            adapter.setOnDataSet(this::refreshAfterPaletteSelect);
            return adapter;
        }
        return new CameraPaletteAdapter.EyeShadowSkuPaletteAdapter(getActivity(), multiSelection);
    }

    private void refreshAfterPaletteSelect() {
        // When the built-in adapter receives new rows in tryout mode, they are reloaded with the
        // switcher's shimmer state. Load errors go to MainScheduler.ERROR_CONSUMER.
        if (tryoutActive) {
            addDisposable(selectInitialPattern().subscribe(io.reactivex.internal.functions.Functions.EMPTY_ACTION, MainScheduler.ERROR_CONSUMER));
        }
    }

    @Override
    DataEditCenter.DataEditItem getEditCenter() {
        return LiveMakeupDataProvider.getCurrentBundle();
    }

    /**
     * Created with the panel's fields, so the listener is bound to this panel instance from
     * construction.
     */
    SkuPanel.SkuPanelListener skuPanelListener3 = new EyeShadowPanelListener(this);

    @Override
    public SkuPanel.SkuPanelListener getSkuPanelType() {
        return skuPanelListener3;
    }

    protected void prepareSkuSelection() {
        // Read and cleared by applySelectedSku on the next ensurePaletteSelection.
        pendingSku = skuUnit.getPalette();
    }

    @Override
    void ensurePaletteSelection() {
        // The base selection is not called directly here. applySelectedSku's finally block decides
        // whether to call it.
        applySelectedSku();
    }

    /**
     * Selects the row matching the pending palette's GUID and sub-palette id, ignoring
     * placeholders. The finally block always clears the pending palette and, unless a sub-palette
     * is already selected, also runs the base selection (a pattern tapped first takes the first palette). This happens even after an early return or a
     * match.
     */
    private void applySelectedSku() {
        try {
            if (pendingSku == SkuUnit2.Palette.NONE) {
                return;
            }

            // Sub-palette mode never matches a pending palette here. The finally block then skips
            // the base selection if a row is already selected.
            if (paletteAdapter.isSubPaletteMode()) {
                return;
            }

            String gid = pendingSku.getGuid();
            if (TextUtils.isEmpty(gid)) {
                return;
            }
            for (int i = 0; i < paletteAdapter.getItemCount(); ++i) {
                ColorListAdapter.ColorItem item = paletteAdapter.getItem(i);
                SkuUnit2.Palette palette = item.getPalette();
                // A match needs the same GUID and the same sub-palette id, so two sub-palettes of
                // one palette are told apart.
                if (!paletteAdapter.isDefaultPosition(i) && Objects.equals(gid, palette.getGuid())
                        && pendingSku.getSubPaletteId().equals(palette.getSubPaletteId())) {
                    paletteAdapter.setSelectedPosition(i);
                    RecyclerViewScrollUtils.scrollToPosition(getPaletteView(), i);
                    return;
                }
            }
        } finally {
            // Clearing the pending palette in finally means a stored palette is consumed even when
            // no row matches.
            pendingSku = SkuUnit2.Palette.NONE;
            if (!paletteAdapter.isSubPaletteMode() || !paletteAdapter.hasSelection()) {
                super.ensurePaletteSelection();
            }
        }
    }

    private void registerColorPicker() {
        colorPickerUnit = ColorPickerUnit.create(this, new ColorPickerHost.Callback() {
            // Holds the look's eye-shadow color set from compare start. getAndSet(null) in
            // onCompareEnd restores it once, so an end without a matching start does nothing.
            private AtomicReference<MakeupColorSet> previousColorSet = new AtomicReference<>();

            @Override
            public void onColorsChanged(List<YMKPrimitiveData.Color> list) {
                // Reapplies the effect first. In sub-palette mode the selected palette's colors
                // are then pushed into the SKU adapter's rows under its GUID.
                EyeShadowPanel2.this.reapplyEffect();
                if (EyeShadowPanel2.this.paletteAdapter.isSubPaletteMode()) {
                    YMKPrimitiveData.ColorSample palette = (EyeShadowPanel2.this.getPaletteAdapter()
                            .getSelectedItem()).getPalette().getData();
                    ((CameraPaletteAdapter.EyeShadowSkuPaletteAdapter) EyeShadowPanel2.this.paletteAdapter).updateColors(palette.getColors(), palette.getGuid());
                }
            }

            @Override
            public io.reactivex.Completable onApply() {
                SkuUnit2.Palette palette = (EyeShadowPanel2.this.getPaletteAdapter()
                        .getSelectedItem()).getPalette();
                // The tracked item is the one at the picker's selected index in the look's current
                // eye-shadow color set. Its color is read at that item's own color index.
                MakeupColorSet.Item item = (LiveLookManager.getInstance()
                        .getColorSet(BeautyMode.EYE_SHADOW)).getItems().get(EyeShadowPanel2.this.colorPickerUnit.getSelectedIndex());
                ColorEventTracker.getInstance()
                        .trackApply(palette.getSkuGuid(), palette.getGuid(), item.getColorIndex(),
                                (YMKPrimitiveData.ColorSample) item.getColors().get(item.getColorIndex()));
                return applyPickedColors();
            }

            @Override
            public void onOpen() {
                // Snapshots the current colors into CustomColorStore when the picker opens, unless
                // an entry already exists.
                saveColorSnapshot();
            }

            @Override
            public void onRefresh() {
                EyeShadowPanel2.this.paletteAdapter.notifyDataSetChanged();
            }

            @Override
            public void onReset() {
                SkuUnit2.Palette palette = (EyeShadowPanel2.this.getPaletteAdapter()
                        .getSelectedItem()).getPalette();
                SkuUnit2.Pattern2 pattern = (EyeShadowPanel2.this.getPatternAdapter()
                        .getSelectedItem()).getPattern();
                // Lists.transform returns a lazy view, so toEntry runs when the bundle reads
                // entries.
                List<DataEditCenter.DataEditBundle.Entry> entries = Lists.transform(buildEditedColorSet().getItems(), item -> toEntry(item));
                List<YMKPrimitiveData.ColorSample> colors = new DataEditCenter.DataEditBundle(LiveMakeupDataProvider.getEditId(BeautyMode.EYE_SHADOW,
                        ItemSubType.NONE), entries).collectColors();
                // This session is closed in doFinally, whether the reset chain completes or fails.
                BusySession busySession = EyeShadowPanel2.this.getBusySession();
                for (int i = 0; i < colors.size(); i++) {
                    // sub palettes store their colors at the palette's own indexes
                    int index = !TextUtils.isEmpty(palette.getSubPaletteId()) ? palette.getColorIndexes().get(i) : i;
                    // For example, with sub-palette indexes [2, 4], color 0 is tracked at index 2
                    // and color 1 at index 4.
                    ColorEventTracker.getInstance()
                            .trackApply(palette.getSkuGuid(), palette.getGuid(), index, colors.get(i));
                }
                // defer runs each step only at subscription time, so entries are persisted only
                // after the apply and commit have finished. Stored entries are cleared only if the
                // whole chain succeeds.
                EyeShadowPanel2.this.addDisposable(io.reactivex.Completable.defer((Callable<CompletableSource>) () -> applyAndCommit(colors, palette, pattern))
                        .andThen(io.reactivex.Completable.defer((Callable<CompletableSource>) () -> persistEntries(palette))).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doFinally(busySession::close)
                        .subscribe(() -> clearEntries(palette), MainScheduler.ERROR_CONSUMER));
            }

            private DataEditCenter.DataEditBundle.Entry toEntry(MakeupColorSet.Item item) {
                return new DataEditCenter.DataEditBundle.Entry(Objects.requireNonNull(item).getPatternId(), item.getPaletteId(),
                        item.getColorIndex(), item.getKey(), item.getColors());
            }

            private CompletableSource applyAndCommit(List<YMKPrimitiveData.ColorSample> list, SkuUnit2.Palette palette,
                    SkuUnit2.Pattern2 pattern) throws Exception {
                // An empty list completes at once, without touching the picker, the effect or the
                // store.
                if (!CollectionUtils.isEmpty(list)) {
                    EyeShadowPanel2.this.applyColors((List) list);
                    // The picker is updated first, because applyPickedColors reads its colors. The
                    // commit runs on the main thread after the apply completes.
                    return applyPickedColors().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).andThen(io.reactivex.Completable.fromRunnable((Runnable) () -> {
                        commitColors(list, palette, pattern);
                    }));
                }
                return io.reactivex.Completable.complete();
            }

            private void commitColors(List<YMKPrimitiveData.ColorSample> list, SkuUnit2.Palette palette,
                    SkuUnit2.Pattern2 pattern) {
                onColorsChanged((List) list);
                // Marks the palette, pattern and sub-palette entry as applied after the colors
                // have been reapplied.
                CustomColorStore.getInstance().markApplied(palette.getGuid(), pattern.getGuid(), palette.getSubPaletteId());
            }

            private CompletableSource persistEntries(SkuUnit2.Palette palette) throws Exception {
                // Maybe.fromCallable completes empty when the store returns null, so no entry
                // means nothing is written.
                return io.reactivex.Maybe.fromCallable(() -> CustomColorStore.getInstance()
                        .getEntry(palette.getGuid(), palette.getSubPaletteId())).flatMapCompletable(entry -> persistEntry(entry));
            }

            private CompletableSource persistEntry(CustomColorStore.Entry entry) throws Exception {
                return PanelDataCenter.updatePaletteInfo(entry.getPatternGuid(), entry.getPaletteGuid(), PanelDataCenter.createPaletteInfo(entry.getColors()));
            }

            private void clearEntries(SkuUnit2.Palette palette) throws Exception {
                // Runs only after persistence succeeded. It drops every stored entry for this
                // palette and sub-palette.
                CustomColorStore.getInstance().removeEntries(palette.getGuid(), palette.getSubPaletteId());
            }

            @Override
            public void onCompareStart() {
                MakeupColorSet set = buildEditedColorSet();
                // A null edited set leaves both the effect and the saved set unchanged, so a later
                // onCompareEnd does nothing.
                if (set != null) {
                    previousColorSet.set(LiveLookManager.getInstance().getColorSet(BeautyMode.EYE_SHADOW));
                    EyeShadowPanel2.this.trackApplyFuture(applyColorSet(set));
                }
            }

            @Override
            public void onCompareEnd() {
                MakeupColorSet set = previousColorSet.getAndSet(null);
                if (set != null) {
                    EyeShadowPanel2.this.trackApplyFuture(applyColorSet(set));
                }
            }

            io.reactivex.Completable applyPickedColors() {
                // The picker's colors, in picker order.
                final List<YMKPrimitiveData.ColorSample> temporary = (List) EyeShadowPanel2.this.colorPickerUnit.getColors();
                final List<Integer> displayIndex = (EyeShadowPanel2.this.getPaletteAdapter()
                        .getSelectedItem()).getPalette().getColorIndexes();
                YMKPrimitiveData.ColorSample color = (EyeShadowPanel2.this.getPaletteAdapter()
                        .getSelectedItem()).getPalette().getData();
                YMKPrimitiveData.Pattern pattern = (EyeShadowPanel2.this.getPatternAdapter()
                        .getSelectedItem()).getPattern().getData();
                List<YMKPrimitiveData.ColorSample> realList = PanelDataCenter.getPaletteColors(color);
                // In sub-palette mode each picker color is written into the full palette list at
                // its display index. For example, display indexes [1, 3] with picker colors [a, b]
                // set realList[1] = a and realList[3] = b. Picker colors beyond the index count
                // are dropped.
                if (!TextUtils.isEmpty(EyeShadowPanel2.this.skuUnit.getPalette().getSubPaletteId())) {
                    for (int i=0 ; i < temporary.size();i++) {
                        if (i < displayIndex.size()) {
                            realList.set(displayIndex.get(i), temporary.get(i));
                        }
                    }
                    color.setColorIndexes(displayIndex);
                }else{
                    // A full palette uses the picker list as it is.
                    realList = temporary;
                }

                if (EyeShadowPanel2.this.paletteAdapter.isSubPaletteMode() && EyeShadowPanel2.this.paletteAdapter instanceof CameraPaletteAdapter.EyeShadowSkuPaletteAdapter) {
                    ((CameraPaletteAdapter.EyeShadowSkuPaletteAdapter) EyeShadowPanel2.this.paletteAdapter).updateColors(realList, color.getGuid());
                }
                List<Integer> resultList = new ArrayList<>();
                // Alphas come from the picker colors in picker order, not from realList.
                for (YMKPrimitiveData.ColorSample tmp : temporary) {
                    resultList.add(tmp.getAlpha());
                }
                color.setAlphas(resultList);
                // The modified palette sample and the selected pattern are applied to the current
                // look as a custom palette.
                return PanelDataCenter.applyCustomPalette(color, pattern, LiveLookManager.getInstance().getCurrentLook(), EyeShadowPanel2.this.getBeautyMode());
            }

            MakeupColorSet buildEditedColorSet() {
                YMKPrimitiveData.ColorSample palette = (EyeShadowPanel2.this.paletteAdapter
                        .getSelectedItem()).getPalette().getData();
                YMKPrimitiveData.Pattern pattern = (EyeShadowPanel2.this.patternAdapter
                        .getSelectedItem()).getPattern().getData();
                DataEditCenter editCenter = LiveMakeupDataProvider.getCurrentMakeupData();
                // Falls back to the current bundle when the edit center has none, because the else
                // branch reads its entries.
                editCenter.setBundle(editCenter.getBundle() != null ? editCenter.getBundle()
                        : LiveMakeupDataProvider.getCurrentBundle());
                List<YMKPrimitiveData.ColorSample> list = (List) CustomColorStore.getInstance().getColors(
                        palette.getGuid(), pattern.getGuid(), (EyeShadowPanel2.this.paletteAdapter
                                .getSelectedItem()).getPalette().getSubPaletteId());
                // With no stored custom colors for this palette, pattern and sub-palette, the
                // look's current eye-shadow set is returned unchanged.
                if (CollectionUtils.isEmpty(list)) {
                    return LiveLookManager.getInstance()
                            .getColorSet(BeautyMode.EYE_SHADOW);
                } else {
                    DataEditCenter.DataEditBundle editBundle = editCenter.getBundle();
                    List<DataEditCenter.DataEditBundle.Entry> newEntrys = new ArrayList<>();
                    // Every entry keeps its pattern, palette, color index and key, but its colors
                    // are replaced by the stored list.
                    for (DataEditCenter.DataEditBundle.Entry entry : editBundle.getEntries()) {
                        newEntrys.add(new DataEditCenter.DataEditBundle.Entry(entry.getPatternId(), entry.getPaletteId(), entry.getColorIndex(),
                                entry.getKey(), list));
                    }
                    editBundle.setEntries(newEntrys);
                    editCenter.setBundle(editBundle);
                    // Built with the selected palette's color indexes, so sub-palettes map to the
                    // same slots as in applyEffect.
                    return (MakeupColorSet) buildColorParams(
                            editCenter.getBundle().getPatternId(),
                            editCenter.getBundle().getPaletteId(),
                            list,
                            (EyeShadowPanel2.this.paletteAdapter
                                    .getSelectedItem()).getPalette().getColorIndexes());
                }

            }

            void saveColorSnapshot() {
                DataEditCenter.DataEditBundle dataEditBundle = LiveMakeupDataProvider.getCurrentBundle();
                // With no current bundle there is nothing to snapshot.
                if (dataEditBundle == null) {
                    return;
                }
                // Only saves when the store has no entry yet for this palette, pattern and
                // sub-palette, so reopening the picker keeps the earlier snapshot.
                if (!CustomColorStore.getInstance().contains(dataEditBundle.getPaletteId(), dataEditBundle.getPatternId(),
                        EyeShadowPanel2.this.skuUnit.getPalette().getSubPaletteId())) {
                    CustomColorStore.Entry entry = CustomColorStore.getInstance().getEntry(dataEditBundle.getPaletteId(), EyeShadowPanel2.this.skuUnit.getPalette().getSubPaletteId());
                    ImmutableList.Builder<YMKPrimitiveData.ColorSample> builder = ImmutableList.builder();
                    if (entry != null) {
                        // An entry for the same palette and sub-palette is copied. Each color
                        // takes its alpha from the same position in the first bundle entry's
                        // colors.
                        for (int i = 0; i < entry.getColors().size(); i++) {
                            YMKPrimitiveData.ColorSample colorSample = new YMKPrimitiveData.ColorSample(entry.getColors().get(i));
                            colorSample.setAlpha(dataEditBundle.getEntries().get(0).getColors().get(i).getAlpha());
                            builder.add(colorSample);
                        }
                    } else {
                        // A copy, so the set calls below do not change the bundle entry's list.
                        List<YMKPrimitiveData.ColorSample> colorList = new ArrayList<>(dataEditBundle.getEntries().get(0).getColors());
                        for (DataEditCenter.DataEditBundle.Entry entry1 : dataEditBundle.getEntries()) {
                            int key = entry1.getColorIndex();
                            // A color the tracker marks as adjusted is replaced by the picked
                            // color, copied and given the entry's alpha. Otherwise the entry's own
                            // color at that index is used.
                            if (ColorEventTracker.getInstance().isAdjusted(EyeShadowPanel2.this.skuUnit.getPalette().getSkuGuid(), EyeShadowPanel2.this.skuUnit.getPalette().getGuid(), key)) {
                                YMKPrimitiveData.ColorSample colorSample = (YMKPrimitiveData.ColorSample) ColorEventTracker.getInstance().getPickedColor(EyeShadowPanel2.this.skuUnit.getPalette().getSkuGuid(), EyeShadowPanel2.this.skuUnit.getPalette().getGuid(), key);
                                if (colorSample != null) {
                                    YMKPrimitiveData.ColorSample temp = new YMKPrimitiveData.ColorSample(colorSample);
                                    temp.setAlpha(entry1.getColors().get(entry1.getColorIndex()).getAlpha());
                                    colorList.set(entry1.getColorIndex(), temp);
                                } else {
                                    colorList.set(entry1.getColorIndex(), entry1.getColors().get(entry1.getColorIndex()));
                                }
                            } else {
                                colorList.set(entry1.getColorIndex(), entry1.getColors().get(entry1.getColorIndex()));
                            }
                        }

                        builder.addAll(colorList);
                    }
                    // Saved under the bundle's palette and pattern and the SKU's sub-palette id,
                    // which is the same key checked by contains above.
                    CustomColorStore.Entry resultEntry = new CustomColorStore.Entry.Builder()
                            .setBeautyMode(EyeShadowPanel2.this.getBeautyMode())
                            .setPaletteGuid(dataEditBundle.getPaletteId())
                            .setPatternGuid(dataEditBundle.getPatternId())
                            .setSubPaletteGuid(EyeShadowPanel2.this.skuUnit.getPalette().getSubPaletteId())
                            .setColors((List) builder.build())
                            .build();
                    CustomColorStore.getInstance().save(resultEntry);
                }
            }

            private ListenableFuture<ApplyEffectCtrl.EffectTask> applyColorSet(MakeupColorSet makeupColor) {
                // An empty set resets the effect and returns a failed future instead of applying.
                if (CollectionUtils.isEmpty(makeupColor.getItems())) {
                    EyeShadowPanel2.this.resetEffect();
                    return Futures.immediateFailedFuture(
                            new IllegalArgumentException("makeupColor == null"));
                }
                // A lazy view: each item contributes its color at its own color index.
                final List<YMKPrimitiveData.ColorSample> colors = Lists.transform(makeupColor.getItems(), new Function() {
                    @Override
                    public Object apply(Object item) {
                        return toColor((MakeupColorSet.Item) item);
                    }

                    public YMKPrimitiveData.ColorSample toColor(MakeupColorSet.Item item) {
                        return (YMKPrimitiveData.ColorSample) Objects.requireNonNull(item).getColors().get(item.getColorIndex());
                    }
                });

                // Pushes the compared colors into the picker before applying them.
                EyeShadowPanel2.this.applyColors((List) colors);
                ApplyEffectCtrl.EffectBuilder builder = EyeShadowPanel2.this.cameraHost.getApplyEffectCtrl().newEffectBuilder()
                        .setBeautyMode(EyeShadowPanel2.this.getBeautyMode())
                        .setPatternGuid(makeupColor.getItems().get(0).getPatternId()/*patternId*/)
                        .setPaletteGuid(makeupColor.getItems().get(0).getPaletteId()/*paletteUid*/)
                        .setColors(colors)
                        .setSession(EyeShadowPanel2.this.makeupCtrl.getConfig());
                PanelDataCenter.setLiveSetting(EyeShadowPanel2.this.getBeautyMode(), builder.setColorIndex(0).buildSetting(0)); // colorIndex = 0
                ApplyEffectCtrl.EffectTask input = builder.setColorSet(makeupColor).build();
                // The whole color set is applied, and the returned future goes to
                // trackApplyFuture.
                return EyeShadowPanel2.this.cameraHost.getApplyEffectCtrl().apply(input);
            }
        });
    }

    @Override
    void onSkuSelected(SkuMetadata metaData) {
        // The picker's SKU is kept in step with the selected SKU's GUID.
        colorPickerUnit.setSkuGuid(metaData.getGuid());
    }

    @Override
    protected void hideColorPicker() {
        colorPickerUnit.setEnabled(false);
    }

    @Override
    protected void loadColorPicker() {
        // The color source depends on whether the color-picker SKU downloader is enabled.
        applyColors(SkuDownloader.ColorPickerSkuDownloader.isEnabled()
                ? getColorListWithDefaults(skuUnit, getBeautyMode(), paletteAdapter)
                : fillDefaultColors(skuUnit, getBeautyMode(), paletteAdapter));
    }

    private void applyColors(List<YMKPrimitiveData.Color> temporary) {
        // An empty or null list disables the picker without replacing its colors.
        if (!CollectionUtils.isEmpty(temporary)) {
            colorPickerUnit.setColors(temporary);
            colorPickerUnit.setEnabled(true);
        } else {
            colorPickerUnit.setEnabled(false);
        }
    }

    @Override
    boolean shouldReloadPatterns() {
        // Patterns are reloaded on every check.
        return true;
    }
}
