/*
 * Drives the eyeliner editing panel: it shows a palette grid and a pattern grid filled from a SKU
 * controller, lets the user pick a palette, a pattern, an intensity and custom colors, and turns
 * each choice into a preview render. Loading runs in a chain: prepareTemplate runs the controller,
 * reloadPaletteAndPatterns fetches palettes off the main thread and rebuilds the palette adapter,
 * then loadPatterns fetches patterns, rebuilds the pattern adapter, picks a pattern through a
 * getter task and runs a post-load task for intensity. Selections go through updatePreview,
 * applyCurrentSelection and saveBeautyState, which write to the shared Stylist and to the edit
 * center before applyStyle asks for a render. Custom colors from the color picker are kept in
 * CustomColorStore, keyed by palette and pattern guid, and persisted to PanelDataCenter on reset.
 * Both adapters are replaced on every load, so code that uses them must run after the matching
 * future completes.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyeliner;

import com.pf.common.rx.MainScheduler;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.concurrent.AbstractFutureCallback;
import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.utility.AsyncTaskBase;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ViewGroupUtils;
import com.google.common.base.Preconditions;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.FeatureRoomPageView;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKApplyBaseEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.types.CategoryType;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.BeautifierTaskInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.Stylist;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.ImageStateChangedEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.SessionState;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.TemplateItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.BusySession;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.FeatureTabUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.ModeToolbar;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.RecyclerViewScrollUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.SeekBarUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.UnitFactory;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ViewAnimationUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.CameraActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.PatternItemSource;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.EditingSessionPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorEventTracker;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorPickerHost;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.CustomColorStore;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorPickerUnit;

import widget.BarrierView;
import widget.dialogs.BusyIndicatorDialog;

/**
 * The panel reports its mode as EYE_LINES. The first palette position, index 0, is a special case
 * in most paths: it loads the default pattern list, skips previews and hides the intensity bar.
 */
public class EyelinerPanel extends EditingSessionPanel {
    private RecyclerView colorGrid;
    private EyelinerPaletteAdapter paletteAdapter;
    private RecyclerView patternGrid;
    private EyelinerPatternAdapter patternAdapter;
    private ModeToolbar beautyModeUnit;
    private SeekBarUnit seekBarUnit;
    /**
     * Built in onActivityCreated and used by almost every method. It must exist before
     * prepareTemplate calls runTask on it.
     */
    SkuUnit2 skuController;
    /**
     * Wraps the controller's panel. It decorates both adapters with item actions and touch
     * handling, and it opens the extra download screen.
     */
    private SkuUnit skuAdapterHelper;
    private ViewFlipper categoryFlipper;
    private ColorPickerUnit colorPickerUnit;

    /**
     * Set when the mode toolbar opens the download screen, so that onResume reloads the pattern
     * list once on return. prepareTemplate clears it, so a new template does not trigger that
     * reload.
     */
    private boolean pendingPatternMenu;
    /**
     * The strategy objects below are passed to loadPatterns and reloadPaletteAndPatterns. The
     * first chooses which pattern to select after a load; the second decides what happens to
     * intensity afterwards.
     */
    private final CurrentPatternTask currentPatternGetter = new CurrentPatternTask();
    /**
     * Declared as CurrentPatternTask but holds a PatternOrDefaultTask. It keeps the adapter's
     * selected pattern while that pattern is still listed and otherwise falls back to the base
     * pattern.
     */
    private final CurrentPatternTask patternOrDefaultGetter = new PatternOrDefaultTask();
    private final BaseTask emptyTask = new BaseTask();
    private final BaseTask currentIntensityTask = new CurrentIntensityTask();
    private final BaseTask defaultIntensityTask = new DefaultIntensityTask();
    private final BaseTask colorStateTask = new ColorStateTask();

