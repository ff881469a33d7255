/*
 * Runs the eye-shadow editing panel: a palette list, a pattern list, a colour-count category row,
 * a palette browser and a colour picker, all kept in step with the shared eye-shadow edit data
 * before a style request is sent for rendering. Lists are rebuilt by startInit, which loads
 * palettes on a thread pool and hands them to PaletteFetchCallback on the main thread; buildItems
 * then resolves the active palette and loads patterns through PatternFetchCallback. endInit clears
 * the in-progress flag and runs the one request that requestInit may have queued meanwhile. User
 * picks go through the save* helpers, which write edit data only when a value differs, and then
 * through applyEdit. Undo and redo restore the sku state first and then re-initialise in a history
 * mode.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyeshadow;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.Runnables;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.concurrent.ResultCallback2;
import com.google.common.base.Preconditions;
import com.pf.common.rx.MainScheduler;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.ActivityUtils.FeatureGate;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ViewGroupUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import io.reactivex.CompletableSource;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKApplyBaseEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKFeatureEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKFeatureRoomOperationEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.types.CategoryType;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.BeautifierTaskInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.Stylist;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter.DataEditItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter.EyeShadowData;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter.EyeShadowData.ColorEntry;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.SessionController;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.ImageStateChangedEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.SessionState;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.SkuTemplateUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.TemplateItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.BusySession;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.FeatureTabUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.RecyclerViewScrollUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.SeekBarUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2.Palette;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2.Pattern2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ViewAnimationUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.CameraActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.DefaultColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.dialogs.FavoriteSavedDialog;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.EditingSessionPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorPickerHost;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.CustomColorStore;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorEventTracker;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyeshadow.EyeShadowController.PaletteSelection;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyeshadow.EyeShadowPaletteCategoryAdapter.PaletteCategoryItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyeshadow.EyeShadowPatternAdapter.PatternItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyeshadow.PerfectStylePaletteAdapter.PaletteItem;
import widget.dialogs.AlertDialog;

/**
 * Fragment panel bound to BeautyMode.EYE_SHADOW. UI state lives in the adapters, skuUnit and
 * controller, while persisted choices live in the EyeShadowData held by the edit center; most
 * handlers update both, and the order in which they do so matters, as the save* helpers below
 * explain.
 */
public final class EyeShadowPanel extends EditingSessionPanel
{
    /**
     * Checked at the start of startInit, loadPatternItems, applyEdit and the favourite click; when
     * it does not pass, those calls return without changing anything.
     */
    private final FeatureGate featureGate = PermissionChecker.forFragment(this);

    private ViewFlipper categoryFlipper;
    private ViewGroupUtils manualButtons;
    private ViewGroupUtils manualOnly;
    private View categoryContainer;
    private View browserContainer;
    private EyeShadowTabs tabs;
    /**
     * Holds the current sku, palette and pattern that the panel reads back almost everywhere; it
     * is package-private rather than private like the other fields.
     */
    SkuUnit2 skuUnit;
    /**
     * Sku for which paletteAdapter was last built. startInit compares it with skuUnit.getSku() and
     * recreates the palette list only when they differ or the mode asks for a palette fetch.
     */
    private SkuMetadata selectedSku;
    private PaletteBrowser paletteBrowser;
    private EyeShadowController controller;
    private RecyclerView paletteRecycler;
    private RecyclerView patternRecycler;
    /**
     * Replaced by initPaletteAdapter each time the palette list is rebuilt: the controller's
     * adapter in perfect mode, an EyeShadowPaletteAdapter otherwise. Type-specific calls below
     * check which of the two is installed before casting.
     */
    private DefaultColorListAdapter<? extends ColorListAdapter.ColorItem, ?> paletteAdapter;
    private EyeShadowPaletteCategoryAdapter categoryAdapter;
    private EyeShadowPatternAdapter patternAdapter;
    private RecyclerView categoryRecycler;
    private SkuUnit skuActions;
    private EyeShadowToolHolder toolHolder;
    private ColorPickerUnit colorPicker;
    /**
     * True from beginInit until endInit; while it is set, requestInit queues instead of starting.
     */
    private boolean initInProgress;
    /**
     * Holds at most one deferred startInit; a second requestInit during the same build overwrites
     * the first, so only the latest mode runs.
     */
    private Runnable pendingInit = Runnables.doNothing();

    /**
     * Listener handed to the sku panel; showing it resyncs the colour tools with the palette
     * selection and sends the feature event.
     */
    private final SkuPanel.SkuPanelListener skuPanelListener = new SkuTaskListener()
    {
        @Override
        public SkuUnit2 getSkuUnit()
        {
            return skuUnit;
        }

        @Override
        public void onShow()
        {
            syncPaletteState();
            new YMKFeatureEvent(YMKFeatures.EventFeature.EyeShadow).send();
        }
    };
    private final ColorHostImpl colorHost = new ColorHostImpl();

