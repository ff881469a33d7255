/*
 * Runs the eye color editing panel: a pattern grid and a palette grid, switched by two tabs inside
 * a ViewFlipper, plus a color-intensity seek bar, a pattern-size seek bar and a color picker. A
 * pattern tap goes through applyPatternItem, which loads the matching palettes off the main
 * thread; applyPatternColors then picks one palette, and applyPatternOrPalette writes the choices
 * into the DataEditCenter edit session before applyBeautifier sends a Stylist request. skuUnit2
 * holds the current sku, pattern and palette, and the edit session holds the saved guids, colors,
 * intensity and size. onActivityCreated must run before prepareTemplate, which builds the grids;
 * undo and redo are replayed through updateStylist.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyecolor;

import com.pf.common.rx.MainScheduler;
import com.pf.common.rx.RxObservers;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.pf.common.debug.NotAnError;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKApplyBaseEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.BeautifierTaskInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.Stylist;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.ImageStateChangedEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.SessionState;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.TemplateItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.BusySession;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.FeatureTabUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.RecyclerViewScrollUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.SeekBarUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.UnitFactory;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.DownloadUseUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.CameraActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.PatternItemSource;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.EditingSessionPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorEventTracker;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorPickerHost;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.CustomColorStore;

import widget.BarrierView;
import widget.dialogs.BusyIndicatorDialog;

public final class EyeColorPanel
        extends EditingSessionPanel {
    private static final String TAG = "EyeColorPanel";
    /**
     * Fallback color intensity: it is stored in a lazily created session and used by
     * syncPaletteValue for a non-builtin sku.
     */
    private static final int DEFAULT_PALETTE_LEVEL = 40;
    /**
     * Package-visible so EyeColorSkuTaskListener can hand it to the base panel; it holds the
     * current sku, pattern and palette.
     */
    SkuUnit2 skuUnit2;
    private final SkuPanel.SkuPanelListener skuPanelListener = new EyeColorSkuTaskListener(this);
    /**
     * Set when the template came from DownloadUseUtils.UseTemplate, and cleared by
     * applyPatternColors the first time it keeps the template's palette.
     */
    private boolean usingTemplate;
    private ViewFlipper categoryFlipper;
    private SeekBarUnit colorSeekBar;
    private SeekBarUnit patternSeekBar;
    private SkuUnit skuUnit;
    private ColorPickerUnit colorPickerHandler;
    private EyeColorTabUnit tabUnit;
    private EyeColorPaletteAdapter eyePaletteAdapter;
    private RecyclerView colorGridView;
    private EyeColorPatternAdapter patternAdapter;
    private RecyclerView patternGridView;

    private static boolean isEmptyText(final String text) {
        return TextUtils.isEmpty(text);
    }

    /**
     * Compares only the low 24 bits, ignoring alpha: 0xFF112233 ^ 0x80112233 = 0x7F000000, and
     * masking with 0x00FFFFFF leaves 0, so the result is true.
     */
    public static boolean isSameRgb(final int lhs, final int rhs) {
        return ((lhs ^ rhs) & 0x00FFFFFF) == 0;
    }

    @Override public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_CONTACT;
    }

    @Override protected Completable prepareTemplate(final TemplateItem template) {
        // runTask emits whether the selected pattern should be applied, and that flag is passed to
        // reloadSkuPanel.
        return runTask(skuUnit2).flatMapCompletable(applyPattern -> onTemplateTaskReady(template, applyPattern));
    }

    /**
     * Needs skuUnit and the seek bars from onActivityCreated, because initPatternGrid attaches
     * actions through skuUnit.
     */
    private CompletableSource onTemplateTaskReady(final TemplateItem template, final Boolean applyPattern) throws Exception {
        usingTemplate = template.getSource() instanceof DownloadUseUtils.UseTemplate;
        colorPickerHandler.setSkuGuid(skuUnit2.getSku().getGuid());
        initSeekBars();
        initPatternGrid();
        initColorGrid();
        // The panel reload is subscribed on its own, so the Completable returned below finishes
        // without waiting for it; refreshAfterTemplate runs only when the reload completes.
        reloadSkuPanel(applyPattern).subscribe(RxObservers.onComplete(() -> refreshAfterTemplate()));
        return Completable.complete();
    }

    /**
     * Runs after the pattern and palette lists are loaded, so the seek bars and tabs reflect the
     * state the template produced.
     */
    private void refreshAfterTemplate() throws Exception {
        syncSeekBars();
        showFromTask(skuUnit2);
        updateTabs();
    }

    private void syncSeekBars() {
        final DataEditCenter.EditSession editSession = getEditSession();

        // Both session values are truncated by the int cast before they reach the seek bars.
        int color = (int) editSession.getColorIntensity();
        int pattern = (int) editSession.getPatternSize();

        patternSeekBar.setProgressValue(pattern);
        colorSeekBar.setProgressValue(color);
    }

    @Override public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_eyecolor, container, false);
    }

    @Override public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Seek bars, skuUnit2 and tabs must exist before initColorPicker, which hands both seek
        // bars to the picker and may call applyEdit.
        initSkuUnit();
        initColorPicker();
    }

    private void initSkuUnit() {
        // The seek bars are created first because createSkuUnit binds colorSeekBar and
        // patternSeekBar as seek bars 0 and 1.
        initSeekBars();
        createSkuUnit();
        initTabs();

        // Wraps skuUnit2's panel; when a deleted item is restored, the currently selected pattern
        // row is applied again.
        skuUnit = new SkuUnit(skuUnit2.getPanel()) {
            @Override protected void onItemDeleted(final boolean isRestored, final String guid) {
                if (isRestored) {
                    applyPatternItem((PatternItemSource.PatternItem) patternAdapter.getSelectedItem())
                            .subscribe(RxObservers.empty());
                }
            }
        };
    }

    private void initSeekBars() {
        // getView() must already be inflated, so this can only run from onActivityCreated or
        // later.
        patternSeekBar = new SeekBarUnit.SecondSeekBarUnit(getView()) {
            @Override protected void onProgressChanged(final int progress, final boolean fromUser, final boolean isTracking) {
                Log.debug(TAG, "[onProgressChanged] pattern progress:" + progress + " fromUser:" + fromUser + " isTracking:" + isTracking);

                // Programmatic setProgressValue calls are ignored here. While the user drags,
                // isTracking keeps the update preview-only; on release the update is fresh, with a
                // full update and history.
                if (fromUser) {
                    YMKApplyBaseEvent.markApplied();
                    savePatternValue(progress);
                    applyBeautifier(false, !isTracking);
                }
            }
        };
        // The stop listener shows a "processing" busy state while the edit is committed.
        patternSeekBar.setStopListener(UnitFactory.forEditView(EyeColorPanel.this)
                .setBusyType(BusyIndicatorDialog.Text.PROCESSING.stringResId).build());
        patternSeekBar.setTitleText(R.string.beautifier_size);

        colorSeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override protected void onProgressChanged(final int progress, final boolean fromUser, final boolean isTracking) {
                Log.debug(TAG, "[onProgressChanged] palette progress:" + progress + " fromUser:" + fromUser + " isTracking:" + isTracking);

                if (fromUser) {
                    YMKApplyBaseEvent.markApplied();
                    savePaletteValue(progress);
                    applyBeautifier(false, !isTracking);
                }
            }
        };
        colorSeekBar.setStopListener(UnitFactory.forEditView(EyeColorPanel.this)
                .setBusyType(BusyIndicatorDialog.Text.PROCESSING.stringResId).build());
        colorSeekBar.setTitleText(R.string.beautifier_color);
    }

    private void initTabs() {
        categoryFlipper = (ViewFlipper) findView(R.id.categoryFlipper);
        tabUnit = new EyeColorTabUnit(getView()) {
            // The grids are created only when a template is prepared, so a tab tapped earlier just
            // flips the view without scrolling.
            @Override void onColorTabSelected(final View view, final int position, final boolean isNewTab) {
                categoryFlipper.setDisplayedChild(position);

                if (colorGridView != null) {
                    RecyclerViewScrollUtils.scrollToPosition(colorGridView,
                            ((ItemEventAdapter) colorGridView.getAdapter()).getSelectedPosition());
                }
            }

            @Override void onPatternTabSelected(final View view, final int position, final boolean isNewTab) {
                categoryFlipper.setDisplayedChild(position);

                if (patternGridView != null) {
                    RecyclerViewScrollUtils.scrollToPosition(patternGridView,
                            ((ItemEventAdapter) patternGridView.getAdapter()).getSelectedPosition());
                }
            }
        };

        tabUnit.bindTabClicks();
        // default selection
        tabUnit.selectTab(tabUnit.patternTab);
    }

    private void updateTabs() {
        // The tab row is shown only for a builtin sku; for any other sku it is hidden and only the
        // flipper's current child stays visible.
        tabUnit.setTabContainerVisibility(skuUnit2.isBuiltin() ? View.VISIBLE : View.GONE);

        if (skuUnit2.isBuiltin()) {
            // default selection
            tabUnit.selectTab(tabUnit.patternTab);
        }
    }

    /**
     * Maps FeatureTabUnit's two tab objects to the two abstract callbacks that the panel
     * implements in initTabs.
     */
    private abstract static class EyeColorTabUnit
            extends FeatureTabUnit {
        private final FeatureTabUnit.PatternTab patternTab;
        private final FeatureTabUnit.ColorTab colorTab;
        private final View tabContainerView;
        private final List<FeatureTabUnit.Tab> tabs;

        EyeColorTabUnit(final View rootView) {
            super(rootView);

            tabContainerView = rootView.findViewById(R.id.tabContainerView);

            patternTab = new FeatureTabUnit.PatternTab() {
                @Override public void onTabSelected(final View v, final int position, final boolean notifyListener) {
                    onPatternTabSelected(v, position, notifyListener);
                }
            };

            colorTab = new FeatureTabUnit.ColorTab() {
                @Override public void onTabSelected(final View v, final int position, final boolean notifyListener) {
                    onColorTabSelected(v, position, notifyListener);
                }
            };

            // The list order (pattern, then color) is the order given to FeatureTabUnit through
            // getTabs.
            tabs = Arrays.asList(patternTab, colorTab);
        }

        @Override protected List<FeatureTabUnit.Tab> getTabs() {
            return tabs;
        }

        final void setTabContainerVisibility(final int visibility) {
            tabContainerView.setVisibility(visibility);
        }

        abstract void onColorTabSelected(View v, int position, boolean notifyListener);

        abstract void onPatternTabSelected(View v, int position, boolean notifyListener);
    }

    private void createSkuUnit() {
        // Seek bar 0 is color intensity and 1 is pattern size; a series change goes to
        // onSkuChanged, and isPatternSelected is consulted by skuUnit2.
        skuUnit2 = new SkuUnit2.SkuUnitBuilder(this)
                .setSeriesChangeListener((unit, sku, isChanged) -> onSkuChanged(unit, sku, isChanged))
                .setSeekBar(0, colorSeekBar)
                .setSeekBar(1, patternSeekBar)
                .setPatternSelectedChecker(() -> isPatternSelected())
                .withDefaults()
                .build();
    }

    /**
     * A new sku resets the UI to the pattern tab and flipper child 0, points the color picker at
     * the new sku guid, and reloads the grids with applyPattern true so the reselected pattern is
     * applied.
     */
    private void onSkuChanged(final SkuUnit2 unit, final SkuMetadata sku, final boolean isChanged) {
        showFromTask(unit);
        tabUnit.selectTab(tabUnit.patternTab);
        updateTabs();
        categoryFlipper.setDisplayedChild(0);

        colorPickerHandler.setSkuGuid(sku.getGuid());
        reloadSkuPanel(true).subscribe(RxObservers.empty());
    }

    private boolean isPatternSelected() {
        return skuUnit2.getPattern() != SkuUnit2.Pattern2.NONE;
    }

    private void initColorGrid() {
        colorGridView = (RecyclerView) findView(R.id.colorGridView);
        // With no item animator, the notifyItemChanged calls from the color picker redraw the
        // swatch without a change animation.
        colorGridView.setItemAnimator(null);

        eyePaletteAdapter = new EyeColorPaletteAdapter(getActivity());
        colorGridView.setAdapter(eyePaletteAdapter);

        registerColorFactory();
    }

    private void initPatternGrid() {
        patternGridView = (RecyclerView) findView(R.id.patternGridView);
        patternAdapter = new EyeColorPatternAdapter(this, patternGridView);
        // The adapter set last, the one from attachTouchCallback, is the one the grid ends up
        // using.
        patternGridView.setAdapter(skuUnit.attachActions(patternAdapter));

        registerPatternListener();
        patternGridView.setAdapter(skuUnit.attachTouchCallback(patternAdapter, new SkuUnit.TouchCallback() {
            @Override public boolean isActive() {
                // While the screen is busy the touch is refused, so no barrier is shown.
                return checkNotBusyOrShowToastIfIs();
            }

            @Override public void onTouch(final BarrierView.OnBarrierTouchListener callback) {
                // A barrier over the grid captures touches until onRelease hides it.
                showBarrier(patternGridView, callback);
            }

            @Override public void onRelease() {
                hideBarrier();
            }
        }));
    }

    private void registerColorFactory() {
        // Returning true marks the tap as handled, even when the already selected swatch is tapped
        // again and nothing changes.
        final ItemEventAdapter.OnTriggerListener onColorClicked = holder -> {
            final int position = holder.getItemPosition();
            if (position == eyePaletteAdapter.getSelectedPosition()) {
                return true;
            }

            YMKApplyBaseEvent.markApplied();
            eyePaletteAdapter.setSelectedPosition(position);
            final EyeColorPaletteAdapter.ColorItem item = eyePaletteAdapter.getSelectedItem();

            skuUnit2.setPalette(item.getPalette());

            // An empty selected guid means no real pattern is chosen, so the adapter's default
            // pattern is selected to give the color something to apply to.
            if (isEmptyText(patternAdapter.getSelectedGuid())) {
                patternAdapter.setSelectedPosition(patternAdapter.getDefaultPosition());
                skuUnit2.setPattern(patternAdapter.getSelectedItem().getPattern());
            }

            applyPatternOrPalette();
            return true;
        };

        // Only rows of the COLOR view type trigger this listener.
        eyePaletteAdapter.setOnTriggerListener(EyeColorPaletteAdapter.ViewType.COLOR.ordinal(), onColorClicked);
    }

    /** True when the screen is not busy; while it is, the touch is refused with a "processing" toast. */
    private boolean checkNotBusyOrShowToastIfIs() {
        if (!welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager.getInstance().isBusy()) {
            return true;
        }
        com.pf.common.utility.ToastUtils.show(BusyIndicatorDialog.Text.PROCESSING.stringResId);
        return false;
    }

    private void registerPatternListener() {
        final ItemEventAdapter.OnTriggerListener onPatternClicked = holder -> {
            final int position = holder.getItemPosition();

            // Tapping the selected pattern again is a no-op, so the beautifier is not rerun.
            if (position == patternAdapter.getSelectedPosition()) {
                return true;
            }

            YMKApplyBaseEvent.markApplied();
            patternAdapter.setSelectedPosition(position);
            final PatternItemSource.PatternItem item = (PatternItemSource.PatternItem) patternAdapter.getSelectedItem();
            applyPatternItem(item).subscribe(RxObservers.empty());

            return true;
        };

        patternAdapter.setOnTriggerListener(onPatternClicked);
    }

    private Completable reloadSkuPanel(final boolean applyPattern) {
        // The pattern list is read and loaded into the adapter on the io scheduler; the result is
        // handled on the main thread because it touches the grids.
        return Single.fromCallable(() -> this.fetchSkuList())
                .flatMap(skuPatterns -> resolveSkuStates(skuPatterns))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMapCompletable(items -> onSkuListReady(applyPattern, items));
    }

    private List fetchSkuList() throws Exception {
        return skuUnit2.getPatterns();
    }

    private SingleSource<List> resolveSkuStates(final List skuPatterns) throws Exception {
        return patternAdapter.loadItems(skuPatterns);
    }

    private Completable onSkuListReady(final boolean applyPattern, final List patternItems) throws Exception {
        // Reselects the row matching skuUnit2's current pattern guid before deciding whether to
        // apply it.
        selectPatternIndex(skuUnit2.getPattern().getData());

        // When applyPattern is true and a row is selected, the full apply path runs and reaches
        // the beautifier; otherwise only the palette grid is refreshed.
        return applyPattern && patternAdapter.hasSelection()
                ? applyPatternItem((PatternItemSource.PatternItem) patternAdapter.getSelectedItem())
                : loadPatternItems();
    }

    /**
     * Refreshes only the palette grid and its selection; nothing is saved and the beautifier is
     * not called. Without a scheduler it runs on the subscribing thread, which is the main thread
     * after reloadSkuPanel's observeOn.
     */
    private Completable loadPatternItems() {
        return Single.fromCallable(() -> this.getPaletteList())
                .flatMapCompletable(this::applyPatternList);
    }

    private Completable applyPatternList(final List<SkuUnit2.Palette> list) throws Exception {
        return Completable.fromRunnable(() -> updatePaletteItems(list));
    }

    private void updatePaletteItems(final List<SkuUnit2.Palette> list) {
        eyePaletteAdapter.setItems(list);
        selectPaletteColor(skuUnit2.getPalette());
    }

    /**
     * An unknown guid falls back to row 0. For example, a guid missing from a 5-row adapter
     * selects position 0, while an empty adapter keeps its current selection.
     */
    private void selectPatternIndex(final YMKPrimitiveData.Pattern patternIndices) {
        int position = patternAdapter.indexOfGuid(patternIndices.getGuid());
        if (position == RecyclerView.NO_POSITION) {
            if (patternAdapter.getItemCount() == 0) {
                return;
            }

            position = 0;
        }

        patternAdapter.setSelectedPosition(position);
        RecyclerViewScrollUtils.scrollToPosition(patternGridView, position);
    }

    private void selectPaletteColor(final SkuUnit2.Palette target) {
        // A selected pattern row with an empty guid means no pattern, so no swatch is shown as
        // selected.
        if (patternAdapter.hasSelection() && isEmptyText(patternAdapter.getSelectedGuid())) {
            eyePaletteAdapter.clearSelection();
            return;
        }

        final int palettePosition = eyePaletteAdapter.indexOfPalette(target);
        if (palettePosition == RecyclerView.NO_POSITION) {
            eyePaletteAdapter.clearSelection();
            return;
        }

        eyePaletteAdapter.setSelectedPosition(palettePosition);
        RecyclerViewScrollUtils.scrollToPosition(colorGridView, palettePosition);
    }

    private List<SkuUnit2.Palette> getPaletteList() {
        // A non-default pattern takes its palettes from the pattern adapter for this sku;
        // otherwise the sku's own palette list is used.
        return hasSelectedPattern() ? patternAdapter.getSkuList(skuUnit2) : skuUnit2.getPalettes();
    }

    private boolean hasSelectedPattern() {
        return patternAdapter.isSelectedNonDefault();
    }

    private Completable applyPatternItem(final PatternItemSource.PatternItem item) {
        // These setters run when applyPatternItem is called, not when the returned Completable is
        // subscribed.
        skuUnit2.setPattern(item.getPattern());
        skuUnit2.setChanged(true);
        final SkuUnit2.Pattern2 skuPattern = item.getPattern();

        return Single.fromCallable(() -> this.getPaletteList())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMapCompletable(targets -> applyPatternColors(skuPattern, targets));
    }

    /**
     * Fills the palette grid with targets and chooses one palette. An empty pattern guid selects
     * Palette.NONE; otherwise palettes are tried in order, and the first one found is selected,
     * stored in skuUnit2 and scrolled into view.
     */
    private Completable applyPatternColors(final SkuUnit2.Pattern2 skuPattern, final List<SkuUnit2.Palette> targets) throws Exception {
        eyePaletteAdapter.setItems(targets);
        if (isEmptyText(skuPattern.getGuid())) {
            eyePaletteAdapter.clearSelection();
            skuUnit2.setPalette(SkuUnit2.Palette.NONE);
            eyePaletteAdapter.clearSelection();
        } else {
            int selectedPalettePosition;

            if (skuPattern.hasDefaultPalette()) {
                // The template's palette is kept only once, and only if it belongs to the sku;
                // after that the pattern's default palette wins.
                if (usingTemplate && containsPalette(skuUnit2.getPalette().getGuid())) {
                    usingTemplate = false;
                    selectedPalettePosition = eyePaletteAdapter.indexOfGuid(skuUnit2.getPalette().getGuid());
                } else {
                    selectedPalettePosition = eyePaletteAdapter.indexOfGuid(PanelDataCenter.getDefaultPaletteGuid(skuPattern.getGuid()));
                }
            } else {
                selectedPalettePosition = -1;
            }

            // Reached when the pattern has no default palette or its default guid is not in the
            // grid; the palette already held by skuUnit2 is tried next.
            if (selectedPalettePosition == -1) {
                SkuUnit2.Palette selectedPaletteColor = skuUnit2.getPalette();
                selectedPalettePosition = eyePaletteAdapter.indexOfGuid(selectedPaletteColor.getGuid());
            }

            if (selectedPalettePosition < 0) {
                eyePaletteAdapter.clearSelection();
                Log.error(TAG, "updatePreviewForPalettesAndPattern::index couldn't be invalid");
                // Last resort: the first COLOR-type row. If no such row exists, the method
                // completes without applying anything.
                selectedPalettePosition = findColorPosition();
                if (selectedPalettePosition == -1) {
                    Log.warn(TAG, "is there no palette in adapter?", new NotAnError());
                    return Completable.complete();
                }
            }
            eyePaletteAdapter.setSelectedPosition(selectedPalettePosition);
            final SkuUnit2.Palette target = eyePaletteAdapter.getSelectedItem().getPalette();
            skuUnit2.setPalette(target);
            selectPaletteColor(target);
        }

        applyPatternOrPalette();
        return Completable.complete();
    }

    private int findColorPosition() {
        for (int i = 0; i < eyePaletteAdapter.getItemCount(); ++i) {
            // Rows whose view type is not COLOR are skipped, so the result is the first selectable
            // swatch or -1.
            if (eyePaletteAdapter.getItemViewType(i) == EyeColorPaletteAdapter.ViewType.COLOR.ordinal()) {
                return i;
            }
        }

        return -1;
    }

    private boolean containsPalette(final String guid) {
        for (final SkuUnit2.Palette candidate : skuUnit2.getPalettes()) {
            // guid must be non-null, since equals is called on it.
            if (guid.equals(candidate.getGuid())) {
                return true;
            }
        }
        return false;
    }

    private void syncPaletteValue() {
        // For a builtin sku the session's intensity is used; otherwise 40. skuUnit2.adjustIndices
        // decides the final value shown on the seek bar.
        final int step = skuUnit2.isBuiltin() ? (int) getEditSession().getColorIntensity() : DEFAULT_PALETTE_LEVEL;
        final SkuUnit2.PatternIndices skip = new SkuUnit2.PatternIndices.Builder().setColorIntensity(step).build();
        final int value = skuUnit2.adjustIndices(skip).getColorIntensity();
        colorSeekBar.setProgressValue(value);
    }

    private void syncPatternValue() {
        // The same as syncPaletteValue for pattern size, with 0 as the non-builtin value.
        final int step = skuUnit2.isBuiltin() ? (int) getEditSession().getPatternSize() : 0;
        final SkuUnit2.PatternIndices skip = new SkuUnit2.PatternIndices.Builder().setShapeIntensity(step).build();
        final int value = skuUnit2.adjustIndices(skip).getShapeIntensity();
        patternSeekBar.setProgressValue(value);
    }

    private DataEditCenter.EditSession getEditSession() {
        final DataEditCenter dataEditCenter = getEditCenter();
        DataEditCenter.EditSession session = dataEditCenter.getSession();

        // Lazily creates a session for skuUnit2's sku with empty pattern and palette guids, no
        // colors, intensity 40 and size 0, then returns what the center holds.
        if (session == null) {
            dataEditCenter.setSession(new DataEditCenter.EditSession(skuUnit2.getSku(), "", "", Collections.emptyList(), DEFAULT_PALETTE_LEVEL, 0));
            session = dataEditCenter.getSession();
        }

        return session;
    }

    private SavingResult savePatternSelection(final SkuUnit2.Pattern2 skuPattern) {
        final DataEditCenter.EditSession session = getEditSession();
        final String oldPattern = session.getPatternGuid();

        // skuPattern's guid must be non-null. Unlike the other save methods, a change builds a new
        // EditSession that carries over the palette guid, colors, intensity and size.
        if (skuPattern.getGuid().equals(oldPattern)) {
            return SavingResult.UNCHANGED;
        }

        // Sku metadata is kept only for a non-default pattern; the default pattern is stored with
        // SkuManager2.NO_SKU_METADATA.
        final DataEditCenter.EditSession newSession = new DataEditCenter.EditSession(hasSelectedPattern() ? skuPattern.getSkuInfo() : SkuManager2.NO_SKU_METADATA, skuPattern.getGuid(), session.getPaletteGuid(), session.getColors(), session.getColorIntensity(), session.getPatternSize());
        getEditCenter().setSession(newSession);
        return SavingResult.MODIFIED;
    }

    private SavingResult savePaletteSelection(final SkuUnit2.Palette palette) {
        final DataEditCenter.EditSession session = getEditSession();
        final String oldColor = session.getPaletteGuid();

        if (palette.getGuid().equals(oldColor)) {
            return SavingResult.UNCHANGED;
        }

        // Changes the session in place; the colors are derived from the palette's data by
        // PanelDataCenter.getColors.
        session.setPaletteGuid(palette.getGuid());
        session.setColors(PanelDataCenter.getColors(palette.getData()));
        return SavingResult.MODIFIED;
    }

    private SavingResult savePaletteValue(final int newValue) {
        final DataEditCenter.EditSession session = getEditSession();

        // The int is widened to the getter's type for the comparison, so, for example, 40 against
        // a stored 40.0 counts as unchanged.
        if (newValue == session.getColorIntensity()) {
            return SavingResult.UNCHANGED;
        }

        session.setColorIntensity(newValue);
        return SavingResult.MODIFIED;
    }

    private SavingResult savePatternValue(final int newValue) {
        final DataEditCenter.EditSession session = getEditSession();

        if (newValue == session.getPatternSize()) {
            return SavingResult.UNCHANGED;
        }

        session.setPatternSize(newValue);
        return SavingResult.MODIFIED;
    }

    private void applyPatternOrPalette() {
        // Drops queued Stylist tasks, then resyncs the seek bars, so the values saved below come
        // from the session and sku rather than from stale positions.
        Stylist.getInstance().clearTasks();
        syncPatternValue();
        syncPaletteValue();

        boolean needUpdate = false;
        boolean shouldRefreshStylist = false;
        SkuUnit2.Pattern2 skuPattern = null;
        if (patternAdapter.hasSelection()) {
            skuPattern = patternAdapter.getSelectedItem().getPattern();
            final SavingResult result = savePatternSelection(skuPattern);
            // isSuccess is true for UNCHANGED as well, so any selected pattern sets needUpdate.
            needUpdate = result.isSuccess;
            shouldRefreshStylist= true;

            Log.debug(TAG, "applyWhenPatternOrPaletteChanged::ConfigErrorCode=" + result.name());
        }

        boolean needPainting = false;
        final SkuUnit2.Palette selectColor;
        if (eyePaletteAdapter.hasSelection()) {
            selectColor = eyePaletteAdapter.getSelectedItem().getPalette();
        } else {
            // With no swatch selected but a non-empty grid, skuUnit2's palette is saved; an empty
            // grid returns before anything is saved and before the beautifier runs.
            if (eyePaletteAdapter.getItemCount() > 0) {
                Log.debug(TAG, "applyWhenPatternOrPaletteChanged::None pattern with fake palette");
                selectColor = skuUnit2.getPalette();
            } else {
                Log.error(TAG, "applyWhenPatternOrPaletteChanged::palette list couldn't be empty");
                return;
            }
        }

        {
            {
                final SavingResult result = savePaletteSelection(selectColor);
                needUpdate |= result.isSuccess;
                needPainting= true;
                Log.debug(TAG, "applyWhenPatternOrPaletteChanged::ConfigErrorCode=" + result.name());
            }

            {
                // This saves the value that syncPaletteValue just put on the seek bar.
                final SavingResult result = savePaletteValue(colorSeekBar.getProgress());
                needUpdate |= result.isSuccess;
            }

            {
                final SavingResult result = savePatternValue(patternSeekBar.getProgress());
                needUpdate |= result.isSuccess;
            }
        }

        // Reaching here with a selected pattern always means shouldRefreshStylist and needPainting
        // are true, so the call is applyBeautifier(true, true).
        if (needUpdate && skuPattern != null) {
            applyBeautifier(shouldRefreshStylist, needPainting);
        }
    }

    private enum SavingResult {
        /**
         * Only UNCHANGED and MODIFIED are returned by the save methods above, and both count as
         * success.
         */
        UNCHANGED(true),
        MODIFIED(true),
        ERROR_OCCURRED(false);

        public final boolean isSuccess;

        SavingResult(final boolean isSuccess) {
            this.isSuccess = isSuccess;
        }
    }

    /**
     * needUpdateOriginImage is passed to the style request; fresh selects a full update with
     * preview and history, while false gives a preview-only pass, as used while dragging a seek
     * bar.
     */
    private void applyBeautifier(final boolean needUpdateOriginImage, final boolean fresh) {
        showFromTask(skuUnit2);

        // With the picker enabled, its colors and its first color's intensity replace the
        // session's values, so the list must be non-empty. Otherwise applyEdit turns the picker on
        // or off from the session.
        if (colorPickerHandler.isEnabled()) {
            final DataEditCenter.EditSession session = getEditSession();
            session.setColors(colorPickerHandler.getColors());
            session.setColorIntensity(colorPickerHandler.getColors().get(0).getIntensity());
        } else {
            applyEdit(getEditSession());
        }
        BeautifierTaskInfo info = fresh
                ? BeautifierTaskInfo.builder().withFullUpdate().withPreview().withHistory().build()
                : BeautifierTaskInfo.builder().withPreview().build();

        // The request is built from a new DataEditCenter constructed from the current one, and
        // uses the Stylist's default callback.
        applyStyle(new Stylist.StyleRequest.Builder(new DataEditCenter(getEditCenter()), info)
                .setCallback(Stylist.getInstance().defaultCallback)
                .setUpdateOriginImage(needUpdateOriginImage)
                .build());
    }

    @Override public void updateStylist(final ImageStateChangedEvent event) {
        super.updateStylist(event);

        final SessionState sessionState = event.getSessionState();

        // Only undo and redo are replayed here; other state changes stop after the base handling.
        if (!event.isUndoRedo()) {
            return;
        }

        // The sku guid is read before restoreState so loadSessionState can tell whether the
        // restore switched skus.
        final String origSku = skuUnit2.getSku().getGuid();

        addDisposable(skuUnit2.restoreState(sessionState)
                .toSingleDefault(true)
                .flatMapCompletable(isSkuChanged -> loadSessionState(origSku, isSkuChanged))
                .subscribe(() -> refreshTabsAfterState(), MainScheduler.ERROR_CONSUMER));
    }

    private Completable loadSessionState(final String origSku, final Boolean isSkuChanged) throws Exception {
        final String nowSku = skuUnit2.getSku().getGuid();
        syncSeekBars();

        final YMKPrimitiveData.Pattern patternIndices = skuUnit2.getPattern().getData();
        Completable load = Completable.complete();

        // Same sku: the restored pattern is reselected and the palettes refreshed, or the palette
        // selection is cleared for an empty guid. Different sku: the pattern list is reloaded
        // without applying, then the palettes are refreshed.
        if (nowSku.equals(origSku)) {
            selectPatternIndex(patternIndices);
            if (isEmptyText(patternIndices.getGuid())) {
                eyePaletteAdapter.clearSelection();
            } else {
                load = loadPatternItems();
            }
        } else {
            load = reloadSkuPanel(false).andThen(loadPatternItems());
        }
        return load;
    }

    private void refreshTabsAfterState() throws Exception {
        showFromTask(skuUnit2);
        updateTabs();
    }

    @Override public SkuPanel.SkuPanelListener getSkuPanelMode() {
        return skuPanelListener;
    }

    private void initColorPicker() {
        final ColorPickerUnit.EditCompareHandler compareUnit = new ColorPickerUnit.EditCompareHandler(this);

        colorPickerHandler = ColorPickerUnit.create(this, new ColorPickerHost.Callback() {
            @Override public void onColorsChanged(final List<YMKPrimitiveData.Color> colors) {
                // Any color change from the picker is applied in full, with origin image update
                // and history.
                applyBeautifier(true, true);
            }

            @Override public Completable onApply() {
                ColorEventTracker.getInstance().trackApply(getEditSession().getSkuMetadata().getGuid(), getEditSession().getPatternGuid());
                return buildPaletteUpdate();
            }

            @Override public void onOpen() {
                // Opening the picker stores the session's current colors as the entry that onReset
                // reads back.
                applyPickedColor();
            }

            @Override public void onRefresh() {
                patternAdapter.notifyItemsChanged();
            }

            @Override public void onReset() {
                // buildEditCenter overlays the colors stored in CustomColorStore; when none are
                // stored for this palette and pattern, reset does nothing.
                final DataEditCenter.EditSession session = buildEditCenter().getSession();
                final List<YMKPrimitiveData.Color> colors = session.getColors();

                if (CollectionUtils.isEmpty(colors)) {
                    return;
                }

                // The stored colors are written into the selected palette data, the current
                // session and the replacement session before applyEdit, so the grid, picker and
                // session agree.
                eyePaletteAdapter.getSelectedItem()
                        .getPalette().getData().setColors(colors);
                getEditSession().setColors(colors);
                getEditCenter().setSession(session);
                applyEdit(session);
                final BusySession busySession = getBusySession();
                ColorEventTracker.getInstance().trackReset(session.getSkuMetadata().getGuid(), session.getPatternGuid());
                // The busy session is closed in doFinally, so it ends whether the palette update
                // succeeds or fails.
                addDisposable(buildPaletteUpdate().observeOn(AndroidSchedulers.mainThread()).doFinally(busySession::close)
                        .subscribe(() -> applyColors(colors), throwable -> Log.error(TAG, "[onReset] failed.", throwable)));
            }

            private void applyColors(List<YMKPrimitiveData.Color> colors) throws Exception {
                onColorsChanged(colors);
            }

            @Override public void onOpenCamera() {
                final YMKPrimitiveData.ColorSample color = eyePaletteAdapter
                        .getSelectedItem().getPalette().getData();
                final YMKPrimitiveData.Pattern pattern = patternAdapter
                        .getSelectedItem().getPattern().getData();

                // SkuItemGuid and PatternGuid both carry the selected pattern's guid.
                startActivity(new Intent(getContext(), CameraActivity.class)
                        .putExtra(getResources().getString(R.string.BACK_TARGET_FINISH), true)
                        .putExtra("SkuType", getBeautyMode().getFeatureType().toString())
                        .putExtra("SkuGuid", skuUnit2.getSku().getGuid())
                        .putExtra("SkuItemGuid", pattern.getGuid())
                        .putExtra("PatternGuid", pattern.getGuid())
                        .putExtra("PaletteGuid", color.getGuid()));
            }

            @Override public void onCompareStart() {
                compareUnit.show(colorPickerHandler, buildEditCenter());
            }

            @Override public void onCompareEnd() {
                compareUnit.hide(colorPickerHandler);
            }

            Completable buildPaletteUpdate() {
                // Takes the picker's first color intensity, so the picker must hold at least one
                // color.
                colorSeekBar.setProgressValue(colorPickerHandler.getColors().get(0).getIntensity());

                // The palette and pattern rows are redrawn only when their selected positions are
                // valid.
                if (eyePaletteAdapter.isValidPosition(eyePaletteAdapter.getSelectedPosition())) {
                    eyePaletteAdapter.getSelectedItem().setColors(colorPickerHandler.getColors());
                    eyePaletteAdapter.notifyItemChanged(eyePaletteAdapter.getSelectedPosition());
                }

                if (patternAdapter.isValidPosition(patternAdapter.getSelectedPosition())) {
                    patternAdapter.notifyItemChanged(patternAdapter.getSelectedPosition());
                }

                // getSelectedItem is called here without a position check, so a palette must be
                // selected.
                return PanelDataCenter.applyCustomPalette(
                        eyePaletteAdapter.getSelectedItem().getPalette().getData(),
                        PanelDataCenter.getPattern(getEditSession().getPatternGuid()),
                        getEditCenter().getLook(),
                        getBeautyMode());
            }

            DataEditCenter buildEditCenter() {
                final YMKPrimitiveData.ColorSample paletteItem = eyePaletteAdapter
                        .getSelectedItem().getPalette().getData();
                final YMKPrimitiveData.Pattern patternItem = patternAdapter
                        .getSelectedItem().getPattern().getData();
                // Built from the current center; the stored custom colors, and their first
                // intensity, are placed on its session only when the store has an entry.
                final DataEditCenter editCenter = new DataEditCenter(getEditCenter());
                final List<YMKPrimitiveData.Color> colors = CustomColorStore.getInstance().getColors(paletteItem.getGuid(), patternItem.getGuid());

                if (!CollectionUtils.isEmpty(colors)) {
                    final DataEditCenter.EditSession session = editCenter.getSession();
                    session.setColors(colors);
                    session.setColorIntensity(colors.get(0).getIntensity());
                    editCenter.setSession(session);
                }

                return editCenter;
            }

            void applyPickedColor() {
                final DataEditCenter.EditSession session = getEditCenter().getSession();

                if (session == null) {
                    return;
                }

                // The entry is saved only once per palette and pattern pair, so later picker edits
                // do not overwrite the saved colors.
                final boolean reset = CustomColorStore.getInstance().contains(session.getPaletteGuid(), session.getPatternGuid());

                if (!reset) {
                    final List<YMKPrimitiveData.Color> colors = session.getColors();

                    for (final YMKPrimitiveData.Color color : colors) {
                        // Each color gets the session's truncated intensity before the entry is
                        // saved.
                        color.setIntensity((int) session.getColorIntensity());
                    }

                    final CustomColorStore.Entry packet = new CustomColorStore.Entry.Builder()
                            .setBeautyMode(getBeautyMode())
                            .setPaletteGuid(session.getPaletteGuid())
                            .setPatternGuid(session.getPatternGuid())
                            .setColors(colors)
                            .build();

                    CustomColorStore.getInstance().save(packet);
                }
            }
        });

        // The picker receives the seek bars created by initSkuUnit.
        colorPickerHandler.setSeekBars(colorSeekBar, patternSeekBar);

        // An existing session is applied at once, so the picker starts enabled when that session
        // already has colors.
        if (getEditCenter().getSession() != null) {
            applyEdit(getEditCenter().getSession());
        }
    }

    private void applyEdit(final DataEditCenter.EditSession session) {
        if (!CollectionUtils.isEmpty(session.getColors())) {
            // The intensity is stamped on getEditSession()'s colors, skipping null entries, while
            // the picker receives the colors of the session passed in.
            for (final YMKPrimitiveData.Color color : getEditSession().getColors()) {
                if (color == null) {
                    continue;
                }
                color.setIntensity((int) getEditSession().getColorIntensity());
            }
            colorPickerHandler.setColors(session.getColors());
            colorPickerHandler.setEnabled(true);
        } else {
            // A session without colors turns the picker off, which sends applyBeautifier down its
            // applyEdit branch.
            colorPickerHandler.setEnabled(false);
        }
    }
}