    /**
     * Builds the color picker and its callbacks, attaches the picker to the shared seek bar and
     * loads it from the current edit item. It reads seekBarUnit, so setupNewColorPicker must run
     * first.
     */
    private void resetViewer() {
        final ColorPickerUnit.EditCompareHandler editCompareHandler = new ColorPickerUnit.EditCompareHandler(this);
        colorPickerUnit = ColorPickerUnit.create(this, new ColorPickerHost.Callback() {
            @Override
            public void onColorsChanged(List<YMKPrimitiveData.Color> selectedColorEntries) {
                // Any color change redraws the preview with flash and with the callback that
                // applies intensity.
                updatePreview(true, true);
            }

            @Override
            public Completable onApply() {
                SkuUnit2.Palette srcCategory = paletteAdapter.getSelectedItem().getPalette();
                ColorEventTracker.getInstance().trackApply(srcCategory.getSkuGuid(), srcCategory.getGuid());
                return buildApplyCompletable();
            }

            @Override
            public void onOpen() {
                // Saves the colors before editing starts, so that onReset has an entry in
                // CustomColorStore to restore.
                saveColorState();
            }

            @Override
            public void onRefresh() {
                paletteAdapter.notifyItemsChanged();
            }

            @Override
            public void onReset() {
                // Captures palette, pattern and edit item first, so the chain below works on the
                // state as it was when reset was pressed. The edit item comes from
                // buildDataEditCenter, so any stored custom colors are already on it.
                final SkuUnit2.Palette srcCategory = paletteAdapter.getSelectedItem().getPalette();

                final SkuUnit2.Pattern2 item = patternAdapter.getSelectedItem().getPattern();

                final DataEditCenter.DataEditItem dataEditItem = buildDataEditCenter().getCurrentItem();

                final List<YMKPrimitiveData.Color> selectedColorEntries = dataEditItem.getColors();

                final BusySession busySession = getBusySession();

                ColorEventTracker.getInstance().trackReset(srcCategory.getSkuGuid(), srcCategory.getGuid());

                // Completable.defer postpones each step until the chain reaches it, so the saved
                // colors are applied before the store entry is persisted. The busy session closes
                // whether the chain succeeds or fails, and the store entries for the palette are
                // removed only on success.
                addDisposable(Completable.defer((Callable<CompletableSource>) () -> applySavedColors(selectedColorEntries, dataEditItem, srcCategory, item))
                        .andThen(Completable.defer((Callable<CompletableSource>) () -> persistEditedState(srcCategory)))
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .doFinally(busySession::close)
                        .subscribe(() -> removeEditedState(srcCategory), MainScheduler.ERROR_CONSUMER));
            }

            // When there are no saved colors it completes at once and the chain goes straight on
            // to persist. Otherwise it loads the colors into the picker, applies them and then
            // marks the pair as applied on the main thread.
            private CompletableSource applySavedColors(List<YMKPrimitiveData.Color> appliedEntries,
                                                       DataEditCenter.DataEditItem app,
                                                       SkuUnit2.Palette categoryItem,
                                                       SkuUnit2.Pattern2 patternItem2) throws Exception {

                if (CollectionUtils.isEmpty(appliedEntries)) {
                    return Completable.complete();
                }

                // Must come before buildApplyCompletable, because that method reads its colors and
                // intensity from the picker.
                applyColorPickerState(app);

                return buildApplyCompletable()
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .andThen(Completable.fromRunnable((Runnable) () -> onSavedColorsApplied(appliedEntries, categoryItem, patternItem2)));
            }

            private void onSavedColorsApplied(List<YMKPrimitiveData.Color> appliedColorEntries, SkuUnit2.Palette category, SkuUnit2.Pattern2 patternItem) {
                // Reuses the picker callback so the applied colors are also rendered in the
                // preview.
                onColorsChanged(appliedColorEntries);

                CustomColorStore.getInstance().markApplied(category.getGuid(), patternItem.getGuid());
            }

            private CompletableSource persistEditedState(SkuUnit2.Palette category) throws Exception {
                // When getEntry returns null, RxJava's Maybe.fromCallable completes empty and
                // flatMapCompletable completes without persisting anything.
                return io.reactivex.Maybe.fromCallable(() -> CustomColorStore.getInstance().getEntry(category.getGuid()))
                        .flatMapCompletable(state -> persistState(state));
            }

            private CompletableSource persistState(CustomColorStore.Entry state) throws Exception {
                // Writes the entry's colors back as palette info for its pattern and palette guid
                // pair.
                return PanelDataCenter.updatePaletteInfo(state.getPatternGuid(), state.getPaletteGuid(),
                        PanelDataCenter.createPaletteInfo((Iterable) state.getColors()));
            }

            private void removeEditedState(SkuUnit2.Palette category) throws Exception {
                CustomColorStore.getInstance().removeEntries(category.getGuid());
            }

            @Override
            public void onOpenCamera() {
                // Both SkuItemGuid and PaletteGuid carry the selected color sample's guid. The
                // camera screen is told to keep the current session and buffer.
                final YMKPrimitiveData.ColorSample colorSample = paletteAdapter.getSelectedItem().getPalette().getData();
                final YMKPrimitiveData.Pattern patternSample = patternAdapter.getSelectedItem().getPattern().getData();

                startActivity(new Intent(EyelinerPanel.this.getContext(), CameraActivity.class)
                        .putExtra(EyelinerPanel.this.getResources().getString(R.string.BACK_TARGET_FINISH), true)
                        .putExtra("SkuType", EyelinerPanel.this.getBeautyMode().getFeatureType().toString())
                        .putExtra("SkuGuid", EyelinerPanel.this.skuController.getSku().getGuid())
                        .putExtra("SkuItemGuid", colorSample.getGuid())
                        .putExtra("PatternGuid", patternSample.getGuid())
                        .putExtra("PaletteGuid", colorSample.getGuid())
                        .putExtra("SKIP_CLEAR_SESSION_AND_BUFFER", true));
            }

            @Override
            public void onCompareStart() {
                // The comparison shows the edit center with any stored custom colors laid over it,
                // which is the same view onReset restores from.
                editCompareHandler.show(colorPickerUnit, buildDataEditCenter());
            }

            @Override
            public void onCompareEnd() {
                editCompareHandler.hide(colorPickerUnit);
            }

            // Moves the seek bar to the intensity of the picker's selected color and copies the
            // picker colors into the selected palette row, then redraws only that row. It returns
            // the PanelDataCenter apply for that palette, the pattern of the current edit item,
            // the look and this mode.
            Completable buildApplyCompletable() {
                seekBarUnit.setProgressValue(colorPickerUnit.getColors().get(colorPickerUnit.getSelectedIndex()).getIntensity());

                if (paletteAdapter.hasSelection()) {
                    paletteAdapter.getSelectedItem().setColors(colorPickerUnit.getColors());
                    paletteAdapter.notifyItemChanged(paletteAdapter.getSelectedPosition());
                }

                return PanelDataCenter.applyCustomPalette(
                        paletteAdapter.getSelectedItem().getPalette().getData(),
                        PanelDataCenter.getPattern(getOriginalPatternGuid()),
                        getEditCenter().getLook(),
                        getBeautyMode());
            }

            // Works on a copy of the panel's edit center. When the store holds colors for the
            // selected palette and pattern pair, they replace the item's colors, and the first
            // color's intensity becomes the item intensity. For example, stored colors with
            // intensities 70 and 40 give an item intensity of 70.
            DataEditCenter buildDataEditCenter() {
                final YMKPrimitiveData.ColorSample colorSample = paletteAdapter.getSelectedItem().getPalette().getData();
                final YMKPrimitiveData.Pattern patternSample = patternAdapter.getSelectedItem().getPattern().getData();

                final DataEditCenter dataEditCenter = new DataEditCenter(getEditCenter());

                List<YMKPrimitiveData.Color> savedState = CustomColorStore.getInstance().getColors(colorSample.getGuid(), patternSample.getGuid());
                if (!CollectionUtils.isEmpty(savedState)) {
                    DataEditCenter.DataEditItem dataEditItem = dataEditCenter.getCurrentItem();
                    dataEditItem.setColors(savedState);
                    dataEditItem.setIntensity(savedState.get(0).getIntensity());
                    dataEditCenter.setCurrentItem(dataEditItem);
                }

                return dataEditCenter;
            }

            void saveColorState() {
                DataEditCenter editCenter = getEditCenter();
                DataEditCenter.DataEditItem dataEditItem = editCenter.getCurrentItem();
                // Without a current edit item there is nothing to snapshot.
                if (dataEditItem == null) {
                    return;
                }

                // An entry that already exists for this palette and pattern pair is kept, so
                // reopening the picker does not overwrite earlier custom colors.
                if (CustomColorStore.getInstance().contains(dataEditItem.getPaletteGuid(), dataEditItem.getPatternGuid())) {
                    return;
                }

                CustomColorStore.Entry savedState = CustomColorStore.getInstance().getEntry(dataEditItem.getPaletteGuid());

                ImmutableList.Builder<YMKPrimitiveData.Color> builder = ImmutableList.builder();
                // Starts from the palette-level entry only when it has as many colors as the edit
                // item. For example, an item with 2 colors cannot reuse a saved 3-color list and
                // copies its own colors instead.
                final List<YMKPrimitiveData.Color> savedColorList =
                        (null != savedState && savedState.getColors().size() == dataEditItem.getColors().size()) ?
                                savedState.getColors() :
                                dataEditItem.getColors();
                for (int i = 0; i < savedColorList.size(); i++) {
                    final YMKPrimitiveData.Color colorEntry = new YMKPrimitiveData.Color(savedColorList.get(i));
                    // Each copied color takes the item's intensity. With an item at 60, every
                    // saved color is stored at 60.
                    colorEntry.setIntensity(dataEditItem.getIntensity());
                    builder.add(colorEntry);
                }

                CustomColorStore.Entry.Builder colorPickerStateBuilder = new CustomColorStore.Entry.Builder()
                        .setBeautyMode(getBeautyMode())
                        .setPaletteGuid(dataEditItem.getPaletteGuid())
                        .setPatternGuid(dataEditItem.getPatternGuid())
                        .setColors(builder.build());

                CustomColorStore.getInstance().save(colorPickerStateBuilder.build());
            }
        });
        // The picker drives the panel's single intensity seek bar.
        colorPickerUnit.setSeekBars(new SeekBarUnit[]{seekBarUnit});

        // Without a current edit item the picker keeps its state from creation.
        if (null != getEditCenter().getCurrentItem()) {
            applyColorPickerState(getEditCenter().getCurrentItem());
        }
    }