    @Override
    public BeautyMode getBeautyMode()
    {
        return BeautyMode.EYE_SHADOW;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.panel_eye_shadow, container, false);
    }

    /**
     * Setup order is load-bearing: skuUnit must exist before skuActions (which take its panel),
     * the controller before the palette adapter (perfect mode takes its adapter from the
     * controller), skuActions before the adapter (actions are attached to it), each adapter before
     * its recycler, and edit data must exist before the colour picker reads it. currentCategory()
     * is safe here even though categoryAdapter is created later, because a null adapter yields
     * UNDEFINED.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        initCategoryFlipper();
        initSkuUnit();
        initSkuActions();
        initController();
        initPaletteAdapter();
        initPaletteRecycler();
        initPatternAdapter();
        initPatternRecycler();
        initCategoryAdapter();
        initCategoryContainer();
        initPaletteBrowser();
        initToolHolder();
        ensureEditData();
        initColorPicker();
    }

    /**
     * The controller's intensity seek bar is registered with the picker, and the current edit data
     * then decides whether both start enabled.
     */
    private void initColorPicker()
    {
        // init color picker
        colorPicker = ColorPickerUnit.create(this, colorHost);
        colorPicker.setSeekBars(new SeekBarUnit[]{controller.getIntensitySeekBar()});
        applyEditData(editData());
    }

    /**
     * With a non-empty colour list the picker receives those colours and the intensity bar shows
     * them; with an empty one (as after applyPaletteChange saves an empty list) both are disabled
     * and keep their previous contents.
     */
    private void applyEditData(@NonNull EyeShadowData editData)
    {
        if (!CollectionUtils.isEmpty(editData.getColors()))
        {
            colorPicker.setColors(editData.getColors());
            colorPicker.setEnabled(true);
            controller.showIntensity(editData.getColors());
            controller.getIntensitySeekBar().setEnabled(true);
        }
        else
        {
            colorPicker.setEnabled(false);
            controller.getIntensitySeekBar().setEnabled(false);
        }
    }

    /**
     * The flipper's children follow the tab order built in EyeShadowTabs, colour page at index 0
     * and pattern page at index 1, so the tab index is passed straight to setDisplayedChild.
     */
    private void initCategoryFlipper()
    {
        // init category flipper
        categoryFlipper = (ViewFlipper) findView(R.id.categoryFlipper);
        categoryFlipper.setInAnimation(ViewAnimationUtils.createInAnimation());
        categoryFlipper.setOutAnimation(ViewAnimationUtils.createOutAnimation());

        // init tabs
        tabs = new EyeShadowTabs(getView())
        {
            @Override
            void onColorTabSelected(View v, int idx, boolean fromUser)
            {
                if (controller.hasSelection())
                {
                    if (fromUser)
                    {
                        controller.setActive(false);
                        skuUnit.hideColorTools();
                    }
                }
                else
                {
                    skuUnit.hideColorTools();
                }
                setBrowserButtonVisible(skuUnit.isPerfectMode());
                setBrowserButtonClickable(true);
                categoryFlipper.setDisplayedChild(idx);
                scrollToSelection(paletteRecycler);
            }

            @Override
            void onPatternTabSelected(View v, int idx, boolean fromUser)
            {
                categoryFlipper.setDisplayedChild(idx);
                updateTabVisibility(fromUser);
                setBrowserButtonVisible(skuUnit.isPerfectMode());
                setBrowserButtonClickable(false);
                scrollToSelection(patternRecycler);
            }

            @Override
            void onBrowserButtonClick(View v)
            {
                applyPaletteFromSku(skuUnit.getSku());
                paletteBrowser.show();
                new YMKFeatureRoomOperationEvent.Builder(YMKFeatureRoomOperationEvent.Operation.UNFOLD).send();
            }
        };
        tabs.bindTabClicks();
    }

    /**
     * Acts only while the pattern page is displayed. In perfect mode a user action reactivates the
     * controller and resyncs the tools; in other modes the colour tools are always shown and bound
     * to the sku, whatever fromUser says.
     */
    private void updateTabVisibility(boolean fromUser)
    {
        if (categoryFlipper.getDisplayedChild() == 0)
        {
            return;
        }
        if (skuUnit.isPerfectMode())
        {
            if (fromUser)
            {
                controller.setActive(true);
                syncPaletteState();
            }
        }
        else
        {
            skuUnit.showColorTools();
            toolHolder.bindSku(skuUnit);
        }
    }

    /**
     * The colour tools are hidden when nothing is selected or when the selection is the adapter's
     * default position, and otherwise shown with the controller's current colours.
     */
    private void syncPaletteState()
    {
        final DefaultColorListAdapter<? extends ColorListAdapter.ColorItem, ?> adapter = paletteAdapter;
        if (adapter.isDefaultPosition(adapter.getSelectedPosition()) || !adapter.hasSelection())
        {
            skuUnit.hideColorTools();
        }
        else
        {
            skuUnit.showColorTools();
            refreshToolColors();
        }
    }

    /**
     * A series change shows the sku, applies it and points the picker at the new sku guid; a plain
     * sku pick only toggles the category row, which is visible for the perfect sku and gone for
     * any other.
     */
    private void initSkuUnit()
    {
        skuUnit = new SkuUnit2.SkuUnitBuilder(this)
                .setSeriesChangeListener(new SkuUnit2.SeriesChangeListener()
                {
                    @Override
                    public void onSeriesChange(SkuUnit2 unit, SkuMetadata skuMetadata, boolean changed)
                    {
                        showFromTaskResult(unit);
                        applySku(skuMetadata);
                        colorPicker.setSkuGuid(skuMetadata.getGuid());
                    }
                })
                .setSkuSelectedListener(new SkuUnit2.SkuSelectedListener()
                {
                    @Override
                    public void onSkuSelected(SkuUnit2 unit, SkuMetadata skuMetadata)
                    {
                        categoryContainer.setVisibility(SkuManager2.isPerfectSku(skuMetadata) ? View.VISIBLE : View.GONE);
                    }
                })
                .enableSeriesMenu()
                .build();
    }

    /**
     * Order matters: the sku is selected in skuUnit, then written to edit data (which replaces the
     * EyeShadowData object), and only then is a SERIES_CHANGE build started; that mode fetches
     * palettes, so the palette list is always rebuilt.
     */
    private void applySku(SkuMetadata skuMetadata)
    {
        // apply sku metadata
        skuUnit.selectSku(skuMetadata);

        // update edit data
        saveSku(skuMetadata);

        // build palette and pattern
        startInit(InitMode.SERIES_CHANGE);
    }

    /**
     * Item actions shared by the palette list and the browser. After a deletion the busy session
     * stays open until the palette refresh ends, since doFinally closes it on completion or error.
     */
    private void initSkuActions()
    {
        skuActions = new SkuUnit(skuUnit.getPanel())
        {
            @Override
            protected boolean isStoreMode()
            {
                return false;
            }

            @Override
            protected void onItemDeleted(boolean downloaded, String itemId)
            {
                BusySession session = EyeShadowPanel.this.getBusySession();
                EyeShadowPanel.this.refreshPaletteAndReselect(itemId)
                        .doFinally(session::close)
                        .subscribe(MainScheduler.toConsumer(() -> this.onDownloaded(downloaded)));
            }

            private void onDownloaded(boolean downloaded) throws Exception
            {
                if (downloaded)
                {
                    paletteBrowser.refresh();
                }
                else if (paletteAdapter.isEmpty())
                {
                    resetCategory();
                }
            }
        };
    }

    /**
     * Has no effect for non-perfect skus. When the controller's colours differ from the base
     * palette's expected colours, the browser highlights Palette.NONE, since no listed palette
     * matches what is applied.
     */
    private void applyPaletteFromSku(@NonNull SkuMetadata skuMetadata)
    {
        if (SkuManager2.isPerfectSku(skuMetadata))
        {
            PaletteSelection selection = controller.getSelection();
            boolean changed = isPaletteChanged(selection);
            paletteBrowser.select(changed ? Palette.NONE : selection.getPalette());
        }
    }

    /**
     * A count of zero before init resets the controller, shows the manual button together with the
     * colour widgets and re-selects the category; any other count shows only the manual button.
     * The category row is then shown only in perfect mode.
     */
    @Override
    public void onItemIndexChanged(SkuUnit2 sku, int skuCountPriorToInit)
    {
        super.onItemIndexChanged(sku, skuCountPriorToInit);
        if (skuCountPriorToInit == 0)
        {
            controller.clear();
            showManualButtons();
            selectCategoryForPalette();
        }
        else
        {
            showOnlyManualButton();
        }
        categoryContainer.setVisibility(sku.isPerfectMode() ? View.VISIBLE : View.GONE);
    }

    /**
     * The view group is looked up once and cached, since getView() stays the same for the
     * fragment's view lifetime.
     */
    private void showManualButtons()
    {
        if (manualButtons == null)
        {
            manualButtons = ViewGroupUtils.findViews(getView(), R.id.editingManualButton, R.id.colorWidgets);
        }
        manualButtons.setVisibility(View.VISIBLE);
    }

    private void showOnlyManualButton()
    {
        if (manualOnly == null)
        {
            manualOnly = ViewGroupUtils.findViews(getView(), R.id.editingManualButton);
        }
        manualOnly.setVisibility(View.VISIBLE);
    }

    /**
     * The current category is read before initCategoryAdapter replaces the adapter, because the
     * new adapter starts without a selection. indexOfCategory then falls back to the default
     * category, or to position 0.
     */
    private void selectCategoryForPalette()
    {
        PaletteCategory category = currentCategory();
        initCategoryAdapter();
        initCategoryContainer();
        int idx = indexOfCategory(categoryAdapter, category);
        categoryAdapter.setSelectedPosition(idx);
        RecyclerViewScrollUtils.scrollToPositionWhenReady(categoryRecycler, idx, true);
    }

    /**
     * The NONE view type is the "no palette" entry: picking it goes through applyPaletteChange,
     * which clears the pattern, sku and colours. Palette and sub-palette colour cells all share
     * onPaletteTrigger. Tapping the already selected item only rescrolls.
     */
    private void initPaletteAdapter()
    {
        paletteAdapter = skuUnit.isPerfectMode()
                ? controller.createPaletteAdapter(getActivity(), currentCategory())
                : new EyeShadowPaletteAdapter(getActivity());
        skuActions.attachActions(paletteAdapter);
        paletteAdapter.setOnTriggerListener(EyeShadowPaletteAdapter.ViewType.NONE.ordinal(), new ItemEventAdapter.OnTriggerListener()
        {
            @Override
            public boolean onTrigger(ItemEventAdapter.BaseViewHolder dst)
            {
                int pos = dst.getItemPosition();
                if (pos != paletteAdapter.getSelectedPosition())
                {
                    paletteAdapter.setSelectedPosition(pos);
                    clearYmkApply();
                    applyPaletteChange();
                }
                updatePaletteScroll();
                return true;
            }
        });
        final ItemEventAdapter.OnTriggerListener onTrigger = this::onPaletteTrigger;
        paletteAdapter.setOnTriggerListener(EyeShadowPaletteAdapter.ViewType.PALETTE.ordinal(), onTrigger);
        paletteAdapter.setOnTriggerListener(EyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_1.ordinal(), onTrigger);
        paletteAdapter.setOnTriggerListener(EyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_2.ordinal(), onTrigger);
        paletteAdapter.setOnTriggerListener(EyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_3.ordinal(), onTrigger);
        paletteAdapter.setOnTriggerListener(EyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_4.ordinal(), onTrigger);
        paletteAdapter.setOnTriggerListener(EyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_5.ordinal(), onTrigger);
    }

    /**
     * A palette other than the selected one is applied and mirrored into the browser; tapping the
     * current palette changes nothing but the scroll position.
     */
    private boolean onPaletteTrigger(@NonNull ItemEventAdapter.BaseViewHolder dst)
    {
        int pos = dst.getItemPosition();
        if (pos != paletteAdapter.getSelectedPosition()) // Not current active palette, then apply
        {
            clearYmkApply();
            selectPalette(pos); // apply this palette.
            paletteBrowser.syncSelection(paletteAdapter.getItem(pos).getPalette());
        }
        // Look for the default palette, we will move the view to display the default palette
        updatePaletteScroll();
        return true;
    }

    /**
     * Runs only for EyeShadowPaletteAdapter with a selection past position 0. Example: selected 4
     * and indexOfGuid returning 2 gives positions [4, 2], both are refreshed and the list scrolls
     * to 4. If indexOfGuid returns 4 itself, 5 is used, giving [4, 5] and a scroll to 5.
     */
    private void updatePaletteScroll()
    {
        int activePaletteIdx = paletteAdapter.getSelectedPosition();
        if (activePaletteIdx > 0 && paletteAdapter.getItemCount() > activePaletteIdx && paletteAdapter instanceof EyeShadowPaletteAdapter)
        {
            List<Integer> positions = new ArrayList<>();
            positions.add(activePaletteIdx); // cache original active palette position

            ColorListAdapter.ColorItem activePalette = paletteAdapter.getItem(activePaletteIdx);
            int defaultPaletteIdx = ((EyeShadowPaletteAdapter) paletteAdapter).indexOfGuid(activePalette.getGuid());
            // If it is the default palette itself, use the next position
            if (defaultPaletteIdx == activePaletteIdx)
            {
                defaultPaletteIdx = activePaletteIdx + 1;
            }
            positions.add(defaultPaletteIdx); // cache default active palette index

            paletteAdapter.refreshPositions(positions);

            int firstPosition = Math.max(positions.get(0), positions.get(1));
            RecyclerViewScrollUtils.scrollToPosition(paletteRecycler, firstPosition);
        }
    }

    /**
     * Resets the panel to "no palette": controller selection and pattern cleared, the palette
     * saved, pattern NONE and NO_SKU_METADATA written, colours emptied. Patterns are reloaded in
     * UPDATE_ITEMS mode, which has no DO_APPLY flag, so the forced apply with full update and
     * history is done here directly before the panel is paused.
     */
    private void applyPaletteChange()
    {
        Palette palette = paletteAdapter.getSelectedItem().getPalette();
        InitMode mode = InitMode.UPDATE_ITEMS;
        controller.resetSelection();

        if (skuUnit.isPerfectMode())
        {
            controller.setPalette(palette);
            controller.setPattern(Pattern2.NONE, null);
        }

        patternAdapter.clearSelection();
        skuUnit.setPalette(palette);

        savePalette(palette);
        skuUnit.setPattern(Pattern2.NONE);
        savePattern(Pattern2.NONE);
        saveSku(SkuManager2.NO_SKU_METADATA);

        saveColors(Collections.emptyList());
        loadPatternItems(mode);

        applyEdit(true, true);
        pausePanel();
    }

    /**
     * Must run after initCategoryAdapter because it attaches categoryAdapter to the recycler;
     * every place that rebuilds the adapter calls both in this order.
     */
    private void initCategoryContainer()
    {
        categoryContainer = findView(R.id.eyeshadow_palette_category_container);
        categoryRecycler = (RecyclerView) categoryContainer.findViewById(R.id.theGridView);
        categoryRecycler.setAdapter(categoryAdapter);
    }

    /**
     * Tapping a category records its event name as the category name, selects it and hides the
     * row, then applies the perfect sku. That starts a SERIES_CHANGE build whose palette task
     * reads the new category's colour count through currentCategory().
     */
    private void initCategoryAdapter()
    {
        categoryAdapter = new EyeShadowPaletteCategoryAdapter(getActivity());
        categoryAdapter.setOnTriggerListener(EyeShadowPaletteCategoryAdapter.ViewType.CATEGORY.ordinal(), new ItemEventAdapter.OnTriggerListener()
        {
            @Override
            public boolean onTrigger(ItemEventAdapter.BaseViewHolder dst)
            {
                // fetch new palettes and set to adapter
                PaletteCategoryItem item = categoryAdapter.getItem(dst.getItemPosition());
                skuUnit.setCategoryName(item.category.eventName);
                // only change cat selection and name
                categoryAdapter.setSelectedPosition(dst.getItemPosition());
                categoryContainer.setVisibility(View.GONE);

                applySku(SkuManager2.PERFECT_SKU_METADATA);
                skuUnit.refreshPalettes();

                return true;
            }
        });
    }

    /**
     * Only skuUnit receives the palette here; edit data is written later, when the BUILD_IMAGE
     * pattern load (a DO_APPLY mode) calls applyPaletteAndPattern.
     */
    private void selectPalette(int pos)
    {
        paletteAdapter.setSelectedPosition(pos);
        applyPalette(paletteAdapter.getSelectedItem().getPalette());
        loadPatternItems(InitMode.BUILD_IMAGE);
    }

    /**
     * Updates skuUnit only and writes nothing to edit data.
     */
    private void applyPalette(Palette palette)
    {
        skuUnit.setPalette(palette);
        skuUnit.setItemSelected(true);
    }

    private void initPaletteRecycler()
    {
        paletteRecycler = (RecyclerView) findView(R.id.paletteRecyclerView);
        paletteRecycler.setAdapter(paletteAdapter);
    }

    /**
     * The adapter is given patternRecycler at the time of the call, so this is recreated alongside
     * the recycler on each pattern reload. On a pattern tap, a missing (-1) or default palette
     * selection is first moved to the default position so that a palette is set when the pattern
     * is applied.
     */
    private void initPatternAdapter()
    {
        patternAdapter = new EyeShadowPatternAdapter(this, patternRecycler);
        patternAdapter.setOnTriggerListener(EyeShadowPatternAdapter.ViewType.PATTERN.ordinal(), new ItemEventAdapter.OnTriggerListener()
        {
            @Override
            public boolean onTrigger(ItemEventAdapter.BaseViewHolder dst)
            {
                // update palette to default position in case don't select
                int activePaletteIdx = paletteAdapter.getSelectedPosition();
                if (activePaletteIdx == -1 || paletteAdapter.isDefaultPosition(activePaletteIdx))
                {
                    paletteAdapter.setSelectedPosition(paletteAdapter.getDefaultPosition());
                    updatePaletteScroll();
                }
                int pos = dst.getItemPosition();
                if (pos != patternAdapter.getSelectedPosition())
                {
                    clearYmkApply();
                    selectPattern(pos);
                }
                return true;
            }
        });
        patternAdapter.setOnActiveTriggerListener(EyeShadowPatternAdapter.ViewType.PATTERN.ordinal(), ItemEventAdapter.OnTriggerListener.NO_OP); // do nothing when active item click
        patternAdapter.setOnInactiveTriggerListener(ItemEventAdapter.OnTriggerListener.NO_OP); // do nothing when inactive item click
    }

    /**
     * In perfect mode the controller receives the pattern with null saved colours.
     * updateTabVisibility runs as a user action before the palette and pattern are saved and
     * applied.
     */
    private void selectPattern(int pos)
    {
        patternAdapter.setSelectedPosition(pos);
        Pattern2 newPattern = patternAdapter.getSelectedItem().getPattern();
        skuUnit.setPattern(newPattern);
        if (skuUnit.isPerfectMode())
        {
            controller.setPattern(newPattern, null);
        }
        updateTabVisibility(true);
        applyPaletteAndPattern();
    }

    private void initPatternRecycler()
    {
        patternRecycler = (RecyclerView) findView(R.id.patternRecyclerView);
        patternRecycler.setAdapter(patternAdapter);
    }

    /**
     * One SelectionHandler receives both selection and apply events from the controller. An item
     * count of zero makes the tab container INVISIBLE rather than GONE, so it keeps its space in
     * the layout.
     */
    private void initController()
    {
        controller = new EyeShadowController(this, Preconditions.checkNotNull(getView()));
        controller.setItemListener(new EyeShadowController.ItemListener()
        {
            @Override
            public void onItemCountChanged(int index)
            {
                tabs.setTabContainerVisibility(index == 0 ? View.INVISIBLE : View.VISIBLE);
            }
        });
        // register a single handle to get the selection data from controller
        EyeShadowPanel.SelectionHandler handler = new EyeShadowPanel.SelectionHandler();
        controller.setSelectionListener(handler);
        // register the same handle to get the apply palette event
        controller.setApplyListener(handler);
        controller.setFavoriteListener(new EyeShadowController.FavoriteListener()
        {
            // An activated view after the click means the user is adding a favourite; anything
            // else refreshes the currently saved palette as an unfavourite.
            @Override
            public void onFavoriteClick(View view, PaletteItem item)
            {
                if (!featureGate.pass())
                {
                    return;
                }
                if (view.isActivated())
                {
                    addFavorite(item);

                    // favorite the palette successfully
                    new FavoriteSavedDialog(getActivity()).show();
                    new YMKFeatureRoomOperationEvent.Builder(YMKFeatureRoomOperationEvent.Operation.FAVORITE).send();
                }
                else
                {
                    onUnfavorite();
                }
            }
        });
        controller.setColorHost(colorHost);
    }

    /**
     * The browser starts hidden; its cover view is made clickable while the browser is shown and
     * unclickable once it is hidden, so taps on the cover close the browser only when there is
     * something to close.
     */
    private void initPaletteBrowser()
    {
        // init palette browser
        paletteBrowser = new PaletteBrowser.Builder()
                .setPanel(this)
                .setView(findView(R.id.paletteBrowser))
                .setSkuUnit(skuUnit)
                .setSkuActions(skuActions)
                .build();
        paletteBrowser.hide();

        // a clickable cover behind the browser; clicking it hides the browser
        final View container = initBrowserContainer();

        // register container visibility listener
        paletteBrowser.setVisibilityListener(new PaletteBrowser.VisibilityListener()
        {
            @Override
            public void onShown(boolean removedNow)
            {
                container.setClickable(true);
            }

            @Override
            public void onHidden(boolean removedNow)
            {
                container.setClickable(false);
            }
        });

        // apply the palette picked in the browser
        paletteBrowser.setSelectListener(new PaletteBrowser.SelectListener()
        {
            @Override
            public void onBrowserPaletteSelected(@NonNull Palette palette, boolean categoryChanged)
            {
                if (categoryChanged && paletteAdapter.isEmpty())
                {
                    resetCategory();
                    return;
                }
                clearYmkApply();
                selectBrowserPalette(palette);
                loadPatternItems(InitMode.BUILD_IMAGE);
            }
        });

        // register get more clicked listener
        paletteBrowser.setGetMoreListener(getClickHandler().wrap(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                skuActions.openExtraDownload(CategoryType.EYE_SHADOWS, getString(R.string.beautifier_eye_shadow));
            }
        }));
    }

    /**
     * The cover starts unclickable; the browser's visibility listener switches this on and off
     * later.
     */
    private View initBrowserContainer()
    {
        browserContainer = findView(R.id.paletteBrowserContainer);
        View.OnClickListener l = getClickHandler().wrap(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideBrowser();
            }
        });
        browserContainer.setOnClickListener(l);
        browserContainer.setClickable(false);
        return browserContainer;
    }

    private void hideBrowser()
    {
        paletteBrowser.hide();
        browserContainer.setClickable(false);
    }

    /**
     * Selects the five-colour category and applies the perfect sku, which rebuilds the palette
     * list for that category.
     */
    private void resetCategory()
    {
        // reset category to five colors
        categoryAdapter.setSelectedPosition(categoryAdapter.indexOf(PaletteCategory.COLOR_5));
        applySku(SkuManager2.PERFECT_SKU_METADATA);
    }

    /**
     * Example: COLOR_4 missing from the adapter falls back to DEFAULT (COLOR_3); if that is
     * missing too, position 0 is used. UNDEFINED follows the same fallback when it is not in the
     * adapter.
     */
    private static int indexOfCategory(EyeShadowPaletteCategoryAdapter categoryAdapter, PaletteCategory category)
    {
        /*
         * Try to get palette by given category and if not found, then return three color palette instead, if not exist then use the first one as fallback.
         */
        int idx = categoryAdapter.indexOf(category);
        if (idx < 0)
        {
            idx = indexOfDefaultCategory(categoryAdapter);
        }
        return idx < 0 ? 0 : idx;
    }

    private static int indexOfDefaultCategory(EyeShadowPaletteCategoryAdapter categoryAdapter)
    {
        return categoryAdapter.indexOf(PaletteCategory.DEFAULT);
    }

    /**
     * The controller picks the palette first. If the palette adapter has no selection afterwards,
     * Palette.NONE is applied instead, and the adapter's selected position and active guid are
     * then set from that palette's guid.
     */
    private void selectBrowserPalette(@NonNull Palette palette)
    {
        controller.selectPalette(palette);
        if (!paletteAdapter.hasSelection())
        {
            palette = Palette.NONE;
        }
        // select preset palette
        applyPalette(palette);

        // Select new tool colors
        refreshToolColors();
        // update pallete again
        int palettePosition = paletteAdapter.indexOfGuid(palette.getGuid());
        paletteAdapter.setSelectedPosition(palettePosition);
        paletteAdapter.setActiveGuid(palette.getGuid()); // refresh all of selection pallete
        scrollToSelection(paletteRecycler);
    }

    private void initToolHolder()
    {
        toolHolder = new EyeShadowToolHolder(this);
    }

    /**
     * Makes sure later calls such as initColorPicker and the save* helpers find eye-shadow data in
     * the edit center.
     */
    private void ensureEditData()
    {
        DataEditCenter dataCenter = getEditCenter();
        if (dataCenter.getEyeShadow() == null)
        {
            // create empty eye shadow data
            dataCenter.setEyeShadow(new EyeShadowData());
        }
    }

    /**
     * Skips binding when the controller has no selection, leaving the tool colours as they were.
     */
    private void refreshToolColors()
    {
        if (controller.hasSelection())
        {
            toolHolder.bindColors(controller.getSelection().getColors());
        }
    }

    /**
     * UNDEFINED is returned both before the category adapter exists and while it has no selection.
     */
    private PaletteCategory currentCategory()
    {
        return categoryAdapter == null || !categoryAdapter.hasSelection() ? PaletteCategory.UNDEFINED : categoryAdapter.getSelectedItem().category;
    }

    /**
     * Called before each user-driven apply so the apply event starts from a reset state.
     */
    private static void clearYmkApply()
    {
        YMKApplyBaseEvent.reset();
    }

    // build palette and pattern all views
    private void buildItems(@NonNull InitMode mode)
    {
        Palette palette = resolvePalette(mode, skuUnit.getPalette());

        bindSkuForPalette(palette);

        if (skuUnit.isPerfectMode())
        {
            controller.refresh();

            if (mode.resetsPerfectStyleUnit())
            {
                controller.reset();
                applyInitState(palette, mode);
                PaletteSelection selection = controller.getSelection();
                Palette item = selection.getPalette();
                if (isPaletteChanged(selection))
                {
                    item = null;
                }
                loadBrowserCategory(item);
            }
            else if (mode.fetchesPalette())
            {
                // Failures of the category load are ignored; success only re-highlights the sku's
                // palette in the browser.
                AsyncHelper.addCallback(loadBrowserCategory(null), PermissionChecker.guard(PermissionChecker.forFragment(this), new ResultCallback2<Boolean>()
                {
                    @Override
                    public void onSuccess(Boolean result)
                    {
                        applyPaletteFromSku(skuUnit.getSku());
                    }

                    @Override
                    public void onFailure(Throwable t)
                    {
                    }
                }));
            }
        }

        if (mode.fetchesPattern())
        {
            loadPatternItems(mode);
        }
        else
        {
            endInit();
        }
    }

    /**
     * Found in the list: selected and scrolled to, except that a perfect-mode SERIES_CHANGE with
     * Palette.NONE picks the default palette. Not found: a perfect-mode SERIES_CHANGE picks the
     * default palette, history modes clear the list selection but keep the restored palette, and
     * any other mode falls back to Palette.NONE and applies it to skuUnit.
     */
    @NonNull
    private Palette resolvePalette(@NonNull InitMode mode, @NonNull Palette activePalette)
    {
        int palettePosition = indexOfPalette(activePalette);
        if (palettePosition >= 0)
        {
            if (skuUnit.isPerfectMode() && mode == InitMode.SERIES_CHANGE && activePalette == Palette.NONE)
            {
                activePalette = pickFirstPalette();
            }
            else
            {
                paletteAdapter.setSelectedPosition(palettePosition);
                scrollToSelection(paletteRecycler);
                updatePaletteScroll();
            }
        }
        else if (skuUnit.isPerfectMode() && mode == InitMode.SERIES_CHANGE) // change series
        {
            activePalette = pickFirstPalette();
        }
        else if (mode.followsHistory()) // history change
        {
            paletteAdapter.clearSelection();
            return activePalette;
        }
        else
        {
            activePalette = Palette.NONE;
            applyPalette(activePalette);
        }
        return activePalette;
    }

    /**
     * The perfect-style adapter matches by guid; the other adapter uses its own palette lookup.
     */
    private int indexOfPalette(@NonNull Palette activePalette)
    {
        if (paletteAdapter instanceof PerfectStylePaletteAdapter)
        {
            int index = paletteAdapter.indexOfGuid(activePalette.getGuid());
            if (index < 0)
            {
                // try guid for favorite
                index = ((PerfectStylePaletteAdapter) paletteAdapter).indexOfGuid(activePalette.getGuid());
            }
            return index;
        }
        else
        {
            return paletteAdapter.indexOfPalette(activePalette);
        }
    }

    // select the palette at the default position
    @NonNull
    private Palette pickFirstPalette()
    {
        int currentIndex = paletteAdapter.getDefaultPosition();
        Palette item;
        if (currentIndex >= 0)
        {
            if (paletteAdapter instanceof PerfectStylePaletteAdapter)
            {
                item = ((PerfectStylePaletteAdapter) paletteAdapter).getItem(
                        currentIndex).getSelection().getPalette();
            }
            else
            {
                item = paletteAdapter.getItem(currentIndex).getPalette();
            }
        }
        else
        {
            item = Palette.NONE;
        }
        paletteAdapter.setSelectedPosition(paletteAdapter.indexOfGuid(item.getGuid()));
        applyPalette(item);
        return item;
    }

    /**
     * Palette.NONE pauses the panel; any other palette shows the sku from the task result.
     */
    private void bindSkuForPalette(@NonNull Palette palette)
    {
        if (palette == Palette.NONE)
        {
            pausePanel();
        }
        else
        {
            showFromTaskResult(skuUnit);
        }
    }

    private boolean isInitInProgress()
    {
        return initInProgress;
    }

    private void beginInit()
    {
        initInProgress = true;
    }

    /**
     * The flag is cleared before the queued runnable so that its startInit is not blocked by
     * requestInit logic; the slot is then emptied so the same request does not run twice.
     */
    private void endInit()
    {
        initInProgress = false;
        pendingInit.run();
        pendingInit = Runnables.doNothing();
    }

    // rebuild the palette list when needed, then build palette and pattern items
    private void startInit(@NonNull final InitMode mode)
    {
        if (!featureGate.pass())
        {
            return;
        }
        beginInit();
        if (mode.fetchesPattern())
        {
            controller.invalidate();
            if (!mode.keepsTab())
            {
                tabs.selectTab(tabs.colorTab);
            }
        }
        InitMode newMode = mode;
        SkuMetadata selectedSkuMetadata = skuUnit.getSku();
        boolean skuSelectionSame = SkuMetadata.isSame(selectedSku, selectedSkuMetadata);
        if (skuSelectionSame && !mode.fetchesPalette())
        {
            buildItems(mode);
        }
        else
        {
            selectedSku = selectedSkuMetadata;
            initPaletteAdapter(); // recreate the palette list because the sku changed
            initPaletteRecycler();
            ListenableFutureTask<List<Palette>> task = buildPaletteTask();
            AsyncHelper.addCallback(task,
                    PermissionChecker.guard(PermissionChecker.forFragment(this),
                            new PaletteFetchCallback(newMode, getBusySession(1500L, 0))), CallingThread.MAIN);
            AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        }
    }

    /**
     * Runs on a worker thread. getData and getColors are called on each palette only to load them
     * there, so later reads on the main thread find them ready; their return values are discarded.
     */
    @NonNull
    private ListenableFutureTask<List<Palette>> buildPaletteTask()
    {
        return ListenableFutureTask.create(new Callable<List<Palette>>()
        {
            @Override
            public List<Palette> call() throws Exception
            {
                List<Palette> palettes = fetchPalettes();
                for (Palette palette : palettes)
                {
                    // preload palette data and colors
                    palette.getData();
                    palette.getColors();
                }
                return palettes;
            }

            // Non-perfect mode takes all palettes of the sku, the favourite category takes the
            // custom palettes, and any other category takes palettes with its colour count.
            private List<Palette> fetchPalettes()
            {
                if (!skuUnit.isPerfectMode())
                {
                    return skuUnit.getPalettes();
                }
                if (categoryAdapter.isFavoritePosition(categoryAdapter.getSelectedPosition()))
                {
                    return skuUnit.getCustomPalettes();
                }
                return skuUnit.getPalettes(currentCategory().colorCount);
            }
        });
    }

    // update all pattern
    private void loadPatternItems(@NonNull InitMode mode) {
        if (!featureGate.pass()) {
            return;
        }
        ListenableFutureTask<List<PatternItem>> task = ListenableFutureTask.create(this::loadPatterns);
        AsyncHelper.addCallback(task, PermissionChecker.guard(PermissionChecker.forFragment(this), new PatternFetchCallback(mode, getBusySession(1500L, 0))), CallingThread.MAIN);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
    }

    /**
     * A default palette selection lists the adapter's textures; any other selection lists the
     * sku's patterns. Guava's Lists.transform returns a lazy view, so each PatternItem is built
     * when the list is read rather than here.
     */
    private List<PatternItem> loadPatterns() throws Exception {
        final DefaultColorListAdapter<? extends ColorListAdapter.ColorItem, ?> adapter = paletteAdapter;
        return Lists.transform(adapter.isDefaultPosition(adapter.getSelectedPosition()) ? adapter.getTextureList(skuUnit) : skuUnit.getPatterns(), PatternItem::new);
    }

    /**
     * Reports a change when any of the palette, pattern or colour saves modified edit data, and
     * only then applies. Colours are saved only when both a palette and a pattern are set.
     */
    private void applyPaletteAndPattern()
    {
        Palette palette = currentPalette();
        SavingResult paletteResult = savePalette(palette);
        boolean changed = paletteResult.isSuccess();
        Log.debug("EyeShadowPanel", "applyWhenPaletteOrPatternChanged::ConfigErrorCode(palette)=" + paletteResult.name());
        Pattern2 pattern;
        if (patternAdapter.hasSelection())
        {
            pattern = patternAdapter.getSelectedItem().getPattern();
        }
        else
        {
            pattern = Pattern2.NONE;
        }
        SavingResult patternResult = savePattern(pattern);
        changed |= patternResult.isSuccess();
        Log.debug("EyeShadowPanel", "applyWhenPaletteOrPatternChanged::ConfigErrorCode(pattern)=" + patternResult.name());
        if (palette != Palette.NONE && pattern != Pattern2.NONE)
        {
            String patternName = pattern.getGuid();
            String paletteName = palette.getGuid();
            List<YMKPrimitiveData.Color> colorSamples = palette.isCustom() ? controller.getSelection().getCustomColors() : palette.getColors();
            SavingResult colorResult;
            // Sub-palette case: intensity i goes to the colour at colorIndexes[i]. Example:
            // indexes [0, 2, 4], four colours and intensities [50, 60] set colour 0 to 50 and
            // colour 2 to 60, skip index 4 (no intensity and out of range), and build entries for
            // 0 and 2 only. setIntensity changes the elements of colorSamples themselves.
            if (!TextUtils.isEmpty(palette.getSubPaletteId()))
            {
                List<Integer> intensities = PanelDataCenter.getSubPaletteSetting(patternName, paletteName, palette.getSubPaletteId())
                        .getIntensities();
                for (int i = 0; i < palette.getColorIndexes()
                        .size(); i++)
                {
                    if (i < intensities.size() && palette.getColorIndexes()
                            .get(i) < colorSamples.size())
                    {
                        colorSamples.get(palette.getColorIndexes().get(i)).setIntensity(intensities.get(i));
                    }
                }
                List<ColorEntry> entries = new ArrayList<>();
                for (int i = 0; i < palette.getColorIndexes()
                        .size(); i++)
                {
                    if (palette.getColorIndexes()
                            .get(i) < colorSamples.size())
                    {
                        entries.add(
                                new ColorEntry(
                                        patternName, paletteName, palette.getColorIndexes().get(i), i, colorSamples));
                    }
                }
                colorResult = saveEntries(entries);
            }
            else
            {
                applyIntensities(colorSamples, PanelDataCenter.getIntensities(patternName, paletteName));
                colorResult = saveColors(colorSamples);
            }
            changed |= colorResult.isSuccess();
            Log.debug("EyeShadowPanel", "applyWhenPaletteOrPatternChanged::ConfigErrorCode(colors)=" + colorResult.name());
        }
        if (changed)
        {
            applyEdit(true, true);
        }
    }

    /**
     * The perfect-style adapter keeps the palette inside each item's selection; the other adapter
     * exposes it directly.
     */
    private Palette currentPalette()
    {
        if (!paletteAdapter.hasSelection())
        {
            return Palette.NONE;
        }
        return paletteAdapter instanceof PerfectStylePaletteAdapter ?
                ((PerfectStylePaletteAdapter) paletteAdapter).getSelectedItem()
                        .getSelection().getPalette() : paletteAdapter.getSelectedItem().getPalette();
    }

    /**
     * Creates and stores empty data when none exists, so callers never see null; the object
     * returned can be replaced later by saveSku.
     */
    @NonNull
    private EyeShadowData editData()
    {
        DataEditCenter dataCenter = getEditCenter();
        EyeShadowData editData = dataCenter.getEyeShadow();
        if (editData == null)
        {
            // create default edit data when missing
            editData = new EyeShadowData();
            dataCenter.setEyeShadow(editData);
        }
        return editData;
    }

    /**
     * Two empty guids are normalised to "" and count as unchanged. On a real change the current
     * sku is saved first; saveSku installs a new EyeShadowData, so edit data is read again and the
     * guid is written to the object now held by the edit center, not the replaced one.
     */
    private SavingResult savePalette(@NonNull Palette palette)
    {
        EyeShadowData editData = editData();
        String before = editData.getPaletteGuid();
        String after = palette.getGuid();
        if (TextUtils.isEmpty(before) && TextUtils.isEmpty(after))
        {
            editData.setPaletteGuid("");
            return SavingResult.UNCHANGED;
        }
        if (TextUtils.equals(before, after))
        {
            return SavingResult.UNCHANGED;
        }
        editData = saveSku(skuUnit.getSku()).isSuccess() ? editData() : editData;
        editData.setPaletteGuid(palette.getGuid());
        return SavingResult.MODIFIED;
    }

    /**
     * Same rules as savePalette, applied to the pattern guid: empty on both sides is normalised to
     * "", and edit data is re-read after saveSku replaces it.
     */
    private SavingResult savePattern(@NonNull Pattern2 pattern)
    {
        EyeShadowData editData = editData();
        String before = editData.getPatternGuid();
        String after = pattern.getGuid();
        if (TextUtils.isEmpty(before) && TextUtils.isEmpty(after))
        {
            editData.setPatternGuid("");
            return SavingResult.UNCHANGED;
        }
        if (TextUtils.equals(before, after))
        {
            return SavingResult.UNCHANGED;
        }
        editData = saveSku(skuUnit.getSku()).isSuccess() ? editData() : editData;
        editData.setPatternGuid(pattern.getGuid());
        return SavingResult.MODIFIED;
    }

    /**
     * Colours are compared by order, equality, texture, intensity and shimmer; only a difference
     * triggers the sku save and write, and the list is stored as passed.
     */
    private SavingResult saveColors(List<YMKPrimitiveData.Color> newColors)
    {
        DataEditItem dataCenter = editData();
        if (isSameColors(dataCenter.getColors(), newColors))
        {
            return SavingResult.UNCHANGED;
        }
        dataCenter = saveSku(skuUnit.getSku()).isSuccess() ? editData() : dataCenter;
        dataCenter.setColors(newColors);
        return SavingResult.MODIFIED;
    }

    /**
     * Entries are compared pairwise in order through ColorEntry.isSame; on a difference the sku is
     * saved first and the entries go to the edit data object current after that save.
     */
    private SavingResult saveEntries(List<ColorEntry> newEntries)
    {
        EyeShadowData editData = editData();
        if (isSameEntries(editData.getEntries(), newEntries))
        {
            return SavingResult.UNCHANGED;
        }
        EyeShadowData updatedEditData = saveSku(skuUnit.getSku()).isSuccess() ? editData() : editData;
        updatedEditData.setEntries(newEntries);
        return SavingResult.MODIFIED;
    }

    /**
     * Compares sku guids only. A change builds a new EyeShadowData from the new sku and the old
     * entries and installs it in the edit center, so references to the previous object no longer
     * reach the edit center.
     */
    private SavingResult saveSku(@NonNull SkuMetadata newSku)
    {
        EyeShadowData editData = editData();
        if (TextUtils.equals(editData.getSku().getGuid(), newSku.getGuid()))
        {
            return SavingResult.UNCHANGED;
        }
        EyeShadowData updatedEditData = new EyeShadowData(
                newSku, editData.getEntries());
        getEditCenter().setEyeShadow(updatedEditData);
        return SavingResult.MODIFIED;
    }

    /**
     * The current palette is bound only when the list has a selection, then the picker and
     * intensity bar are refreshed. palettePickChanged asks for a full update recorded in history;
     * otherwise a plain apply is sent. applyPalette sets force-apply on the request, which is
     * built from a DataEditCenter constructed from the current one.
     */
    private void applyEdit(boolean applyPalette, boolean palettePickChanged)
    {
        if (!featureGate.pass())
        {
            return;
        }
        if (paletteAdapter.hasSelection())
        {
            bindSkuForPalette(currentPalette());
        }
        applyEditData(editData());
        BeautifierTaskInfo info =
                palettePickChanged ? BeautifierTaskInfo.builder().withFullUpdate().apply().withHistory().build() : BeautifierTaskInfo.builder().apply()
                        .build();
        applyStyle(new Stylist.StyleRequest.Builder(new DataEditCenter(getEditCenter()), info)
                .setCallback(Stylist.getInstance().defaultCallback)
                .setForceApply(applyPalette)
                .build());
    }

    /**
     * True when the selection's colours differ from what the base palette would give unedited.
     * Expected colours are all palette colours, or for a sub-palette the colours at its in-range
     * indexes; the stored pattern and palette intensities are applied to them before comparing.
     */
    private boolean isPaletteChanged(PaletteSelection selection)
    {
        List<YMKPrimitiveData.Color> actualSelection = selection.getColors();

        // current selection
        Palette palette = selection.getBasePalette();
        List<YMKPrimitiveData.Color> clientSelection = palette.getColors();
        List<YMKPrimitiveData.Color> expectedSelection = new ArrayList<>();

        if (TextUtils.isEmpty(palette.getSubPaletteId()))
        {
            expectedSelection.addAll(palette.getColors());
        }
        else
        {
            for (int idx : palette.getColorIndexes())
            {
                if (idx < clientSelection.size())
                {
                    expectedSelection.add(clientSelection.get(idx));
                }
            }
        }
        applyIntensities(expectedSelection,
                !TextUtils.isEmpty(palette.getSubPaletteId())
                        // sub palette intensities
                        ? PanelDataCenter.getSubPaletteSetting(skuUnit.getPattern().getGuid(), palette.getGuid(),
                        palette.getSubPaletteId()).getIntensities()
                        // main palette intensities
                        : PanelDataCenter.getIntensities(skuUnit.getPattern().getGuid(), palette.getGuid()));
        return !isSameColors(expectedSelection, actualSelection);
    }

    /**
     * Order-sensitive; lists of different sizes never match, and two empty lists match. Texture,
     * intensity and shimmer are compared in addition to equals.
     */
    private static boolean isSameColors(List<YMKPrimitiveData.Color> expectedSelection, List<YMKPrimitiveData.Color> actualSelection)
    {
        boolean allMatching = true;
        if (expectedSelection.size() != actualSelection.size())
        {
            allMatching = false;
        }
        else
        {
            for (int ei = 0; ei < expectedSelection.size(); ei++)
            {
                YMKPrimitiveData.Color expectedColor = expectedSelection.get(ei);
                YMKPrimitiveData.Color actualColor = actualSelection.get(ei);
                if (!expectedColor
                        .equals(actualColor)
                        || expectedColor.getTexture() != actualColor.getTexture()
                        || expectedColor.getIntensity() != actualColor.getIntensity()
                        || expectedColor.getShimmer() != actualColor.getShimmer())
                {
                    allMatching = false;
                    break; // no much point looping any further since one is not match
                }
            }
        }
        return allMatching;
    }

    /**
     * Sizes must match and each position must satisfy isSame; two empty lists count as equal.
     */
    private static boolean isSameEntries(List<? extends ColorEntry> before,
            List<ColorEntry> after)
    {
        if (before.size() != after.size())
        {
            return false;
        }
        for (int i = 0; i < before.size(); i++)
        {
            final ColorEntry curr = before.get(i);
            final ColorEntry last = after.get(i);
            if (!curr.isSame(last))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * The checks run on the thread pool. The first value says the colours differ from the base
     * palette, the second that the palette is custom. The original-reset button shows when colours
     * differ; the preview button shows for a custom palette that is either unedited or a different
     * palette from its base. Example: custom, edited, same guid as base gives original visible and
     * preview hidden.
     */
    private void updateResetState(@NonNull final PaletteSelection selection)
    {
        ListenableFutureTask<Pair<Boolean, Boolean>> task = ListenableFutureTask.create(() -> checkResetState(selection));
        AsyncHelper.addCallback(task, PermissionChecker.guard(PermissionChecker.forFragment(this),
                new ResultCallback2<Pair<Boolean, Boolean>>()
                {
                    @Override
                    public void onSuccess(Pair<Boolean, Boolean> pair)
                    {
                        boolean originalReset = pair.first;
                        boolean newReset = pair.second;
                        int originalResetResVisible = originalReset ? View.VISIBLE : View.GONE;
                        boolean isPreviewVisible =
                                newReset && (!originalReset || !selection.getPalette().getGuid()
                                        .equals(selection.getBasePalette().getGuid()));
                        controller.updateResetButtons(originalResetResVisible, isPreviewVisible);
                        scrollToSelection(paletteRecycler);
                    }
                }));
        AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
    }

    private Pair<Boolean, Boolean> checkResetState(@NonNull PaletteSelection selection) throws Exception
    {
        return new Pair<>(isPaletteChanged(selection), PanelDataCenter.isCustomPalette(selection.getPalette().getGuid()));
    }

    /**
     * Modes with SETUP_PERFECT_STYLE_BY_SETTING also restore the saved edit-data colours into the
     * controller and reapply the pattern with the selection's saved colours.
     */
    private void applyInitState(@NonNull Palette palette, @NonNull InitMode mode)
    {
        controller.setPalette(palette);
        paletteBrowser.select(palette);
        if (mode.setsUpPerfectStyle())
        {
            DataEditItem dataCenter = editData();
            controller.restoreColors(palette, dataCenter.getColors());
            controller.setPattern(skuUnit.getPattern(), controller.getSelection().getSavedColors());
        }
    }

    /**
     * An unknown pattern leaves the current pattern selection as it is.
     */
    private void selectPatternItem(Pattern2 patternVal)
    {
        int idx = patternAdapter.indexOfPattern(patternVal);
        if (idx >= 0)
        {
            patternAdapter.setSelectedPosition(idx);
        }
    }

    @Override
    protected io.reactivex.Completable prepareTemplate(TemplateItem item)
    {
        return runTask(skuUnit).flatMapCompletable(this::onSkuPrepared);
    }

    /**
     * Mode choice: saving data in perfect mode with a changed category gives SERIES_CHANGE, saving
     * data otherwise gives BUILD_IMAGE, and no saving data gives REENTER_PANEL, which keeps
     * history palettes. The browser is closed after the request has started or been queued.
     */
    private CompletableSource onSkuPrepared(Boolean savingData) throws Exception
    {
        colorPicker.setSkuGuid(skuUnit.getSku().getGuid());
        saveSku(skuUnit.getSku());
        syncPerfectStylePalette();
        // The built-in product's colour-count row, as the brand menu's pick shows it (onSkuSelected)
        categoryContainer.setVisibility(SkuManager2.isPerfectSku(skuUnit.getSku()) ? View.VISIBLE : View.GONE);

        //update tab layout
        boolean isShowPreview = updateCategorySelection();

        requestInit(savingData ? skuUnit.isPerfectMode() && isShowPreview ? InitMode.SERIES_CHANGE : InitMode.BUILD_IMAGE : InitMode.REENTER_PANEL);

        hideBrowser();
        return io.reactivex.Completable.complete();
    }

    /**
     * Applies the sku's palette only when the perfect-style list contains its guid.
     */
    private void syncPerfectStylePalette()
    {
        if (paletteAdapter instanceof PerfectStylePaletteAdapter)
        {
            if (((PerfectStylePaletteAdapter) paletteAdapter).indexOfGuid(skuUnit.getPalette().getGuid()) >= 0)
            {
                selectBrowserPalette(skuUnit.getPalette());
            }
        }
    }

    /**
     * Returns true when the selected category differs from the one before the rebuild and that
     * earlier one was defined. In perfect mode a custom palette maps to FAVORITE when it exists,
     * another palette maps by its sub-palette index count or else its colour count, and
     * Palette.NONE keeps the old category. Example: old COLOR_3 with five colour indexes selects
     * COLOR_5 and returns true; an old UNDEFINED always returns false.
     */
    private boolean updateCategorySelection()
    {
        PaletteCategory resetCat = currentCategory();
        initCategoryAdapter();
        initCategoryContainer();
        int idx = indexOfDefaultCategory(categoryAdapter);
        PaletteCategory cat = PaletteCategory.UNDEFINED;
        if (skuUnit.isPerfectMode())
        {
            if (skuUnit.getPalette().getData().getSourceType() == YMKPrimitiveData.SourceType.CUSTOM && categoryAdapter.indexOf(PaletteCategory.FAVORITE) >= 0)
            {
                cat = PaletteCategory.FAVORITE;
            }
            else if (skuUnit.getPalette() != Palette.NONE)
            {
                cat =
                        PaletteCategory.fromColorCount(CollectionUtils.isEmpty((Collection) skuUnit.getPalette().getColorIndexes())
                                ? skuUnit.getPalette().getData().getColorCount()
                                : skuUnit.getPalette().getColorIndexes().size());
            }
            else
            {
                cat = resetCat;
            }
            idx = indexOfCategory(categoryAdapter, cat);
        }
        categoryAdapter.setSelectedPosition(idx);
        RecyclerViewScrollUtils.scrollToPositionWhenReady(categoryRecycler, idx, true);
        return categoryAdapter.getSelectedItem().category != resetCat && resetCat != PaletteCategory.UNDEFINED;
    }

    /**
     * Starts at once when idle, or else replaces the queued request with this mode.
     */
    private void requestInit(@NonNull final InitMode mode)
    {
        if (!isInitInProgress())
        {
            startInit(mode);
        }
        else
        {
            pendingInit = new Runnable()
            {
                @Override
                public void run()
                {
                    startInit(mode);
                }
            };
        }
    }

    /**
     * The favourite category is skipped; other categories reload their palettes from the sku
     * resource in UPDATE_ITEMS mode.
     */
    @Override
    protected void onApplyComplete()
    {
        if (currentCategory() != PaletteCategory.FAVORITE)
        {
            // update palettes from sku resource
            requestInit(InitMode.UPDATE_ITEMS);
        }
    }

    /**
     * Only undo and redo reach the handler, and only after skuUnit has restored the state; the
     * subscription is tracked through addDisposable.
     */
    @Override
    public void onImageStateChanged(final ImageStateChangedEvent event)
    {
        super.onImageStateChanged(event);
        final SessionState state = event.getSessionState();
        if (!event.isUndoRedo())
        {
            // only history changes are handled here
            return;
        }
        addDisposable(skuUnit.restoreState(state)
                .subscribe(() -> handleHistoryChange(state, event), MainScheduler.ERROR_CONSUMER));
    }

    /**
     * A history state whose edit center lacks eye-shadow data resets the working sku to
     * NO_SKU_METADATA.
     */
    private void handleHistoryChange(SessionState state, ImageStateChangedEvent event) throws Exception
    {
        if (state.getDataEditCenter() != null && state.getDataEditCenter().getEyeShadow() == null)
        {
            // update the working sku with system default sku
            saveSku(SkuManager2.NO_SKU_METADATA);
        }

        boolean isShowPreview = updateCategorySelection();

        // rebuild tabs and palette items if the palette is not exist.
        boolean isRequestNetworkWhenInit = isPaletteListOutdated(event);

        // Parsed as (perfect mode and preview) or outdated list, so an outdated list forces the
        // palette-fetching history mode even outside perfect mode.
        startInit(skuUnit.isPerfectMode() && isShowPreview || isRequestNetworkWhenInit ? InitMode.HISTORY_CHANGE_FOR_PERFECT_STYLE : InitMode.HISTORY_CHANGE);

        // update sku unit
        showFromTaskResult(skuUnit);
    }

    /**
     * Any missing link in the chain yields "".
     */
    @NonNull
    private static String paletteGuidOf(SessionState state)
    {
        return state != null && state.getDataEditCenter() != null && state.getDataEditCenter().getEyeShadow() != null
                ? state.getDataEditCenter().getEyeShadow().getPaletteGuid() : "";
    }

    /**
     * True if the session state's palette is set but not in the list, or if the previous state's
     * palette is set, not custom, differs from it and is in the list. Example: "A" missing from
     * the list gives true; "A" present with the previous state on listed non-custom "B" also gives
     * true.
     */
    private boolean isPaletteListOutdated(ImageStateChangedEvent event)
    {
        String before = paletteGuidOf(event.getSessionState());
        String after = paletteGuidOf(event.getPreviousState());
        final boolean missingBefore = !TextUtils.isEmpty(before) && paletteAdapter.indexOfGuid(before) < 0;
        final boolean switchedAfter = !TextUtils.isEmpty(after) &&
                !PanelDataCenter.isCustomPalette(after) &&
                !TextUtils.equals(before, after) &&
                paletteAdapter.indexOfGuid(after) >= 0;
        return missingBefore || switchedAfter;
    }

    /**
     * Delegates to the template helper with 0 as the last argument.
     */
    protected static void applyIntensities(List<YMKPrimitiveData.Color> colorSamples, List<Integer> intensities)
    {
        TemplateConsts.IntensityHelper.applyIntensities(colorSamples, intensities, 0);
    }

    /**
     * With the activity alive and 100 or more custom palettes stored, a limit dialog is shown and
     * nothing is created. An empty id from createCustomPalette cancels the favourite and shows a
     * save error. The new palette is bound to the item and applied only when the item was the
     * palette saved in edit data.
     */
    private void addFavorite(PaletteItem paletteItem)
    {
        if (ActivityUtils.isAlive(getActivity()))
        {
            if (skuUnit.getCustomPalettes().size() >= 100)
            {
                new AlertDialog.Builder(getActivity())
                        .setDefaultStyle()
                        .setMessage(R.string.beautifier_my_palette_reach_maximum)
                        .setPositiveButton(R.string.dialog_Ok, null)
                        .show();
                return;
            }
        }
        String paletteId =
                PanelDataCenter.createCustomPalette(paletteItem.getPalette().getData(), skuUnit.getPattern().getData(), paletteItem.getSelection().getColors());
        if (ActivityUtils.isAlive(getActivity()) && TextUtils.isEmpty(paletteId))
        {
            controller.cancelFavorite();
            new AlertDialog.Builder(getActivity())
                    .setDefaultStyle()
                    .setMessage(R.string.CAF_Message_Info_Save_Error)
                    .setPositiveButton(R.string.dialog_Ok, null)
                    .show();
            return;
        }

        String before = editData().getPaletteGuid();
        String itemGuid = paletteItem.getGuid();
        String selectedPaletteGuid = paletteItem.getSelection().getPalette().getGuid();
        final boolean isSelectedPalette = TextUtils.equals(before, itemGuid) || TextUtils.equals(before, selectedPaletteGuid);

        // create new custom palette
        Palette palette = new Palette(SkuManager2.PERFECT_SKU_METADATA, paletteId);
        controller.bindPalette(palette, paletteItem);
        if (isSelectedPalette)
        {
            applyCustomPalette(palette);
        }
    }

    /**
     * Saves the palette and the controller's colours, copies the edit data into the current
     * history step, then rebuilds in SAVE_CUSTOM_PALETTE mode, which skips pattern loading.
     */
    private void applyCustomPalette(@NonNull Palette palette)
    {
        savePalette(palette);
        applyPalette(palette);
        saveColors(controller.getSelection().getColors());
        saveHistoryEditData();
        startInit(InitMode.SAVE_CUSTOM_PALETTE);
    }

    /**
     * The returned future carries the callback: on success a non-null palette is highlighted in
     * the browser, while null leaves the highlight untouched. Failures are ignored.
     */
    private ListenableFuture<Boolean> loadBrowserCategory(final Palette activePalette)
    {
        ListenableFuture<Boolean> future = paletteBrowser.loadCategory(currentCategory());
        future = AsyncHelper.addCallback(future, PermissionChecker.guard(PermissionChecker.forFragment(this), new ResultCallback2<Boolean>()
        {
            @Override
            public void onSuccess(Boolean result)
            {
                if (activePalette != null)
                {
                    paletteBrowser.select(activePalette);
                }
            }

            @Override
            public void onFailure(Throwable t)
            {

            }
        }));
        return future;
    }

    /**
     * Writes only when the current image state has a session with an edit center.
     */
    private void saveHistoryEditData()
    {
        StatusManager sm = StatusManager.getInstance();
        SessionController statusMgr = sm.getCurrentImageState();
        // store current edit data on the current history step
        if (statusMgr.getSessionState() != null && statusMgr.getSessionState().getDataEditCenter() != null)
        {
            statusMgr.getSessionState().getDataEditCenter().setEyeShadow(getEditCenter().getEyeShadow());
        }
    }

    private void onUnfavorite()
    {
        String guid = editData().getPaletteGuid();
        refreshFavorite(guid);
    }

    /**
     * The refresh result is handled on Android's main thread; errors go to the shared error
     * consumer.
     */
    private void refreshFavorite(final String guid)
    {
        PanelDataCenter.refreshPalette(guid, true)
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe((io.reactivex.functions.Consumer<Boolean>) folderExisted -> onFavoriteRefreshed(guid, folderExisted), MainScheduler.ERROR_CONSUMER);
    }

    /**
     * If the palette is still listed it is saved again, rebound in the controller and highlighted
     * in the browser; the browser entry is updated in either case.
     */
    private void onFavoriteRefreshed(String guid, Boolean folderExist) throws Exception
    {
        int paletteIdx = paletteAdapter.indexOfGuid(guid);
        if (paletteIdx >= 0)
        {
            PaletteItem item = (PaletteItem) paletteAdapter.getItem(paletteIdx);
            Palette palette = item.getPalette();
            savePalette(palette);
            controller.bindPalette(palette, item);
            paletteBrowser.select(palette);
        }
        paletteBrowser.updatePalette(guid);
    }

    /**
     * Errors pass through to the subscriber, which closes the busy session in doFinally.
     */
    private Observable<Boolean> refreshPaletteAndReselect(final String guid)
    {
        return PanelDataCenter.refreshPalette(guid, true)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .map(folderExisted -> reselectPalette(guid, folderExisted));
    }

    /**
     * Only the perfect-style list is stepped; the folder flag passes through unchanged.
     */
    private Boolean reselectPalette(String paletteId, Boolean folderExisted) throws Exception {
        if (paletteAdapter instanceof PerfectStylePaletteAdapter) {
            PerfectStylePaletteAdapter adapter = (PerfectStylePaletteAdapter) paletteAdapter;
            int paletteIdx = adapter.indexOfGuid(paletteId);
            if (paletteIdx >= 0) {
                PaletteStepper stepper = new PaletteStepper(adapter, paletteIdx) {
                    @Override
                    void onPaletteChosen(int newPaletteIdx) {
                        selectPalette(newPaletteIdx);
                    }
                };
                stepper.run();
            }
        }
        return folderExisted;
    }

    /**
     * A null view is ignored; the adapter must be an ItemEventAdapter.
     */
    private static void scrollToSelection(RecyclerView view)
    {
        if (view != null)
        {
            RecyclerViewScrollUtils.smoothScrollToPosition(view, ((ItemEventAdapter) view.getAdapter()).getSelectedPosition());
        }
    }

    @Override
    public SkuPanel.SkuPanelListener getSkuPanelMode()
    {
        return skuPanelListener;
    }

    /**
     * Result of the save* helpers; isSuccess is true only for MODIFIED, and callers OR these
     * results to decide whether to apply.
     */
    private enum SavingResult
    {
        UNCHANGED(false),
        MODIFIED(true);

        private final boolean isSuccess;

        SavingResult(boolean isSuccess)
        {
            this.isSuccess = isSuccess;
        }

        public boolean isSuccess()
        {
            return isSuccess;
        }
    }
    /**
     * Flags per mode steer startInit and buildItems: FETCH_PALETTE forces a palette rebuild,
     * FETCH_PATTERN loads patterns and ends init in the callback, DO_APPLY makes the pattern
     * callback save and apply, DO_NOT_CHANGE_TAB keeps the current tab, and ON_HISTORY_CHANGE
     * keeps palettes missing from the list.
     */
    private enum InitMode
    {
        BUILD_IMAGE(Flag.FETCH_PATTERN, Flag.DO_APPLY, Flag.RESET_PERFECT_STYLE_UNIT),
        SAVE_CUSTOM_PALETTE(Flag.SETUP_PERFECT_STYLE_BY_SETTING, Flag.RESET_PERFECT_STYLE_UNIT),
        REENTER_PANEL(Flag.FETCH_PATTERN, Flag.SETUP_PERFECT_STYLE_BY_SETTING, Flag.RESET_PERFECT_STYLE_UNIT, Flag.ON_HISTORY_CHANGE),
        HISTORY_CHANGE(Flag.FETCH_PATTERN, Flag.SETUP_PERFECT_STYLE_BY_SETTING, Flag.RESET_PERFECT_STYLE_UNIT, Flag.DO_NOT_CHANGE_TAB, Flag.ON_HISTORY_CHANGE),
        HISTORY_CHANGE_FOR_PERFECT_STYLE(Flag.FETCH_PALETTE, Flag.FETCH_PATTERN, Flag.SETUP_PERFECT_STYLE_BY_SETTING, Flag.RESET_PERFECT_STYLE_UNIT, Flag.DO_NOT_CHANGE_TAB, Flag.ON_HISTORY_CHANGE),
        UPDATE_ITEMS(Flag.FETCH_PALETTE, Flag.FETCH_PATTERN, Flag.DO_NOT_CHANGE_TAB),
        SERIES_CHANGE(Flag.FETCH_PALETTE, Flag.FETCH_PATTERN, Flag.DO_APPLY, Flag.RESET_PERFECT_STYLE_UNIT);

        private final Set<Flag> flags;

        public final boolean fetchesPalette()
        {
            return flags.contains(Flag.FETCH_PALETTE);
        }

        public final boolean fetchesPattern()
        {
            return flags.contains(Flag.FETCH_PATTERN);
        }

        public final boolean appliesStyle()
        {
            return flags.contains(Flag.DO_APPLY);
        }

        public final boolean setsUpPerfectStyle()
        {
            return flags.contains(Flag.SETUP_PERFECT_STYLE_BY_SETTING);
        }

        public final boolean resetsPerfectStyleUnit()
        {
            return flags.contains(Flag.RESET_PERFECT_STYLE_UNIT);
        }

        public final boolean keepsTab()
        {
            return flags.contains(Flag.DO_NOT_CHANGE_TAB);
        }

        public final boolean followsHistory()
        {
            return flags.contains(Flag.ON_HISTORY_CHANGE);
        }

        /**
         * EnumSet.of(first, rest) needs at least one flag, which is why the first flag is a
         * separate parameter.
         */
        InitMode(@NonNull Flag flag, @NonNull Flag... flags)
        {
            this.flags = EnumSet.of(flag, flags);
        }

        private enum Flag
        {
            FETCH_PALETTE,
            FETCH_PATTERN,
            DO_APPLY,
            SETUP_PERFECT_STYLE_BY_SETTING,
            RESET_PERFECT_STYLE_UNIT,
            DO_NOT_CHANGE_TAB,
            ON_HISTORY_CHANGE
        }
    }

    /**
     * Shared base for the palette and pattern callbacks; the busy session opened by the caller is
     * closed in onComplete.
     */
    private abstract static class FetchCallback<Result> extends ResultCallback2<Result>
    {
        final InitMode mode;
        private final BusySession busySession;

        FetchCallback(InitMode mode, BusySession busySession)
        {
            this.mode = mode;
            this.busySession = busySession;
        }

        @Override
        public void onComplete()
        {
            busySession.close();
        }
    }

    /**
     * Tab order is colour then pattern, matching the flipper's child indexes. The browser button
     * belongs to these tabs, and its visibility and clickability are set from the tab callbacks.
     */
    private abstract static class EyeShadowTabs extends
                                           FeatureTabUnit
    {
        private final View tabContainer;
        private final FeatureTabUnit.ColorTab colorTab;
        private final FeatureTabUnit.PatternTab patternTab;
        private final List<FeatureTabUnit.Tab> tabList;
        private final View browserButton;

        EyeShadowTabs(@NonNull View parent)
        {
            super(parent);
            tabContainer = parent.findViewById(R.id.tabContainerView);
            colorTab = new FeatureTabUnit.ColorTab()
            {
                @Override
                public void onTabSelected(View v, int idx, boolean fromUser)
                {
                    EyeShadowTabs.this.onColorTabSelected(v, idx, fromUser);
                }

                @Override
                protected String getFeatureTabName() {
                    return FeatureTabUnit.FeatureTab.PALETTE.getValue();
                }
            };
            patternTab = new FeatureTabUnit.PatternTab()
            {
                @Override
                public void onTabSelected(View v, int idx, boolean fromUser)
                {
                    EyeShadowTabs.this.onPatternTabSelected(v, idx, fromUser);
                }
            };
            tabList = Arrays.asList(colorTab, patternTab);
            browserButton = parent.findViewById(R.id.openPaletteBrowserBtn);
            // Field initialisers run before the rest of the constructor body, so the listener is
            // already set here.
            browserButton.setOnClickListener(browserButtonListener);
        }

        View.OnClickListener browserButtonListener = new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                onBrowserButtonClick(v);
            }
        };

        final void setTabContainerVisibility(int visibility)
        {
            tabContainer.setVisibility(visibility);
        }


        void setBrowserButtonVisible(boolean visible)
        {
            browserButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        void setBrowserButtonClickable(boolean visible)
        {
            browserButton.setClickable(visible);
        }

        @Override
        protected List<FeatureTabUnit.Tab> getTabs()
        {
            return tabList;
        }
        abstract void onColorTabSelected(View v, int idx, boolean fromUser);
        abstract void onPatternTabSelected(View v, int idx, boolean fromUser);
        abstract void onBrowserButtonClick(View v);
    }

    /**
     * colorCount drives both the palette query and fromColorCount; FAVORITE uses 0 and UNDEFINED
     * uses -1 with empty strings.
     */
    enum PaletteCategory
    {
        UNDEFINED(-1, "", 0, ""),
        FAVORITE(0, SkuTemplateUtils.getAssetPath("img_favorite_color.png"), R.string.eye_shadow_category_favorite, "Eyeshadow_favorite_color"),
        COLOR_5(5, SkuTemplateUtils.getAssetPath("img_5color.png"), R.string.eye_shadow_category_5_colors, "Eyeshadow_5color"),
        COLOR_4(4, SkuTemplateUtils.getAssetPath("img_4color.png"), R.string.eye_shadow_category_4_colors, "Eyeshadow_4color"),
        COLOR_3(3, SkuTemplateUtils.getAssetPath("img_3color.png"), R.string.eye_shadow_category_3_colors, "Eyeshadow_3color"),
        COLOR_2(2, SkuTemplateUtils.getAssetPath("img_2color.png"), R.string.eye_shadow_category_2_colors, "Eyeshadow_2color"),
        COLOR_1(1, SkuTemplateUtils.getAssetPath("img_1color.png"), R.string.eye_shadow_category_1_colors, "Eyeshadow_1color");


        /**
         * Runs after all constants exist and picks the first with three colours, COLOR_3; with no
         * such constant, class loading fails with AssertionError.
         */
        static final PaletteCategory DEFAULT = findDefault();

        private static PaletteCategory findDefault()
        {
            for (PaletteCategory cat : PaletteCategory.values())
            {
                // default provide three as default category
                if (cat.colorCount == 3)
                {
                    return cat;
                }
            }
            throw new AssertionError();
        }

        public final int colorCount;  // Number of color associated with the palette
        public final String imagePath;
        @StringRes public final int textRes;
        public final String eventName;

        PaletteCategory(int colorCount, String imagePath, @StringRes int textId, String eventName)
        {
            this.colorCount = colorCount;
            this.imagePath = imagePath;
            this.textRes = textId;
            this.eventName = eventName;
        }

        /**
         * Example: 4 gives COLOR_4, 6 gives UNDEFINED, and 0 gives FAVORITE.
         */
        public static PaletteCategory fromColorCount(int colorCount)
        {
            for (PaletteCategory category : values())
            {
                if (category.colorCount == colorCount)
                {
                    return category;
                }
            }
            return UNDEFINED;
        }
    }

    /**
     * Receives colour picker and controller callbacks and turns them into edit-data writes,
     * palette saves and compare previews.
     */
    private final class ColorHostImpl extends ColorPickerHost.Callback implements EyeShadowController.ColorHost
    {
        ColorPickerUnit.EditCompareHandler compareHandler = new ColorPickerUnit.EditCompareHandler(EyeShadowPanel.this);

        /**
         * With sub-palette indexes, entries are rebuilt from the palette's stored colours and
         * intensities. The loop runs over the intensities: indexes [1, 3], four colours and
         * intensities [40, 70, 90] set colour 1 to 40 and colour 3 to 70, and skip the third
         * intensity. Without indexes the given samples are saved directly. Either way a forced
         * full apply follows.
         */
        @Override
        public void onColorsChanged(List<YMKPrimitiveData.Color> color_samples)
        {
            Pattern2 pattern = skuUnit.getPattern();
            Palette palette = skuUnit.getPalette();

            if (!CollectionUtils.isEmpty(palette.getColorIndexes()))
            {
                List<YMKPrimitiveData.Color> colors = PanelDataCenter.getColors(palette.getData());
                for (int i = 0; i < palette.getData().getIntensities()
                        .size(); i++)
                {
                    if (i < palette.getColorIndexes()
                            .size() && palette.getColorIndexes()
                            .get(i) < colors.size())
                    {
                        colors.get(palette.getColorIndexes().get(i))
                                .setIntensity(palette.getData().getIntensities().get(i));
                    }
                }
                List<ColorEntry> entries = new ArrayList<>();
                for (int i = 0; i < palette.getColorIndexes()
                        .size(); i++)
                {
                    if (palette.getColorIndexes()
                            .get(i) < colors.size())
                    {
                        entries.add(
                                new ColorEntry(
                                        pattern.getGuid(), palette.getGuid(), palette.getColorIndexes().get(i), i, colors));
                    }
                }
                saveEntries(entries);
            }
            else
            {
                saveColors(color_samples);
            }
            // update edit data, Force apply, color changed.
            applyEdit(true, true);
        }

        /**
         * The entry at the picker's selected index must exist. Its colour at its own colour index
         * is tracked before the save completable is returned.
         */
        @Override
        public io.reactivex.Completable onApply()
        {
            Palette palette = skuUnit.getPalette();
            EyeShadowData data = editData();
            ColorEntry entry =
                    data.getEntries().get(colorPicker.getSelectedIndex());
            ColorEventTracker.getInstance()
                    .trackApply(palette.getSkuGuid(), palette.getGuid(), entry.getColorIndex(), entry.getColors().get(entry.getColorIndex()));
            return buildSaveCompletable();
        }

        @Override
        public void onOpen()
        {
            this.loadSampleSet();
        }

        @Override
        public void onRefresh()
        {
            paletteAdapter.notifyItemsChanged();
        }

        /**
         * Re-selecting the current index is skipped so the picker is not reset.
         */
        @Override
        public void onColorSelected(int index)
        {
            if (colorPicker.getSelectedIndex() == index)
            {
                return;
            }
            colorPicker.setSelectedIndex(index);
        }

        /**
         * Tracking uses the sub-palette index when there is one, else the position. The chain
         * applies the stored colours (if any), saves, reapplies them on the main thread and marks
         * them applied, then writes stored samples into the palette and deletes them; the busy
         * session closes whatever the outcome.
         */
        @Override
        public void onReset()
        {
            Palette palette = skuUnit.getPalette();
            Pattern2 pattern = skuUnit.getPattern();
            EyeShadowData editData = buildEditData().getEyeShadow();
            List<YMKPrimitiveData.Color> colors = editData.getColors();
            BusySession session = getBusySession();
            for (int i = 0; i < colors.size(); i++)
            {
                int index = !TextUtils.isEmpty(palette.getSubPaletteId()) ? palette.getColorIndexes().get(i) : i;
                ColorEventTracker.getInstance()
                        .trackReset(palette.getSkuGuid(), palette.getGuid(), index, colors.get(i));
            }

            addDisposable(io.reactivex.Completable.defer((Callable<CompletableSource>) () -> {
                if (!CollectionUtils.isEmpty(colors))
                {
                    applyEditData(editData);
                    return buildSaveCompletable().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .andThen(io.reactivex.Completable.fromRunnable((Runnable) () -> applyColors(colors, palette, pattern)));
                }
                return io.reactivex.Completable.complete();
            })
            .andThen(io.reactivex.Completable.defer((Callable<CompletableSource>) () -> loadSamples(palette)))
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .doFinally(session::close)
            .subscribe(() -> deleteSamples(palette), MainScheduler.ERROR_CONSUMER));
        }

        private void applyColors(List<YMKPrimitiveData.Color> colors, Palette palette, Pattern2 pattern)
        {
            onColorsChanged(colors);
            CustomColorStore.getInstance().markApplied(palette.getGuid(), pattern.getGuid(), palette.getSubPaletteId());
        }

        /**
         * Maybe.fromCallable completes empty when the store has no entry, and flatMapCompletable
         * then completes without writing anything.
         */
        private CompletableSource loadSamples(Palette palette) throws Exception
        {
            return io.reactivex.Maybe.fromCallable(() -> CustomColorStore.getInstance()
                        .getEntry(palette.getGuid(), palette.getSubPaletteId()))
                    .flatMapCompletable(this::convertSamples);
        }

        private CompletableSource convertSamples(CustomColorStore.Entry samples) throws Exception
        {
            return PanelDataCenter.updatePaletteColors(samples.getPaletteGuid(), samples.getPatternGuid(),
                    PanelDataCenter
                            .toColorList(samples.getColors()));
        }

        private void deleteSamples(Palette palette) throws Exception
        {
            CustomColorStore.getInstance()
                    .removeEntries(palette.getGuid(), palette.getSubPaletteId());
        }

        /**
         * Both SkuItemGuid and PaletteGuid carry the palette data's guid.
         */
        @Override
        public void onOpenCamera() {
            YMKPrimitiveData.ColorSample colorSample = skuUnit.getPalette().getData();
            YMKPrimitiveData.Pattern pattern = skuUnit.getPattern().getData();
            // jump to camera activity
            startActivity(new Intent(getContext(), CameraActivity.class)
                    .putExtra(getResources().getString(R.string.BACK_TARGET_FINISH), true)
                    .putExtra("SkuType", getBeautyMode().getFeatureType().toString())
                    .putExtra("SkuGuid", skuUnit.getSku().getGuid())
                    .putExtra("SkuItemGuid", colorSample.getGuid())
                    .putExtra("PatternGuid", pattern.getGuid())
                    .putExtra("PaletteGuid", colorSample.getGuid())
                    .putExtra("subPalette", skuUnit.getPalette().getSubPaletteId()));

        }

        @Override
        public void onCompareStart() {
            this.compareHandler.show(colorPicker, buildEditData());
        }

        @Override
        public void onCompareEnd() {
            this.compareHandler.hide(colorPicker);
        }

        // build complete task to apply color samples and make palette changes
        io.reactivex.Completable buildSaveCompletable()
        {
            // Save current selection for later use.
            if (controller.hasSelection())
            {
                List<YMKPrimitiveData.Color> colorSamples = colorPicker.getColors();
                controller.setSelectedColorIndex(colorPicker.getSelectedIndex());
                controller.setSelectedColors(colorSamples);
            }

            List<YMKPrimitiveData.Color> colors = colorPicker.getColors();
            YMKPrimitiveData.ColorSample colorSample = skuUnit.getPalette().getData();
            YMKPrimitiveData.Pattern pattern = skuUnit.getPattern().getData();
            List<YMKPrimitiveData.Color> originalColors = PanelDataCenter.getColors(colorSample);

            skuUnit.setPalette(currentPalette());

            if (!TextUtils.isEmpty(skuUnit.getPalette().getSubPaletteId()))
            {
                List<Integer> indices = skuUnit.getPalette().getColorIndexes();
                for (int i = 0; i < colors.size(); i++)
                {
                    if (i < indices.size())
                    {
                        originalColors.set(indices.get(i), colors.get(i));
                    }
                }
                colorSample.setColorIndexes(indices);
            }
            else
            {
                originalColors = colors;
            }
            colorSample.setColors(originalColors);
            if (paletteAdapter.isEditable(paletteAdapter.getSelectedPosition()) &&
                    paletteAdapter instanceof EyeShadowPaletteAdapter)
            {
                ((EyeShadowPaletteAdapter) paletteAdapter).updateColors(originalColors, colorSample.getGuid());
            }

            // update intensities
            List<Integer> intensities = new ArrayList<>();
            for (YMKPrimitiveData.Color color : colors)
            {
                intensities.add(color.getIntensity());
            }
            colorSample.setIntensities(intensities);
            return PanelDataCenter.savePalette(skuUnit.getPalette().getData(), pattern,
                    getEditCenter().getImageId(), getBeautyMode());
        }

        /**
         * Built from the current edit center; when stored custom colours exist, every entry is
         * rebuilt with those colours and keeps its pattern, palette, index and position. Without
         * them the copy is returned as is.
         */
        DataEditCenter buildEditData()
        {
            YMKPrimitiveData.ColorSample colorSample = skuUnit.getPalette().getData();
            YMKPrimitiveData.Pattern pattern = skuUnit.getPattern().getData();
            DataEditCenter newDataCenter = new DataEditCenter(getEditCenter());
            List<YMKPrimitiveData.Color> colors =
                    CustomColorStore.getInstance().getColors(colorSample.getGuid(), pattern.getGuid(),
                            skuUnit.getPalette().getSubPaletteId());
            // use new colors.
            if (!CollectionUtils.isEmpty(colors))
            {
                EyeShadowData data = newDataCenter.getEyeShadow();
                List<ColorEntry> entries = new ArrayList<>();
                for (ColorEntry entry : data.getEntries())
                {
                    entries.add(
                            new ColorEntry(
                                    entry.getPatternGuid(), entry.getPaletteGuid(),
                                    entry.getColorIndex(), entry.getPosition(), colors));
                }
                data.setEntries(entries);
                newDataCenter.setEyeShadow(data);
            }
            return newDataCenter;
        }

        /**
         * Does nothing without edit data or when the store already holds samples for this palette,
         * pattern and sub-palette. The first entry must exist, since its colours seed the new set.
         */
        void loadSampleSet()
        {
            // load the color sample set of the current palette into the picker
            EyeShadowData editData =
                    getEditCenter()
                            .getEyeShadow();
            if (editData == null)
            {
                return;
            }

            // no execution if we have sample set for this palette.
            if (CustomColorStore.getInstance().contains(editData.getPaletteGuid(),
                    editData.getPatternGuid(), skuUnit.getPalette().getSubPaletteId()))
            {
                return;
            }

            CustomColorStore.Entry sampleSet = CustomColorStore.getInstance().getEntry(editData.getPaletteGuid(), skuUnit.getPalette().getSubPaletteId());
            ImmutableList.Builder<YMKPrimitiveData.Color> copiedColors = ImmutableList.builder();
            // Colours stored for the palette under any pattern are copied, each taking the
            // intensity of the same position in the first entry's colours.
            if (sampleSet != null)
            {
                // copy the saved colors but keep the intensity from the edit data
                for (int ci = 0; ci < sampleSet.getColors()
                        .size(); ci++)
                {
                    YMKPrimitiveData.Color colorSample = new YMKPrimitiveData.Color(sampleSet.getColors().get(ci));
                    colorSample.setIntensity(editData.getEntries()
                                          .get(0)
                                          .getColors()
                                          .get(ci)
                                          .getIntensity());
                    copiedColors.add(colorSample);
                }
            }
            else
            {
                // init with preset colors
                List<YMKPrimitiveData.Color> presetColors =
                        new ArrayList<>(editData.getEntries()
                                                .get(0)
                                                .getColors());

                // Since the color sample set is empty, we can only iterator over edit data and read the color sample if it exist.
                for (ColorEntry entry : editData.getEntries())
                {
                    if (!ColorEventTracker.getInstance()
                            .isAdjusted(skuUnit.getPalette().getSkuGuid(), skuUnit.getPalette().getGuid(), entry.getColorIndex()))
                    {
                        presetColors.set(entry.getColorIndex(), entry.getColors()
                                .get(entry.getColorIndex()));
                        continue;
                    }
                    YMKPrimitiveData.Color savedColor = ColorEventTracker.getInstance()
                            .getPickedColor(skuUnit.getPalette().getSkuGuid(), skuUnit.getPalette().getGuid(), entry.getColorIndex());
                    if (savedColor != null)
                    {
                        // copy the saved color but keep the intensity from the edit data
                        YMKPrimitiveData.Color savedColorCopy = new YMKPrimitiveData.Color(savedColor);
                        savedColorCopy.setIntensity(entry.getColors()
                                                  .get(entry.getColorIndex())
                                                  .getIntensity());
                        presetColors.set(entry.getColorIndex(), savedColorCopy);
                    }
                    else
                    {
                        presetColors.set(entry.getColorIndex(), entry.getColors()
                                .get(entry.getColorIndex()));
                    }
                }
                copiedColors.addAll(presetColors);
            }
            // create sample set from selected state.
            sampleSet = new CustomColorStore.Entry.Builder().setBeautyMode(getBeautyMode())
                    .setPaletteGuid(editData.getPaletteGuid())
                    .setPatternGuid(editData.getPatternGuid())
                    .setSubPaletteGuid(skuUnit.getPalette().getSubPaletteId())
                    .setColors(copiedColors.build())
                    .build();
            CustomColorStore.getInstance().save(sampleSet);
        }
    }

    /**
     * Handles both explicit palette picks and applies coming from the controller.
     */
    private final class SelectionHandler implements EyeShadowController.ApplyListener, EyeShadowController.SelectionListener
    {
        @Override
        public void onPaletteSelected(@NonNull PaletteSelection selection)
        {
            // A fresh pick is saved and then applied with force and a full history update.
            prepareSelection(selection);
            applyEdit(true, true);
        }

        /**
         * The pattern cell is reselected, colours are saved before the base palette, and the
         * selected list item is rebound with its reset buttons refreshed.
         */
        private void prepareSelection(@NonNull PaletteSelection selection)
        {
            clearYmkApply();
            selectPatternItem(skuUnit.getPattern());
            saveColors(selection.getColors());
            savePalette(selection.getBasePalette());
            if (paletteAdapter.hasSelection())
            {
                final PaletteItem item =
                        (PaletteItem) paletteAdapter.getSelectedItem();
                controller.bindPalette(item.getPalette(), item);
                updateResetState(item.getSelection());
            }
        }

        @Override
        public void onPaletteApplied(@NonNull PaletteSelection result, boolean changed, boolean sameBase)
        {
            // Unchanged results do nothing. Changed results are applied without force, and a full
            // history update happens only when the base palette changed.
            if (changed)
            {
                prepareSelection(result);
                applyEdit(false, !sameBase);
            }
        }
    }

    /**
     * Removes one palette and fixes the selection afterwards. Guids are captured before removal
     * because positions shift after it, then looked up again.
     */
    private abstract static class PaletteStepper implements Runnable
    {
        private String replacementGuid;
        private String activeGuid;
        private final PerfectStylePaletteAdapter adapter;
        private final int position;

        PaletteStepper(@NonNull PerfectStylePaletteAdapter adapter, int palettePosition)
        {
            this.adapter = adapter;
            this.position = palettePosition;
        }

        @Override
        public final void run()
        {
            prepare();
            adapter.removeItem(position);
            applySelection();
        }

        private void prepare()
        {
            if (adapter.hasSelection())
            {
                int activePalette = adapter.getSelectedPosition();
                if (position == activePalette)
                {
                    pickReplacement();
                }
                else if (position < activePalette)
                {
                    activeGuid = adapter.getSelectedItem().getGuid();
                }
            }
        }

        /**
         * Order of preference: the next item, then the previous one unless it is the default
         * position, then the default position unless it is the item being removed; otherwise no
         * replacement is chosen.
         */
        private void pickReplacement()
        {
            if (position + 1 < adapter.getItemCount())
            {
                replacementGuid = adapter.getItem(position + 1).getGuid();
            }
            else if (position - 1 >= 0 && !adapter.isDefaultPosition(position - 1))
            {
                replacementGuid = adapter.getItem(position - 1).getGuid();
            }
            else if (!adapter.isEmpty() && adapter.getDefaultPosition() != position)
            {
                replacementGuid = adapter.getItem(adapter.getDefaultPosition()).getGuid();
            }
        }

        private void applySelection()
        {
            if (replacementGuid != null)
            {
                onPaletteChosen(adapter.indexOfGuid(replacementGuid));
            }
            else if (!TextUtils.isEmpty(activeGuid))
            {
                int newIdx = adapter.indexOfGuid(activeGuid);
                adapter.setSelectedPosition(newIdx);
            }
        }

        abstract void onPaletteChosen(int newPaletteIndex);
    }

    private final class PatternFetchCallback extends FetchCallback<List<PatternItem>>
    {
        PatternFetchCallback(InitMode mode, BusySession busySession)
        {
            super(mode, busySession);
        }

        @Override
        public void onSuccess(@Nullable List<PatternItem> patternList)
        {
            rebuildPatternViews();
            if (patternList == null || patternList.isEmpty())
            {
                endInit();
                return;
            }

            patternAdapter.setItems(patternList);
            String patternName = mode.appliesStyle() ? skuUnit.getPattern().getGuid() : editData().getPatternGuid();

            // corresponding pattern associated with palette
            int patternIdx = patternAdapter.indexOfGuid(patternName);
            Pattern2 newPattern;
            if (patternIdx >= 0 && paletteAdapter.isPatternEnabled())
            {
                patternAdapter.setSelectedPosition(patternIdx);
                PatternItem item = patternAdapter.getSelectedItem();
                newPattern = item.getPattern();
                scrollToSelection(patternRecycler);
            }
            else
            {
                newPattern = Pattern2.NONE;
                skuUnit.setPattern(newPattern);
                patternAdapter.clearSelection();
            }

            if (skuUnit.isPerfectMode())
            {
                List<YMKPrimitiveData.Color> colors = mode.setsUpPerfectStyle()
                        ? controller.getSelection().getSavedColors() : null;
                controller.setPattern(newPattern, colors);
                applyPaletteFromSku(skuUnit.getSku());

                updateResetState(controller.getSelection());
            }
            updateTabVisibility(true);
            if (mode.appliesStyle())
            {
                applyPaletteAndPattern();
            }
            endInit();
        }

        private void rebuildPatternViews()
        {
            initPatternAdapter();
            initPatternRecycler();
        }

        /**
         * Failures are logged and end the build, so a deferred requestInit can start.
         */
        @Override
        public void onFailure(Throwable t)
        {
            Log.error("EyeShadowPanel", "PatternFetchCallback", t);
            endInit();
        }
    }

    private final class PaletteFetchCallback extends FetchCallback<List<Palette>>
    {
        PaletteFetchCallback(InitMode mode, BusySession busySession)
        {
            super(mode, busySession);
        }

        /**
         * An empty or null list ends the build without touching the adapter; otherwise the list is
         * installed and buildItems continues, ending the build itself or through the pattern
         * callback.
         */
        @Override
        public void onSuccess(@Nullable List<Palette> paletteList)
        {
            if (paletteList == null || paletteList.isEmpty())
            {
                endInit();
                return;
            }
            paletteAdapter.setItems(paletteList);
            buildItems(mode);
        }

        /**
         * Failures are logged and end the build, so a deferred requestInit can start.
         */
        @Override
        public void onFailure(Throwable t)
        {
            Log.error("EyeShadowPanel", "PaletteFetchCallback", t);
            endInit();
        }
    }

}