    /**
     * An item with colors loads them into the picker and enables it. An item with no colors only
     * disables the picker and leaves its previous colors in place.
     */
    private void applyColorPickerState(DataEditCenter.DataEditItem app) {
        if (!CollectionUtils.isEmpty(app.getColors())) {
            colorPickerUnit.setColors(app.getColors());
            colorPickerUnit.setEnabled(true);
        } else {
            colorPickerUnit.setEnabled(false);
        }
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LINES;
    }

    @Override
    protected Completable prepareTemplate(TemplateItem template) {
        pendingPatternMenu = false;
        // The Boolean from running the controller is handed to onPickItemApply as isNeedApply.
        return runTask(skuController).flatMapCompletable(this::onPickItemApply);
    }

    /**
     * Completes at once. The palette and pattern reload it starts goes on asynchronously through
     * futures, so the template step does not wait for the grids.
     */
    private CompletableSource onPickItemApply(Boolean isNeedApply) throws Exception {
        Log.d("EyelinerPanel", "onPickItem isNeedApply: " + isNeedApply);
        colorPickerUnit.setSkuGuid(skuController.getSku().getGuid());

        // Toolbar and grid views are looked up here rather than in onActivityCreated. colorGrid
        // and patternGrid stay null until the first template is prepared.
        setupBeautyModeUnit();
        setupColorGrid();
        setupPatternGrid();

        // With isNeedApply true the reload previews and reapplies the seek-bar intensity through
        // the controller. With false it restores intensity from the edit center and renders no
        // preview.
        reloadPaletteAndPatterns(
                isNeedApply,
                currentPatternGetter,
                isNeedApply ? currentIntensityTask : colorStateTask,
                new OnPaletteMenuDone() {
                    @Override
                    public void onDone() {
                        showFromTaskResult(skuController);
                        // When the special first palette ends up selected, the intensity bar stays
                        // hidden.
                        if (isFirstPaletteSelected()) {
                            hideIntensityBar();
                        }
                    }
                });
        return Completable.complete();
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d("EyelinerPanel", "onResume: " + pendingPatternMenu);
        // The flag is cleared before loading, so the reload happens only once per trip to the
        // download screen. The current pattern is kept and no preview is made.
        if (pendingPatternMenu) {
            pendingPatternMenu = false;
            Log.d("EyelinerPanel", "setPatternMenu");
            loadPatterns(false, currentPatternGetter, emptyTask, OnPatternMenuDone.NO_OP);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_eyeliner, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The seek bar, SKU controller and tabs must exist before resetViewer wires the picker to
        // the seek bar.
        setupNewColorPicker();

        resetViewer();
    }

    @Override
    public void onImageStateChanged(ImageStateChangedEvent e) {
        super.onImageStateChanged(e);

        final SessionState sessionState = e.getSessionState();
        // Only undo and redo change the panel here. Other image state changes are left to the base
        // class.
        if (!e.isUndoRedo()) {
            return;
        }

        // The guid is read before restoreState, so refreshForState can tell whether undo or redo
        // switched to another SKU.
        final String storedGuid = skuController.getSku().getGuid();

        addDisposable(skuController
                .restoreState(sessionState)
                .subscribe(() -> {
                    refreshForState(storedGuid, sessionState);
                }, MainScheduler.ERROR_CONSUMER));
    }

    /**
     * With no edit item, it only reselects palette 0, and the palette list is refetched only when
     * the SKU changed. With an edit item, intensity comes from the edit center first. The same SKU
     * then just reselects palette and pattern in the existing adapters, while a new SKU triggers a
     * full reload before setupButtons.
     */
    private void refreshForState(String storedGuid, SessionState sessionState) throws Exception {
        final boolean isEqualSku = skuController.getSku().getGuid().equals(storedGuid);
        boolean inEditCenter = initEditCenter(sessionState);

        if (!inEditCenter) {
            reloadPalettes(!isEqualSku);
            return;
        }
        applyEditCenter(sessionState.getDataEditCenter());

        SkuUnit2.Pattern2 pattern = skuController.getPattern();
        SkuUnit2.Palette category = skuController.getPalette();

        if (isEqualSku) {
            selectPaletteState(category);

            selectPatternByGuid(pattern.getData());

            setupButtons();
        } else {
            reloadPaletteAndPatterns(false, currentPatternGetter, colorStateTask, new OnPaletteMenuDone() {
                @Override
                public void onDone() {
                    setupButtons();
                }
            });
        }
    }

    /**
     * Pushes the controller's palette, the controller's pattern and the seek-bar progress into the
     * Stylist, then refreshes the panel from the controller's result.
     */
    private void setupButtons() {
        applyStylistSelection(
                skuController.getPalette(),
                skuController.getPattern(),
                seekBarUnit.getProgress());
        showFromTaskResult(skuController);
    }

    @Override
    public void onItemIndexChanged(SkuUnit2 unit, int index) {
        super.onItemIndexChanged(unit, index);

        // INVISIBLE rather than GONE keeps the manual button's layout space when index 0 hides it.
        int visibility = index == 0 ? View.INVISIBLE : View.VISIBLE;
        ViewGroupUtils.findViews(
                getView(),
                R.id.editingManualButton).setVisibility(visibility);
    }

    /**
     * True only when the session has an edit center and that center has a current item.
     */
    private static boolean initEditCenter(SessionState sessionState) {
        return null != sessionState.getDataEditCenter() && null != sessionState.getDataEditCenter().getCurrentItem();
    }

    private boolean isFirstPaletteSelected() {
        return paletteAdapter.getSelectedPosition() == 0;
    }

    /**
     * needLoad true refetches palettes and rebuilds the adapter before selecting position 0. false
     * selects position 0 on the existing adapter.
     */
    private void reloadPalettes(boolean needLoad) {
        if (needLoad) {
            AsyncHelper.addCallback(fetchPalettesAsync(), new CloseOnFinishTask(getBusySession()) {
                @Override
                public void onSuccess(Object result) {
                    // The raw callback passes an Object. This forwards it to the typed overload
                    // below.
                    onSuccess((List<SkuUnit2.Palette>) result);
                }

                public void onSuccess(List<SkuUnit2.Palette> categories) {
                    updatePaletteAdapter(categories);
                    selectPalette(0, false);
                }
            });
        } else {
            selectPalette(0, false);
        }
    }

    /**
     * Order matters: the seek bar must exist before the controller registers it, and the
     * controller must exist before the helper wraps its panel.
     */
    private void setupNewColorPicker() {
        setupColorPickerButton();

        setupSkuController();

        setupSkuAdapterHelper();

        setupQuickLaunch();
    }

    private void setupColorPickerButton() {
        // Changes reported with the first flag false are ignored. Other changes mark an apply
        // event and redraw without flash, and applyIntensity is passed as the inverse of the third
        // flag.
        seekBarUnit = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressChanged(int newProgress, boolean only, boolean add) {
                if (!only) {
                    return;
                }
                reportEyelinerEvent();
                updatePreview(false, !add);
            }
        };
        // The stop listener is built for this edit view with the processing busy text.
        seekBarUnit.setStopListener(UnitFactory.forEditView(this).setBusyType(BusyIndicatorDialog.Text.PROCESSING.stringResId).build());
        // The bar starts at 50 until an edit item or controller adjustment sets it.
        setSeekProgress(50);
    }

    private void setupQuickLaunch() {
        categoryFlipper = (ViewFlipper) findView(R.id.categoryFlipper);
        categoryFlipper.setInAnimation(ViewAnimationUtils.createInAnimation());
        categoryFlipper.setOutAnimation(ViewAnimationUtils.createOutAnimation());

        // Each tab shows the flipper child at its selected index and then scrolls its grid to the
        // current selection. The color tab is selected first.
        final FeatureTabUnit.Tab color = new FeatureTabUnit.ColorTab() {
            @Override
            public void onTabSelected(View v, int selected, boolean by) {
                categoryFlipper.setDisplayedChild(selected);
                // colorGrid stays null until a template is prepared, and a tab can be selected
                // before that.
                if (colorGrid != null)
                    RecyclerViewScrollUtils.scrollToPosition(colorGrid, paletteAdapter.getSelectedPosition());
            }
        };
        final FeatureTabUnit.Tab pattern = new FeatureTabUnit.PatternTab() {
            @Override
            public void onTabSelected(View v, int selected, boolean by) {
                categoryFlipper.setDisplayedChild(selected);
                if (patternGrid != null && patternAdapter != null) {
                    RecyclerViewScrollUtils.scrollToPosition(patternGrid, patternAdapter.getSelectedPosition());

                    scrollPatternGridTo(patternAdapter.getSelectedPosition());
                }
            }
        };

        findView(R.id.tabContainerView).setVisibility(View.VISIBLE);

        FeatureTabUnit featureTabUnit = new FeatureTabUnit(getView()) {
            @Override
            protected List<FeatureTabUnit.Tab> getTabs() {
                return Arrays.asList(
                        color,
                        pattern
                );
            }
        };

        featureTabUnit.bindTabClicks();
        featureTabUnit.selectTab(color);
    }

    /**
     * Only indices 1 to 3 trigger an extra smooth scroll, and it goes back to position 0. Index 2
     * ends with the grid at its start, while index 0 or 5 adds no scroll. post runs the scroll
     * after the pending layout from the earlier scrollToPosition.
     */
    private void scrollPatternGridTo(int index) {
        if (patternGrid != null && index > 0 && index < 4) {
            patternGrid.post(new Runnable() {
                @Override
                public void run() {
                    patternGrid.smoothScrollToPosition(0);
                }
            });
        }
    }

    private void setupSkuController() {
        // When the series changes, the panel refreshes and does a full reload with the default
        // intensity, and the picker follows the new SKU guid. The seek bar is registered at slot
        // 0, so setupColorPickerButton must have run.
        skuController = new SkuUnit2.SkuUnitBuilder(this)
                .setSeriesChangeListener(new SkuUnit2.SeriesChangeListener() {
                    @Override
                    public void onSeriesChange(SkuUnit2 s, SkuMetadata item, boolean switchMode) {
                        showFromTaskResult(s);
                        applyDefaultIntensity();
                        colorPickerUnit.setSkuGuid(item.getGuid());
                    }
                })
                .setSeekBar(0, seekBarUnit)
                .enableSeriesMenu()
                .build();
    }

    private void setupSkuAdapterHelper() {
        skuAdapterHelper = new SkuUnit(skuController.getPanel()) {
            @Override
            protected void onItemDeleted(boolean fromCache, String skuItemGuid) {
                // When the deletion is reported with fromCache true, the current pattern is
                // selected again so controller, preview and edit state follow the refreshed list.
                if (fromCache) {
                    selectPatternItem((PatternItemSource.PatternItem) patternAdapter.getSelectedItem());
                }
            }
        };
    }

    private void applyDefaultIntensity() {
        // Reloads palettes and patterns with a preview. DefaultIntensityTask resets a built-in SKU
        // to 50 and keeps the current progress for any other SKU.
        reloadPaletteAndPatterns(true, currentPatternGetter, defaultIntensityTask, OnPaletteMenuDone.NO_OP);
    }

    private void setupColorGrid() {
        colorGrid = (RecyclerView) findView(R.id.colorGridView);
        // Item animations are disabled, so notifyItemChanged on a palette row redraws it without
        // the change animation.
        colorGrid.setItemAnimator(null);
    }

    /**
     * A new adapter is made on every palette load. Triggers are registered on it before the helper
     * wraps it and it is attached to the grid.
     */
    private void updatePaletteAdapter(List<SkuUnit2.Palette> paletteItems) {
        paletteAdapter = new EyelinerPaletteAdapter(getActivity(), paletteItems);
        registerPaletteTriggers();
        colorGrid.setAdapter(skuAdapterHelper.attachActions(paletteAdapter));
    }

    private void registerPaletteTriggers() {
        // Taps on rows of type NONE go through selectPalette, which refetches patterns, because
        // the pattern list depends on whether the first palette is selected.
        paletteAdapter.setOnTriggerListener(EyelinerPaletteAdapter.ViewType.NONE.ordinal(), new ItemEventAdapter.OnTriggerListener() {
            @Override
            public boolean onTrigger(ItemEventAdapter.BaseViewHolder vh) {
                if (paletteAdapter.getSelectedPosition() != vh.getItemPosition()) {
                    reportEyelinerEvent();
                    selectPalette(vh.getItemPosition(), true);
                }
                return true;
            }
        });
        // Color rows only switch the palette through selectPaletteItem. Both triggers ignore a tap
        // on the row that is already selected and still consume the event.
        paletteAdapter.setOnTriggerListener(EyelinerPaletteAdapter.ViewType.COLOR.ordinal(), new ItemEventAdapter.OnTriggerListener() {
            @Override
            public boolean onTrigger(ItemEventAdapter.BaseViewHolder vh) {
                if (paletteAdapter.getSelectedPosition() != vh.getItemPosition()) {
                    reportEyelinerEvent();
                    paletteAdapter.setSelectedPosition(vh.getItemPosition());
                    selectPaletteItem(paletteAdapter.getSelectedItem());
                }
                return true;
            }
        });
    }

    private void selectPalette(int position, boolean needPreview) {
        // The position must be set before fetchPatternsAsync, whose background step reads it to
        // choose between the default and the full pattern list.
        paletteAdapter.setSelectedPosition(position);
        RecyclerViewScrollUtils.scrollToPosition(colorGrid, position);
        AsyncHelper.addCallback(fetchPatternsAsync(), new CloseOnFinishTask(getBusySession()) {
            @Override
            public void onSuccess(Object result) {
                onSuccess((List<SkuUnit2.Pattern2>) result);
            }

            public void onSuccess(List<SkuUnit2.Pattern2> add) {
                setupPatternAdapter();
                // The new pattern adapter may have carried over the old selection, so it is
                // cleared. A later updatePreview can then choose a pattern itself.
                patternAdapter.clearSelection();
                finishSelection(needPreview);
            }
        });
    }

    /**
     * A confirmed selection gets a full preview. Otherwise the state is only written to the
     * Stylist and the edit center, with no render. In both cases the intensity bar is hidden.
     */
    private void finishSelection(boolean confirmed) {
        skuController.notifySelectionChanged();

        if (confirmed) {
            updatePreview(true, true);
        } else {
            applyCurrentSelection();
        }
        hideIntensityBar();
    }

    private void hideIntensityBar() {
        // Editing buttons are refreshed first. The seek bar is then made INVISIBLE, which keeps
        // its layout space.
        getEditViewActivity().refreshEditingButtons();
        seekBarUnit.setVisibility(View.INVISIBLE);
    }

    private void setupBeautyModeUnit() {
        // checkNotNull throws when the panel's view has not been created yet.
        beautyModeUnit = new ModeToolbar(Preconditions.checkNotNull(getView()), BeautyMode.EYE_LINES);
        beautyModeUnit.setOnClickListener(getClickHandler().wrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the pattern selection, hides the barrier, marks the pending reload for
                // onResume and opens the extra download screen for eye lines.
                patternAdapter.clearSelection();
                hideBarrier();
                pendingPatternMenu = true;
                skuAdapterHelper.openExtraDownload(CategoryType.EYE_LINES, getString(R.string.beautifier_eye_lines));
            }
        }));
    }

    private void setupPatternGrid() {
        patternGrid = (RecyclerView) findView(R.id.patternGridView);
    }

    private void setupPatternAdapter() {
        // The mode toolbar is shown only for a built-in SKU.
        beautyModeUnit.setVisibility(skuController.isBuiltin() ? View.VISIBLE : View.GONE);
        // Works on the patternAdapter field, so fetchPatternsAsync must already have swapped in
        // the new adapter.
        registerPatternTriggers();
        patternGrid.setAdapter(skuAdapterHelper.attachTouchCallback(patternAdapter, new SkuUnit.TouchCallback() {
            @Override
            public boolean isActive() {
                // Touches count as active only while the edit activity shows its barrier.
                return getEditViewActivity().isBarrierShown();
            }

            @Override
            public void onTouch(BarrierView.OnBarrierTouchListener event) {
                showBarrier(patternGrid, event);
            }

            @Override
            public void onRelease() {
                hideBarrier();
            }
        }));
    }

    private void registerPatternTriggers() {
        patternAdapter.setOnTriggerListener(new ItemEventAdapter.OnTriggerListener() {
            @Override
            public boolean onTrigger(ItemEventAdapter.BaseViewHolder vh) {
                if (patternAdapter.getSelectedPosition() != vh.getItemPosition()) {
                    reportEyelinerEvent();
                    patternAdapter.setSelectedPosition(vh.getItemPosition());
                    selectPatternItem((PatternItemSource.PatternItem) patternAdapter.getSelectedItem());
                }
                return true;
            }
        });
    }

    /**
     * Picking the pattern the edit item already uses does nothing, unless the first palette is
     * selected. From the first palette, choosing a pattern moves the palette to position 1 and
     * sets it on the controller, then reapplies intensity and renders.
     */
    private void selectPatternItem(PatternItemSource.PatternItem item) {
        SkuUnit2.Pattern2 style = item.getPattern();

        if (style.getData().getGuid().equals(getPatternGuid()) && !isFirstPaletteSelected()) {
            return;
        }
        skuController.setPattern(style);
        if (isFirstPaletteSelected()) {
            paletteAdapter.setSelectedPosition(1);
            skuController.setPalette(paletteAdapter.getSelectedItem().getPalette());
        }
        applyIntensity(seekBarUnit.getProgress());
        updatePreview(true, true);
    }

    /**
     * Reselecting the edit item's palette does nothing. A new palette resets the controller to its
     * base pattern before changePalette reloads the patterns.
     */
    private void selectPaletteItem(ColorListAdapter.ColorItem item) {
        SkuUnit2.Palette category = item.getPalette();

        if (category.getGuid().equals(getPaletteGuid())) {
            return;
        }
        skuController.setPalette(category);
        skuController.setPattern(skuController.getBasePattern());
        changePalette(category);
    }

    /**
     * A palette missing from the adapter falls back to position 0. An empty adapter, or a grid
     * that does not exist yet, leaves the selection as it is.
     */
    private void selectPaletteState(SkuUnit2.Palette palette) {
        int colorPreviewIndex = paletteAdapter.indexOfPalette(palette);
        if (colorPreviewIndex == -1) {
            if (paletteAdapter.getItemCount() == 0) {
                return;
            }
            colorPreviewIndex = 0;
        }
        if (colorGrid != null) {
            paletteAdapter.setSelectedPosition(colorPreviewIndex);
            RecyclerViewScrollUtils.scrollToPosition(colorGrid, colorPreviewIndex);
        }
    }

    private void selectPatternByGuid(YMKPrimitiveData.Pattern patternSample) {
        if (patternGrid == null || patternAdapter == null) {
            return;
        }
        // EMPTY is compared by identity and clears the pattern selection.
        if (patternSample == YMKPrimitiveData.Pattern.EMPTY) {
            patternAdapter.clearSelection();
            return;
        }
        String patternGUID = patternSample.getGuid();

        Log.d("EyelinerPanel", "patternGUID: " + patternGUID);

        // The DEFAULT pattern maps to the current edit item's pattern guid before the lookup.
        if (patternGUID.equals(YMKPrimitiveData.Pattern.DEFAULT.getGuid())) {
            Log.d("EyelinerPanel", "patternGUID equals Original");
            patternGUID = getOriginalPatternGuid();
        }

        // The indexOfGuid result is passed to the adapter and the scroll helpers unchanged.
        int patternIndex = patternAdapter.indexOfGuid(patternGUID);
        Log.d("EyelinerPanel", "patternIndex: " + patternIndex);
        if (patternGrid != null) {
            patternAdapter.setSelectedPosition(patternIndex);
            RecyclerViewScrollUtils.scrollToPosition(patternGrid, patternIndex);

            scrollPatternGridTo(patternIndex);
        }
    }

    /**
     * Requires a current edit item in the edit center.
     */
    private String getOriginalPatternGuid() {
        return getEditCenter().getCurrentItem().getPatternGuid();
    }

    /**
     * A palette with no colors does nothing, and so does the palette the edit item already uses.
     * Otherwise patterns are reloaded, keeping the selected pattern if it is still listed, the
     * seek intensity is reapplied, and a preview is made unless the first palette is selected.
     */
    private void changePalette(SkuUnit2.Palette selectedPalette) {
        if (CollectionUtils.isEmpty(PanelDataCenter.getColors(selectedPalette.getData()))) {
            return;
        }

        final String srcGuid = getPaletteGuid();
        if (selectedPalette.getData().getGuid().equals(srcGuid)) {
            return;
        }

        final BeautyMode newMode = getBeautyMode();
        com.pf.common.utility.Log.debug("EyelinerPanel", "MultiColorToolPanelMenu changePalette, BeautyMode = " + ((newMode == null) ? "null" : newMode) + " , palette = " + ((selectedPalette.getGuid() != null) ? selectedPalette.getGuid() : "null"));

        loadPatterns(true, patternOrDefaultGetter, currentIntensityTask, OnPatternMenuDone.NO_OP);
    }

    private String getPaletteGuid() {
        final DataEditCenter.DataEditItem dataEditItem = getEditCenter().getCurrentItem();
        // Returns an empty string when there is no edit item, so callers' equals checks find no
        // match instead of failing on null.
        return null != dataEditItem ? dataEditItem.getPaletteGuid() : "";
    }

    private String getPatternGuid() {
        final DataEditCenter.DataEditItem dataEditItem = getEditCenter().getCurrentItem();
        return null != dataEditItem ? dataEditItem.getPatternGuid() : "";
    }

    /**
     * After the fetch, getter chooses the pattern, which is set on the controller and selected in
     * the new adapter. postLoad then adjusts intensity, a preview is drawn when requested and the
     * first palette is not selected, and onDone runs last.
     */
    private void loadPatterns(boolean needPreview, CurrentPatternTask getter, BaseTask postLoad, OnPatternMenuDone onDone) {
        AsyncHelper.addCallback(fetchPatternsAsync(), new CloseOnFinishTask(getBusySession()) {
            @Override
            public void onSuccess(Object result) {
                onSuccess((List<SkuUnit2.Pattern2>) result);
            }

            public void onSuccess(List<SkuUnit2.Pattern2> add) {
                setupPatternAdapter();
                SkuUnit2.Pattern2 item = getter.execute();
                skuController.setPattern(item);

                selectPatternByGuid(item.getData());
                postLoad.execute();

                if (needPreview && !isFirstPaletteSelected()) updatePreview(true, true);
                onDone.onDone();
            }
        });
    }

    /**
     * Builds the pattern list off the main thread. The future completes with that list or with the
     * task's error. The adapter is created on success, keeping the previous selection when its
     * guid is still listed, so patternAdapter is replaced before the future is set. Callers can
     * therefore use patternAdapter directly in onSuccess.
     */
    private ListenableFuture<List<SkuUnit2.Pattern2>> fetchPatternsAsync() {
        final SettableFuture<List<SkuUnit2.Pattern2>> future = SettableFuture.create();
        new AsyncTaskBase<Void, Void, List<SkuUnit2.Pattern2>>() {
            @Override
            protected List<SkuUnit2.Pattern2> doInBackground(Void... voids) throws Throwable {
                List<SkuUnit2.Pattern2> patternItems;

                // Read on the background thread. With no palette adapter yet, on the first load,
                // the full pattern list is used.
                boolean show25DStyleInCategoryFirst = (null != paletteAdapter) && isFirstPaletteSelected();
                if (show25DStyleInCategoryFirst) {
                    patternItems = skuController.getDefaultPatterns();
                } else {
                    patternItems = skuController.getPatterns();
                }

                return patternItems;
            }
        }.execute(new AsyncTaskBase.AsyncTaskListener<List<SkuUnit2.Pattern2>>() {
                  @Override
                  public void onSuccess(AsyncTaskBase<?, ?, List<SkuUnit2.Pattern2>> task, List<SkuUnit2.Pattern2> result) {
                      EyelinerPatternAdapter newAdapter = new EyelinerPatternAdapter(
                              EyelinerPanel.this,
                              patternGrid,
                              result);
                      if (patternAdapter != null && patternAdapter.getSelectedPosition() != -1) {
                          newAdapter.setSelectedPosition(newAdapter.indexOfGuid(
                                  patternAdapter.getSelectedItem().getGuid()));
                      }
                      patternAdapter = newAdapter;
                  }

                  @Override
                  public void onComplete(AsyncTaskBase<?, ?, List<SkuUnit2.Pattern2>> task, List<SkuUnit2.Pattern2> result) {
                      future.set(result);
                  }

                  @Override
                  public void onError(AsyncTaskBase<?, ?, List<SkuUnit2.Pattern2>> task, Throwable e) throws Throwable {
                      Log.e("EyelinerPanel", "getPatterns", e);
                      future.setException(e);
                  }
              }, new Void[0]
        );
        return future;
    }

    /**
     * Nested loads: palettes are fetched and the controller's palette is reselected, then
     * loadPatterns runs and calls onDone only after the patterns are in place.
     */
    private void reloadPaletteAndPatterns(boolean needPreview, CurrentPatternTask getter, BaseTask postLoad, OnPaletteMenuDone onDone) {
        AsyncHelper.addCallback(fetchPalettesAsync(), new CloseOnFinishTask(getBusySession()) {
            @Override
            public void onSuccess(Object result) {
                onSuccess((List<SkuUnit2.Palette>) result);
            }

            public void onSuccess(List<SkuUnit2.Palette> categories) {
                updatePaletteAdapter(categories);

                SkuUnit2.Palette current = skuController.getPalette();
                Log.d("EyelinerPanel", "palette id: " + current.getGuid());
                selectPaletteState(current);

                loadPatterns(needPreview, getter, postLoad, new OnPatternMenuDone() {
                    @Override
                    public void onDone() {
                        onDone.onDone();
                    }
                });
            }
        });
    }

    /**
     * Unlike fetchPatternsAsync it builds no adapter. The caller rebuilds the palette adapter from
     * the result.
     */
    private ListenableFuture<List<SkuUnit2.Palette>> fetchPalettesAsync() {
        final SettableFuture<List<SkuUnit2.Palette>> future = SettableFuture.create();
        new AsyncTaskBase<Void, Void, List<SkuUnit2.Palette>>() {
            @Override
            protected List<SkuUnit2.Palette> doInBackground(Void... voids) throws Throwable {
                return skuController.getPalettes();
            }
        }.execute(new AsyncTaskBase.AsyncTaskListener<List<SkuUnit2.Palette>>() {
                  @Override
                  public void onComplete(AsyncTaskBase<?, ?, List<SkuUnit2.Palette>> task, List<SkuUnit2.Palette> result) {
                      future.set(result);
                  }

                  @Override
                  public void onError(AsyncTaskBase<?, ?, List<SkuUnit2.Palette>> task, Throwable e) throws Throwable {
                      Log.e("EyelinerPanel", "getPalettes", e);
                      future.setException(e);
                  }
              }, new Void[0]
        );
        return future;
    }

    /**
     * With no current item the bar resets to 50.
     */
    private void applyEditCenter(DataEditCenter center) {
        DataEditCenter.DataEditItem item = center.getCurrentItem();
        setSeekProgress(null == item ? 50 : item.getIntensity());
    }

    /**
     * The requested value passes through the controller's adjustIndices, and the seek bar shows
     * whatever color intensity that returns.
     */
    private void applyIntensity(int intensity) {
        final SkuUnit2.PatternIndices params = new SkuUnit2.PatternIndices.Builder().setColorIntensity(intensity).build();

        setSeekProgress(skuController.adjustIndices(params).getColorIntensity());
    }

    private void setSeekProgress(int val) {
        seekBarUnit.setProgressValue(val);
    }

    /**
     * The path name gets the color sample guid and the paths get the pattern guid.
     */
    private static void updateStatus(String colorId, String patternGuid) {
        StatusManager.getInstance().setPathName(colorId);
        StatusManager.getInstance().setPaths(patternGuid);
    }

    /**
     * Intensity is given both as a single value and as a one-element list of color intensities.
     */
    private static void applyStylistSelection(SkuUnit2.Palette category, SkuUnit2.Pattern2 item, int intensity) {
        final Stylist stylist = Stylist.getInstance();
        stylist.setPattern(item);
        stylist.setPalette(category);
        stylist.setColors(PanelDataCenter.getColors(category.getData()));
        stylist.setIntensity(intensity);
        List<Integer> testValue = new ArrayList<>();
        testValue.add(intensity);
        stylist.setColorIntensities(testValue);
    }

    /**
     * Any palette other than the first lets the Stylist build the edit item. The first palette
     * builds it from the controller with NO_SKU_METADATA, the palette's colors and the seek
     * progress.
     */
    private void saveBeautyState() {
        DataEditCenter.DataEditItem item;
        if (!isFirstPaletteSelected()) {
            item = Stylist.getInstance().createEditItem();
        } else {
            item = new DataEditCenter.DataEditItem(
                    SkuManager2.NO_SKU_METADATA,
                    skuController.getPattern().getGuid(),
                    skuController.getPalette().getGuid(),
                    null,
                    PanelDataCenter.getColors(skuController.getPalette().getData()),
                    seekBarUnit.getProgress());
        }

        final DataEditCenter center = getEditCenter();
        center.setCurrentItem(item);
    }

    /**
     * A selected position of -1 means no row is selected.
     */
    private static boolean isPatternSet(ItemListAdapter view) {
        return view.getSelectedPosition() != -1;
    }

    private void applyCurrentSelection() {
        final SkuUnit2.Palette category = skuController.getPalette();
        final SkuUnit2.Pattern2 item = skuController.getPattern();

        final YMKPrimitiveData.ColorSample colorSample = category.getData();
        final YMKPrimitiveData.Pattern patternSample = item.getData();
        // A palette with no colors is skipped, except the first palette, which is always applied.
        if (CollectionUtils.isEmpty(PanelDataCenter.getColors(colorSample)) && !isFirstPaletteSelected()) {
            return;
        }

        updateStatus(colorSample.getGuid(), patternSample.getGuid());
        applyStylistSelection(category, item, seekBarUnit.getProgress());

        saveBeautyState();
    }

    /**
     * With no pattern selected, more than one listed and any palette but the first, the item at
     * index 1 is selected; index 0 is passed over. The selection is then applied, and the picker's
     * colors override the Stylist while the picker is enabled. When it is disabled, the picker is
     * reloaded from the edit item.
     */
    private void updatePreview(boolean enableFlash, boolean applyIntensity) {

        showFromTaskResult(skuController);

        EyelinerPatternAdapter.EyelinerPatternItem item = isPatternSet(patternAdapter) ? patternAdapter.getSelectedItem() : null;
        if (item == null && patternAdapter.getItemCount() > 1 && !isFirstPaletteSelected()) {
            SkuUnit2.Pattern2 pattern = patternAdapter.getItem(1).getPattern();
            skuController.setPattern(pattern);

            selectPatternByGuid(pattern.getData());
        }

        applyCurrentSelection();

        if (colorPickerUnit.isEnabled()) {
            Stylist stylist = Stylist.getInstance();
            stylist.setColors(colorPickerUnit.getColors());
            List<Integer> testValue = new ArrayList<>();
            // The single intensity entry comes from the first picker color.
            testValue.add(colorPickerUnit.getColors().get(0).getIntensity());
            stylist.setColorIntensities(testValue);
        } else {
            applyColorPickerState(getEditCenter().getCurrentItem());
        }
        Stylist.getInstance().updateParams(colorPickerUnit.isEnabled() ? getEditCenter().getCurrentItem() : null); // the panel's own edit, which the request copies
        try {
            // applyIntensity asks for a low-quality preview with the Stylist's default callback.
            // Otherwise a plain preview without a callback is built.
            BeautifierTaskInfo info = (applyIntensity ?
                    BeautifierTaskInfo.builder().lowQuality().withPreview().lowQuality() : BeautifierTaskInfo.builder().withPreview()).build();
            applyStyle(
                    new Stylist.StyleRequest.Builder(
                            new DataEditCenter(getEditCenter()),
                            info)
                            .setCallback(applyIntensity ? Stylist.getInstance().defaultCallback : null)
                            .setEnableFlash(enableFlash)
                            .setBusyText(BusyIndicatorDialog.Text.PROCESSING.stringResId).build());
        } catch (Throwable throwable) {
            // Failures building or sending the request are logged and never thrown out of the
            // panel.
            Log.wtf("EyelinerPanel", "updatePreview", throwable);
        }
    }

    @Override
    public SkuPanel.SkuPanelListener getSkuPanelMode() {
        return skuPanelListener;
    }

    private static void reportEyelinerEvent() {
        YMKApplyBaseEvent.markApplied();
    }

    /**
     * Hands the controller to the SKU panel and sends a feature page-view event each time the
     * panel is shown.
     */
    private final SkuPanel.SkuPanelListener skuPanelListener = new SkuTaskListener() {
        @Override
        public void onHide() {
        }

        @Override
        public SkuUnit2 getSkuUnit() {
            return skuController;
        }

        @Override
        public void onShow() {
            new FeatureRoomPageView(YMKFeatures.EventFeature.EyeLiner).send();
        }
    };


    /**
     * Completion hooks for the pattern loading chain. NO_OP is used when the caller needs nothing
     * after the load.
     */
    private interface OnPatternMenuDone {
        OnPatternMenuDone NO_OP = new OnPatternMenuDone() {
            @Override
            public void onDone() {

            }
        };

        void onDone();
    }

    /**
     * Completion hook for reloadPaletteAndPatterns, run after both palettes and patterns are in
     * place.
     */
    private interface OnPaletteMenuDone {
        OnPaletteMenuDone NO_OP = new OnPaletteMenuDone() {
            @Override
            public void onDone() {

            }
        };

        void onDone();
    }

    /**
     * Base post-load step. call delegates to execute, which does nothing here, and that is what
     * emptyTask uses.
     */
    private static class BaseTask implements Callable {
        @Override
        public Object call() throws Exception {
            return execute();
        }

        public Void execute() {
            return null;
        }
    }

    /**
     * Returns the controller's current pattern, so a reload keeps whatever the controller already
     * holds.
     */
    private class CurrentPatternTask implements Callable {
        @Override
        public Object call() throws Exception {
            return execute();
        }

        public SkuUnit2.Pattern2 execute() {
            return skuController.getPattern();
        }
    }

    /**
     * If a selected pattern's guid is still in the new adapter, that pattern is kept. With no
     * selection, or a guid that is no longer listed, the controller's base pattern is used.
     */
    private final class PatternOrDefaultTask extends CurrentPatternTask {
        @Override
        public Object call() throws Exception {
            return execute();
        }

        @Override
        public SkuUnit2.Pattern2 execute() {
            String guid = patternAdapter.getSelectedPosition() != -1 ?
                    patternAdapter.getSelectedItem().getGuid() : null;
            if (guid == null || patternAdapter.indexOfGuid(guid) == -1) {
                return skuController.getBasePattern();
            }
            return patternAdapter.getSelectedItem().getPattern();
        }
    }

    /**
     * Sends the current seek progress through the controller's adjustIndices again.
     */
    private final class CurrentIntensityTask extends BaseTask {
        @Override
        public Object call() throws Exception {
            return execute();
        }

        @Override
        public Void execute() {
            applyIntensity(seekBarUnit.getProgress());
            return null;
        }
    }

    /**
     * A built-in SKU is reset to 50. Any other SKU keeps the current progress, which is still
     * adjusted by the controller.
     */
    private final class DefaultIntensityTask extends BaseTask {
        @Override
        public Object call() throws Exception {
            return execute();
        }

        @Override
        public Void execute() {
            int intensity = skuController.isBuiltin() ? 50 : seekBarUnit.getProgress();
            applyIntensity(intensity);
            return null;
        }
    }

    /**
     * Restores the seek bar from the edit center's current item, or 50 when there is none.
     */
    private final class ColorStateTask extends BaseTask {
        @Override
        public Object call() throws Exception {
            return execute();
        }

        @Override
        public Void execute() {
            applyEditCenter(getEditCenter());
            return null;
        }
    }

    /**
     * Closes the busy session in onComplete. Each load above passes a fresh getBusySession().
     */
    private static abstract class CloseOnFinishTask<Result> extends AbstractFutureCallback<Result> {
        final BusySession busySession;

        CloseOnFinishTask(BusySession busySession) {
            this.busySession = busySession;
        }

        @Override
        public void onComplete() {
            busySession.close();
        }
    }
}
