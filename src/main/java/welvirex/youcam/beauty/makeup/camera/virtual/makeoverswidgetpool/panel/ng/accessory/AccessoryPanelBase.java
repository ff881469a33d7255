/*
 * Drives an accessory editing panel: it loads the SKU unit's patterns off the main thread into a
 * pattern list, loads the selected pattern's color masks into a color list, sets the chosen mask
 * on the shared Stylist and sends beautifier style requests to preview or apply the result.
 * skuController, patternAdapter, colorAdapter, the previewing flag and firstLoad are shared by
 * these paths. initViews must run first, because it creates skuController, and a reload must
 * finish before any pattern lookup, because createPatternAdapter is what creates patternAdapter.
 * Undo and redo restore the SKU unit's state, prepare the engine, reload the patterns, then reload
 * the colors and reselect the stored mask. Subclasses supply the mask, panel key, settings, viewer
 * reset and apply hooks.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.accessory;

import com.pf.common.rx.MainScheduler;
import com.pf.common.rx.RxObservers;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.PermissionChecker;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.cyberlink.youcammakeup.jniproxy.AccessoryPlacement;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.concurrent.ResultCallback2;
import com.pf.common.rx.hangup.RxHangUpCompletable;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.AppSchedulers;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.beautifier.BeautifierHolder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKApplyBaseEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.BeautifierTaskInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.Stylist;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.VenusHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.panzoomviewer.ImageViewer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.ImageStateChangedEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.SessionState;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.TemplateItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.BusySession;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.FeatureTabUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.ModeToolbar;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.RecyclerViewScrollUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.UnitFilter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.DownloadUseUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.accessorypreviewview.AccessoryDrawingCtrl;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.accessorypreviewview.AccessoryView;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.FragmentSkuListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.EditingSessionPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar.TopToolBar;

import widget.BarrierView;
import widget.dialogs.BusyIndicatorDialog;

/**
 * Subclasses fill in the abstract hooks; every other step is shared here and uses the singleton
 * Stylist, the per-type AccessoryDrawingCtrl instances and this panel's adapters.
 */
abstract class AccessoryPanelBase extends EditingSessionPanel
{
    // internal data
    SkuUnit2 skuController;
    /**
     * Set false when the user changes the pattern, the color or the placement. While it is false,
     * applyCurrent adds an apply step and applyChanges runs the full apply before the global task.
     * Both of those set it to true.
     */
    private boolean previewing;

    /**
     * Holds patternAdapter once createPatternAdapter has run; the tab listener and selection code
     * scroll it by adapter position.
     */
    private RecyclerView patternRecyclerView;
    /**
     * A new adapter replaces this one on each reload whose openAllCategories is false; a reload
     * with true reuses it. It stays null until the first reload.
     */
    private AccessoryPatternAdapter patternAdapter;
    private RecyclerView colorRecyclerView;
    /**
     * Rebuilt by setupColorAdapter on each loadColors, but only when the activity passes its
     * check; otherwise the previous adapter stays.
     */
    private AccessoryColorAdapter colorAdapter;
    /**
     * Shown only while shouldShowMoreButton holds; a click opens the download page.
     */
    private ModeToolbar moreButtonMenu;

    // internal views
    private ViewFlipper categoryFlipper;
    private FeatureTabUnit featureTabUnit;
    /**
     * The pattern tab; onPatternsLoaded selects it after each load so the list scrolls to the new
     * selection.
     */
    private FeatureTabUnit.Tab featureTabListener;

    // engine data
    protected final Stylist stylist = Stylist.getInstance();
    /**
     * A null result makes applyPatternMask fall back to the first mask in the pattern's template
     * data.
     */
    abstract YMKPrimitiveData.Mask getMask();

    @Override
    public SkuPanel.SkuPanelListener getSkuPanelMode()
    {
        // Returns the listener created with the panel, whose getSkuUnit reads skuController only
        // when it is called.
        return skuPanelListener;
    }
    /**
     * An empty key makes loadPattern select the SKU controller's current item instead.
     */
    abstract String getPanelKey();

    // status
    private boolean firstLoad = true;
    /**
     * Built when the panel is constructed; skuController is still null until initSkuPanel runs.
     */
    private final SkuPanel.SkuPanelListener skuPanelListener = new AccessoryPanelSkuListener(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.panel_accessory, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // initViews reads views of the host activity such as the top toolbar, so it runs only
        // after super has attached the panel.
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    /**
     * Resets the viewer and the stylist state, redraws the accessories and marks the panel applied
     * with preview on. With resetSkuSelection it also restores the stylist pattern that matches
     * the selected SKU.
     */
    private void resetPanel(boolean resetSkuSelection)
    {
        resetViewer();
        // Restores the stylist state before committing it, so the committed style is the restored
        // one.
        stylist.restoreState();
        stylist.commitStyle();
        refreshAccessoryDrawing();
        
        // Only when no saved settings exist does every accessory type of the mode leave editing
        // mode.
        if (getDataEditCenterSettings() == null)
        {
            for (AccessoryDrawingCtrl.AccessoryType type : AccessoryDrawingCtrl.getAccessoryTypes(getBeautyMode()))
                AccessoryDrawingCtrl.getInstance(type).setEditing(false);
        }
        
        setApplied(true);
        stylist.setPreviewEnabled(true);

        if (resetSkuSelection)
        {
            String sku = skuController.getSelectedItem().getGuid();
            int selection = patternAdapter.indexOfGuid(sku);
            // A guid missing from the list (index -1) leaves the stylist pattern and the compare
            // button as they were.
            if(selection != -1)
            {
                AccessoryPatternAdapter.PatternItemHolder item = patternAdapter.getItem(selection);
                Stylist.getInstance().setPattern(item.getSkuItem());
                updateCompareButton();
            }
        }
    }

    /**
     * The guard requires at least one mask with a non-null first entry; it then sets the mask at
     * index, for example the third mask for index 2.
     */
    private void applyMaskAt(String sku, PanelDataCenter.TemplateData maskData, int index)
    {
        if (maskData != null && maskData.getMaskCount() > 0 && maskData.getMask(0) != null)
        {
            stylist.setMask(sku, maskData.getMask(index));
        }
    }

    /**
     * With a panel key, that key is recorded in StatusManager and selected without applying, and
     * the stylist pattern becomes the selection or NONE. Without one, the SKU controller's guid is
     * selected instead. Either way the selected pattern's colors are then loaded, and its mask is
     * applied only after that load completes.
     */
    private void loadPattern(boolean withAnimation)
    {
        if(!TextUtils.isEmpty(getPanelKey()))
        {
            StatusManager.getInstance().setPatternGuid(getPanelKey());
            selectPatternByGuid(getPanelKey(), false);

            SkuUnit2.Pattern2 item = patternAdapter.hasSelection() ?
                    patternAdapter.getSelectedItem().getSkuItem() : SkuUnit2.Pattern2.NONE;
            Stylist.getInstance().setPattern(item);
        }
        else
        {
            selectPatternByGuid(skuController.getSelectedItem().getGuid(), false);
        }

        SkuUnit2.Pattern2 item = patternAdapter.hasSelection() ?
                patternAdapter.getSelectedItem().getSkuItem() : SkuUnit2.Pattern2.NONE;
        final String patternGuid = item.getGuid();
        // applyPatternMask reads colorAdapter, so it runs in the completion of loadColors.
        // addDisposable ties the subscription to the panel, and errors go to
        // MainScheduler.ERROR_CONSUMER.
        addDisposable(loadColors(patternGuid).subscribe(() -> applyPatternMask(patternGuid, withAnimation), MainScheduler.ERROR_CONSUMER));
    }

    private void applyPatternMask(final String guid, final boolean withAnimation) throws Exception
    {
        YMKPrimitiveData.Mask newMask = getMask();

        // A null subclass mask with a known guid uses template mask 0; otherwise the subclass mask
        // is set as it is, even when it is null.
        if (newMask == null && guid != null)
        {
            applyMaskAt(guid, colorAdapter.getTemplateData(), 0);
        }
        else
        {
            stylist.setMask(guid, newMask);
        }

        // The color selection is synced before the beautifier runs, so the list matches the mask
        // just set.
        syncColorSelection(guid);
        applyBeautifier(withAnimation);
    }

    /**
     * Sends a forced preview request. On success, and only if the panel is still available,
     * startPreview reselects the panel-key pattern and, when settings exist, sends a second forced
     * request. withAnimation becomes startPreview's reset flag, which adds apply().reset() to that
     * second task.
     */
    private void applyBeautifier(final boolean withAnimation)
    {
        // With no SKU guid, or no pattern for it, the drawings are cleared before they are
        // refreshed.
        if (!hasAccessoryData())
            AccessoryDrawingCtrl.clear();
        refreshAccessoryDrawing();

        BeautifierTaskInfo task = getBeautifierBuilder().withPreview().build();
        applyWithCallback(
            new Stylist.StyleRequest.Builder(getEditCenter(), task).setForceApply(true).build(),
            new ResultCallback2<BeautifierTaskInfo>()
            {
                @Override
                public void onSuccess(BeautifierTaskInfo result)
                {
                    // The callback can arrive after the panel or activity is gone, so the preview
                    // is skipped in that case.
                    if (isPanelAvailable())
                        startPreview(withAnimation);
                }

                private void startPreview(boolean reset)
                {
                    selectPatternByGuid(getPanelKey(), false);
                    Stylist.getInstance().setPattern(patternAdapter.hasSelection() ?
                            patternAdapter.getSelectedItem().getSkuItem() : SkuUnit2.Pattern2.NONE);
                    // Without saved settings the pattern is still selected, but no second request
                    // is sent.
                    if (getDataEditCenterSettings() == null)
                        return;

                    BeautifierTaskInfo.Builder builder = getBeautifierBuilder();
                    if (reset)
                        builder.apply().reset();
                    BeautifierTaskInfo previewTask = builder.build();
                    stylist.refreshStyle();
                    stylist.setPreviewEnabled(true);
                    // This request wraps a new DataEditCenter built from the current edit center,
                    // whereas the first request passed getEditCenter() directly.
                    Stylist.StyleRequest request = new Stylist.StyleRequest.Builder(new DataEditCenter(getEditCenter()), previewTask)
                            .setForceApply(true)
                            .build();
                    applyStyle(request);
                }

                @Override
                public void onFailure(Throwable e)
                {
                }
            });
    }

    /**
     * The listeners set up before initSkuPanel use skuController only when they fire, after
     * initSkuPanel has created it.
     */
    private void initViews()
    {
        // init sub units
        findView(R.id.editingManualButton).setVisibility(View.GONE); // disable manual edit button
        patternRecyclerView = findView(R.id.patternRecyclerView);
        colorRecyclerView = findView(R.id.colorRecyclerView);

        initMoreButton();
        initAccessoryView();
        initFeatureTabs();
        initSkuPanel();
    }

    private void initMoreButton()
    {
        moreButtonMenu = new ModeToolbar(findView(R.id.moreButtonView), getBeautyMode());
        moreButtonMenu.setOnClickListener(getClickHandler().wrap(this::onMoreButtonClick));
    }

    /**
     * Hides the barrier before leaving for the download page.
     */
    private void onMoreButtonClick(View v)
    {
        hideBarrier();
                openDownloadPage();
    }

    private void refreshToolbarMoreButton()
    {
        moreButtonMenu.setVisibility(shouldShowMoreButton() ? View.VISIBLE : View.GONE);
    }

    private boolean shouldShowMoreButton()
    {
        // Hidden when the SKU controller is empty, and always hidden for the HAT mode.
        return !skuController.isEmpty() && getBeautyMode() != BeautyMode.HAT;
    }

    private void initAccessoryView()
    {
        ImageViewer imageViewer = (ImageViewer) Preconditions.checkNotNull(getActivity())
            .findViewById(R.id.panZoomViewer);

        View topToolBar = getActivity().findViewById(R.id.topToolBar);
        View accessoryPreviewView = findView(R.id.accessoryPreviewView);
        // The top padding is the top toolbar's current height. The bottom padding is the sum of
        // the bottom-bar and minimum panel heights, so the preview area sits between the two bars.
        accessoryPreviewView.setPadding(0, topToolBar.getHeight(), 0, (int)ResourceUtils.sumDimensions(new int[]{
                        R.dimen.edit_bottom_bar_height,
                        R.dimen.edit_panel_min_height
                }));

        AccessoryView accessoryView = (AccessoryView) accessoryPreviewView.findViewById(R.id.accessoryView);
        // A delete first resets the apply event and blocks clicks, then shows flipper child 0 if
        // another child is showing, and finally clears the accessory through
        // Globals.runOnUiThread.
        accessoryView.setOnDeleteClickListener(new AccessoryView.OnDeleteClickListener()
        {
            @Override
            public void onDeleteClick()
            {
                clearEvent();
                getClickHandler().block();
                if (categoryFlipper.getDisplayedChild() != 0)
                    categoryFlipper.setDisplayedChild(0);
                Globals.runOnUiThread(this::clearAfterDelete);
            }

            private void clearAfterDelete()
            {
                clearAccessory();
            }

            @Override
            public boolean isDeleteEnabled()
            {
                // Deletion is offered only while both the activity and the panel pass their
                // checks.
                return isPanelAvailable();
            }
        });
        accessoryView.setImageViewer(imageViewer);
        AccessoryDrawingCtrl.setAccessoryView(accessoryView);

        // Every touch event is consumed; only ACTION_UP does any work. On that event the placement
        // is saved, previewing is cleared, and the accessory is re-applied if the check finds one.
        accessoryView.setOnTouchListener(new AccessoryView.TouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getActionMasked() == MotionEvent.ACTION_UP)
                {
                    saveMeshes();
                    previewing = false;
                    checkAndApply();
                }
                return true;
            }

            // For each accessory type of the mode that VenusHelper has an accessory for, the
            // placement being dragged is stored as the drawing placement, editing ends and the
            // control redraws. Types without an accessory are skipped.
            private void saveMeshes()
            {
                for (AccessoryDrawingCtrl.AccessoryType type : AccessoryDrawingCtrl.getAccessoryTypes(getBeautyMode()))
                {
                    if (VenusHelper.getInstance().getAccessory(type) == null)
                        continue;
                    AccessoryDrawingCtrl ctrl = AccessoryDrawingCtrl.getInstance(type);
                    AccessoryPlacement meshState = ctrl.getDrawingData();
                    ctrl.setDrawing(meshState);
                    ctrl.setEditing(false);
                    ctrl.refresh();
                }
            }

            private void checkAndApply()
            {
                // hasAccessoryData runs on AppSchedulers.BACKGROUND and its result comes back on
                // the main thread, where the apply happens.
                addDisposable(Single.fromCallable((Callable<Boolean>) this::hasAccessory)
                        .subscribeOn(AppSchedulers.BACKGROUND)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::onAccessoryChecked));
            }

            private Boolean hasAccessory() throws Exception
            {
                return hasAccessoryData();
            }

            private void onAccessoryChecked(Boolean shouldApply) throws Exception
            {
                // Applies only when the check found pattern data and the panel is still available
                // at that moment.
                if (isPanelAvailable() && shouldApply)
                    applyAccessory();
            }
        });
    }

    /**
     * Whether both the host activity and this panel are still usable.
     */
    private boolean isPanelAvailable()
    {
        return PermissionChecker.allOf(PermissionChecker.forActivity(getActivity()), PermissionChecker.forFragment(this)).pass();
    }

    private boolean hasAccessoryData()
    {
        // True only when the selected item has a non-empty guid and PanelDataCenter has a pattern
        // for it.
        return !TextUtils.isEmpty(skuController.getSelectedItem().getGuid()) &&
                PanelDataCenter.hasPattern(skuController.getSelectedItem().getGuid());
    }

    /**
     * Selects the default pattern entry, hides the color tab (a null maskData always hides it),
     * clears the drawings, resets the SKU and stylist selection to NONE and then runs a preview.
     * updatePreview's refreshSelection relies on the selection already being reset.
     */
    private void clearAccessory()
    {
        deselectPattern();
        updateColorTabVisibility(null);
        AccessoryDrawingCtrl.clear();
        resetSkuSelection();

        updatePreview();
    }

    private void resetSkuSelection()
    {
        // Both the SKU unit and the stylist are set to NONE, so they agree.
        skuController.setSelectedItem(SkuUnit2.SkuItem.NONE);
        Stylist.getInstance().setPattern(SkuUnit2.Pattern2.NONE);
    }

    /**
     * Selects and scrolls to the first default position in the list. If there is none, the
     * selection is left as it was.
     */
    private void deselectPattern()
    {
        for (int i = 0; i < patternAdapter.getItemCount(); ++i)
        {
            if (!patternAdapter.isDefaultPosition(i))
                continue;
            patternAdapter.setSelectedPosition(i);
            RecyclerViewScrollUtils.scrollToPosition(patternRecyclerView, i);
            break;
        }
    }

    private void initSkuPanel()
    {
        // Each series change is routed to onSkuChanged.
        skuController = new SkuUnit2.SkuUnitBuilder(this).setSeriesChangeListener(this::onSkuChanged).withDefaults().build();
        // Its SKU panel ties the unit to the panel's feature and SKUs before the patterns load.
        skuController.getPanel();
    }

    /**
     * Redraws for the new SKU, updates the more button and reloads the patterns. The flipper
     * returns to child 0 only when the new selection differs from the panel key.
     */
    private void onSkuChanged(
        final SkuUnit2 changed, final SkuMetadata meta, boolean withAnimation)
    {
        refreshAccessoryDrawing2(changed);
        refreshToolbarMoreButton();
        // The reload is subscribed with an empty observer and is not added to the panel's
        // disposables.
        reloadPatterns(!isSameSku(changed), false).subscribe(RxObservers.empty());
    }

    private boolean isSameSku(SkuUnit2 changed)
    {
        return Objects.equal(
                getPanelKey(), changed.getSelectedItem().getGuid());
    }

    @Override
    public void onItemIndexChanged(SkuUnit2 source, int index)
    {
        super.onItemIndexChanged(source, index);
        // Any index change clears the accessory drawings and keeps the manual-edit button hidden.
        AccessoryDrawingCtrl.clear();
        findView(R.id.editingManualButton).setVisibility(View.GONE);
    }

    /**
     * The pattern list is fetched on the io scheduler, and applyPatternList runs there too.
     * onPatternsLoaded runs on the main thread with scrollHome as its flag. The busy session
     * closes in doFinally on success, error or dispose.
     */
    private Completable reloadPatterns(
        boolean scrollHome, boolean openAllCategories)
    {
        if (scrollHome)
            categoryFlipper.setDisplayedChild(0);

        final BusySession busyIndicator = getBusySession();

        return Single.fromCallable(this::loadPatternList)
            .subscribeOn(Schedulers.io())
            .flatMapCompletable(l -> applyPatternList(openAllCategories, l))
            .observeOn(AndroidSchedulers.mainThread())
            .andThen(Completable.fromCallable(
                () -> onPatternsLoaded(scrollHome)))
            .doFinally(busyIndicator::close);
    }

    private List<SkuUnit2.Pattern2> loadPatternList() throws Exception
    {
        // Called off the main thread from reloadPatterns.
        return skuController.getPatterns();
    }

    /**
     * For the SKU guid "Perfect" the list is filtered by beauty mode; any other SKU gets a copy of
     * the list. openAllCategories reloads the existing adapter, so an earlier reload must already
     * have created it; otherwise a new adapter is built.
     */
    private CompletableSource applyPatternList(
        boolean openAllCategories, List<SkuUnit2.Pattern2> items)
        throws Exception
    {
        final List<SkuUnit2.Pattern2> activeItems;

        SkuUnit2.SkuItem skuItem =
            skuController.getSelectedItem();

        String sku = skuItem.getSkuGuid();

        if ("Perfect".equals(sku))
        {
            activeItems = UnitFilter.filterByMode(
                getBeautyMode(), items);
        }
        else
        {
            activeItems = new ArrayList<>(items);
        }

        if (openAllCategories)
        {
            return patternAdapter
                .loadItems(activeItems)
                .ignoreElement();
        }
        else
        {
            return createPatternAdapter(activeItems);
        }
    }

    /**
     * On the first load the panel is reset and the pattern loaded, both with the flag; after that
     * the selected SKU's pattern is selected, and applied when the flag is true. The returned
     * value only satisfies Completable.fromCallable.
     */
    private Object onPatternsLoaded(boolean openAllCategories) throws Exception
    {
        if (firstLoad)
        {
            resetPanel(openAllCategories);
            loadPattern(openAllCategories);
            // Cleared after loadPattern so that isLoaded reports true only from this point on.
            firstLoad = false;
        }
        else
        {
            final String primarySku = skuController.getSelectedItem().getGuid();
            selectPatternByGuid(primarySku, openAllCategories);
        }
        // The pattern tab scrolls its list to the selection, so it is selected once the pattern is.
        featureTabUnit.selectTab(featureTabListener);

        return Completable.complete();
    }

    public boolean isLoaded()
    {
        // False until the first onPatternsLoaded has run.
        return !firstLoad;
    }


    private Completable createPatternAdapter(List<SkuUnit2.Pattern2> items)
    {
        // The field is assigned before the items load, so later reads see this adapter even while
        // it is still empty.
        patternAdapter = new AccessoryPatternAdapter(this, patternRecyclerView);

        return patternAdapter.loadItems(items).ignoreElement()
            .observeOn(AndroidSchedulers.mainThread())
            .andThen(Completable.fromCallable(
                this::setupPatternAdapter));
    }

    /**
     * Registers click handlers by view-type ordinal and attaches the SKU actions and barrier touch
     * handling. The adapter is set on the list last, after the handlers are in place.
     */
    private Object setupPatternAdapter() throws Exception
    {
        patternAdapter.setOnTriggerListener(
            AccessoryPatternAdapter.ViewType.NONE.ordinal(), this::onNoneItemClick);

        patternAdapter.setOnTriggerListener(
            AccessoryPatternAdapter.ViewType.PATTERN.ordinal(), this::onPatternItemClick);

        SkuUnit skuUnit = new SkuUnit(
            skuController.getPanel())
        {
            @Override
            protected void onItemDeleted(
                boolean toDefault, String guid)
            {
                // When an item is deleted back to the default, the current selection is selected
                // and applied again.
                if (toDefault)
                {
                    selectPatternByGuid(patternAdapter.getSelectedItem().getGuid(), true);
                }
            }
        };

        skuUnit.attachTouchCallback(patternAdapter, new SkuUnit.TouchCallback()
        {
            @Override
            public boolean isActive()
            {
                // Touch handling stays active only while the edit activity is showing its barrier.
                return getEditViewActivity().isBarrierShown();
            }

            @Override
            public void onTouch(BarrierView.OnBarrierTouchListener location)
            {
                showBarrier(patternRecyclerView, location);
            }

            @Override
            public void onRelease()
            {
                hideBarrier();
            }
        });

        skuUnit.attachActions(patternAdapter);
        patternRecyclerView.setAdapter(patternAdapter);
        return Completable.complete();
    }

    private boolean onNoneItemClick(FragmentSkuListAdapter.BaseViewHolder holder)
    {
        // Clicking the none entry when it is already selected does nothing; either way the click
        // counts as handled.
        if (holder.getItemPosition() != patternAdapter.getSelectedPosition())
        {
            clearEvent();
            clearAccessory();
        }
        return true;
    }

    private boolean onPatternItemClick(FragmentSkuListAdapter.BaseViewHolder holder)
    {
        clearEvent();
        onPatternSelected(holder.getItemPosition());
        return true;
    }

    /**
     * Applies the mask at position from the selected pattern's template data, marks the panel
     * applied, redraws, notifies the subclass and then runs a preview.
     */
    private void onColorSelected(int position)
    {
        // Reset the state of color panel
        colorAdapter.setSelectedPosition(position);
        previewing = false;

        String guid = patternAdapter.getItem(
            patternAdapter.getSelectedPosition()).getGuid();

        // Apply single color
        applyMaskAt(guid, colorAdapter.getTemplateData(), position);
        setApplied(true);
        refreshAccessoryDrawing();
        onPatternApplied(guid);

        // Start preview stylist
        updatePreview();
    }

    /**
     * Each tab shows the flipper child at its own position and scrolls its list to its adapter's
     * current selection. Only the lists are null-checked; their adapters are not.
     */
    private void initFeatureTabs()
    {
        categoryFlipper = findView(
            R.id.categoryFlipper);

        FeatureTabUnit.Tab colorTab = new FeatureTabUnit.ColorTab()
        {
            @Override
            public void onTabSelected(
                View view, int position, boolean fromUser)
            {
                categoryFlipper.setDisplayedChild(position);
                if (colorRecyclerView != null)
                    RecyclerViewScrollUtils.scrollToPosition(
                            colorRecyclerView,
                        ((ItemEventAdapter)colorRecyclerView.getAdapter()).getSelectedPosition());
            }
        };

        featureTabListener = new FeatureTabUnit.PatternTab()
        {
            @Override
            public void onTabSelected(View view, int position, boolean fromUser)
            {
                categoryFlipper.setDisplayedChild(position);
                if (patternRecyclerView != null)
                    RecyclerViewScrollUtils.scrollToPosition(
                        patternRecyclerView,
                        ((FragmentSkuListAdapter)patternRecyclerView.getAdapter()).getSelectedPosition());
            }
        };

        featureTabUnit = new FeatureTabUnit(getView())
        {
            @Override
            protected List<FeatureTabUnit.Tab> getTabs()
            {
                // The tab order is pattern first, then color.
                return Arrays.asList(featureTabListener, colorTab);
            }
        };

        featureTabUnit.bindTabClicks();
    }

    /**
     * Invoked when the SKU panel reports onShow through AccessoryPanelSkuListener.
     */
    abstract void handleSkuPanelEvent();

    private void openDownloadPage()
    {
        // The subclass sets the target; the extras ask the page not to return to the main screen
        // and to use the item once it is downloaded.
        Intent its = new Intent();
        setupDownloadIntent(its);
        its.putExtra("KEY_EXTRA_DOWNLOAD_BACK_TO_MAIN", false);
        DownloadUseUtils.setUseAfterDownload(its, true);
        startActivity(its);
    }

    /**
     * Template data is fetched on io and the adapter is built on the main thread.
     * RxHangUpCompletable is given checks for both the fragment and the activity.
     */
    private Completable loadColors(final String guid)
    {
        return Single.fromCallable(() -> loadTemplateData(guid))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .flatMapCompletable(this::setupColorAdapter)
            .compose(RxHangUpCompletable.create(PermissionChecker.allOf(
                            PermissionChecker.forFragment(this),
                            PermissionChecker.forActivity(getActivity()))));
    }

    private static PanelDataCenter.TemplateData loadTemplateData(final String patternGuid) throws Exception
    {
        return PanelDataCenter.getTemplateData(patternGuid);
    }

    /**
     * The color adapter is replaced and the color tab visibility updated only while the activity
     * passes its check. The Completable completes either way, so callers still proceed with the
     * old adapter.
     */
    private CompletableSource setupColorAdapter(
        PanelDataCenter.TemplateData data) throws Exception
    {
        FragmentActivity activity = getActivity();
        boolean pass = PermissionChecker.forActivity(activity).pass();

        if (pass)
        {
            colorAdapter =
                new AccessoryColorAdapter(activity, data);

            colorAdapter.setOnTriggerListener(
                AccessoryColorAdapter.ViewType.COLOR.ordinal(), this::onColorItemClick);
            colorRecyclerView.setAdapter(colorAdapter);
            updateColorTabVisibility(colorAdapter.getTemplateData());
        }

        return Completable.complete();
    }

    private boolean onColorItemClick(FragmentSkuListAdapter.BaseViewHolder holder)
    {
        // Clicking the color that is already selected returns false and applies nothing.
        if (holder.getItemPosition() == colorAdapter.getSelectedPosition())
        {
            return false;
        }
        clearEvent();
        onColorSelected(holder.getItemPosition());
        return true;
    }

    private void onPatternSelected(int position)
    {
        // Does nothing when the panel is unavailable or the position is already selected.
        if (!isPanelAvailable() || position == patternAdapter.getSelectedPosition()) { return; }
        previewing = false;
        TopToolBar topToolBar = getEditViewActivity().getTopToolBar();
        // The toolbar buttons stay disabled until onColorsLoaded runs for this pattern.
        topToolBar.setButtonsEnabled(false);
        patternAdapter.setSelectedPosition(position);

        AccessoryPatternAdapter.PatternItemHolder item = patternAdapter.getItem(position);

        // The SKU unit, StatusManager and stylist all receive the new pattern before its colors
        // load.
        skuController.setSelectedItem(item.getSkuItem());
        final String skuGuid = item.getGuid();
        StatusManager.getInstance().setPatternGuid(skuGuid);
        Stylist.getInstance().setPattern(
                patternAdapter.getSelectedItem().getSkuItem());

        loadColors(skuGuid).subscribe(RxObservers.onComplete(() -> onColorsLoaded(topToolBar, skuGuid)));
    }

    /**
     * The toolbar is re-enabled before the availability check, so it is not left disabled when the
     * panel has gone away.
     */
    private void onColorsLoaded(final TopToolBar topToolBar, final String guid) throws Exception
    {
        topToolBar.setButtonsEnabled(true);
        if (!isPanelAvailable()) { return; }
        syncColorSelection(guid);

        // Update the state of color panel
        YMKPrimitiveData.Mask mask = stylist.getMask(guid);

        // A mask already stored for the guid is re-applied at the synced position; without one,
        // template mask 0 is applied.
        if (mask != null)
        {
            onColorSelected(colorAdapter.getSelectedPosition());
        }
        else
        {
            applyMaskAt(guid, colorAdapter.getTemplateData(), 0);
            setApplied(true);
            refreshAccessoryDrawing();
            onPatternApplied(guid);

            // Start preview stylist
            updatePreview();
        }
    }

    /** The accessories of the mode show the item the SKU unit has selected (of its SKU, which undo / redo select again), and redraw. */
    private void refreshAccessoryDrawing2(SkuUnit2 unit)
    {
        // Every accessory type of the mode gets the unit's SKU, and the selected guid is shown.
        for (AccessoryDrawingCtrl.AccessoryType type : AccessoryDrawingCtrl.getAccessoryTypes(getBeautyMode()))
        {
            AccessoryDrawingCtrl.getInstance(type).setSku(unit.getSku());
            AccessoryDrawingCtrl.getInstance(type).setShown(unit.getSelectedItem().getGuid(), true);
        }
        AccessoryDrawingCtrl.onAccessorySelected();
        refreshAccessoryDrawing();
    }

    private void refreshAccessoryDrawing()
    {
        for (AccessoryDrawingCtrl.AccessoryType type : AccessoryDrawingCtrl.getAccessoryTypes(getBeautyMode()))
            AccessoryDrawingCtrl.getInstance(type).refresh();
    }

    /**
     * For example, template data with 3 masks shows the tab and data with 1 hides it; it is also
     * hidden when there is no accessory data.
     */
    private void updateColorTabVisibility(PanelDataCenter.TemplateData maskData)
    {
        // the color tab is shown only for a pattern with more than one color
        boolean shouldEnableColorPanel = hasAccessoryData()
            && (maskData != null && maskData.getMaskCount() > 1);

        findView(R.id.tabContainerView)
                .setVisibility(shouldEnableColorPanel ? View.VISIBLE : View.GONE);
    }

    /**
     * No selection (-1) or the default entry resets the selection to NONE; any other entry redraws
     * from skuController.
     */
    private void refreshSelection()
    {
        int patternIndex = patternAdapter.getSelectedPosition();
        if (patternIndex == -1 || patternAdapter.isDefaultPosition(patternIndex))
            resetSkuSelection();
        else
            refreshAccessoryDrawing2(skuController);
    }

    @Override
    public void onImageStateChanged(final ImageStateChangedEvent e)
    {
        super.onImageStateChanged(e);

        final SessionState state = e.getSessionState();
        // Only undo and redo events restore the SKU state; other events only reach the superclass.
        if (!e.isUndoRedo()) { return; }

        addDisposable(
            skuController
                .restoreState(state)
                .subscribe(this::onImageStateReady, MainScheduler.ERROR_CONSUMER));
    }

    /**
     * prepareSku sends the initial engine task, and its returned future is not awaited; the
     * patterns and then the colors reload afterwards.
     */
    private void onImageStateReady() throws Exception
    {
        prepareSku();
        reloadPatternsInternal();
    }

    private void reloadPatternsInternal()
    {
        reloadPatterns(false, false)
            .subscribe(
                RxObservers.onComplete(this::onSelectionLoaded));
    }

    /**
     * Should be invoked after pattern/color adapters are ready.
     */
    private void onSelectionLoaded() throws Exception
    {
        // Colors for the restored selection load before the color is reselected from the saved
        // settings.
        addDisposable(loadColors(skuController.getSelectedItem().getGuid())
            .subscribe(this::onSelectionColorsLoaded, MainScheduler.ERROR_CONSUMER));
    }

    private void onSelectionColorsLoaded() throws Exception
    {
        // When the subclass has a mask, the settings mask is selected; a mask not in the list
        // clears the color selection.
        if (getMask() != null)
            selectColor(getDataEditCenterSettings().getMask());

        // refresh selection
        refreshSelection();
    }

    /**
     * Called by prepareSku after the preview flags are set and before the drawings load the
     * settings.
     */
    abstract void onSkuLoaded();

    /**
     * Starts the stylist preview and updates the compare button state.
     */
    private void updatePreview()
    {
        TopToolBar topToolBar = getEditViewActivity().getTopToolBar();
        // The buttons are re-enabled in onComplete, or in the catch block if building or sending
        // the request throws.
        topToolBar.setButtonsEnabled(false);

        // The drawing and selection are synced first, so the request reflects the current choice.
        refreshSelection();
        updateCompareButton();
        stylist.setPreviewEnabled(true);
        try
        {
            // A reset apply task forced through a new DataEditCenter, with the accessory busy text
            // shown.
            BeautifierTaskInfo task = getBeautifierBuilder()
                    .apply().reset().build();
            stylist.refreshStyle();
            AsyncHelper.addCallback(applyStyle(
                    new Stylist.StyleRequest.Builder(new DataEditCenter(getEditCenter()), task)
                            .setForceApply(true)
                            .setBusyText(BusyIndicatorDialog.Text.ACCESSORY.stringResId)
                        .build()),
                    new ResultCallback2<BeautifierTaskInfo>()
                    {
                        @Override
                        public void onComplete()
                        {
                            topToolBar.setButtonsEnabled(true);
                        }
                    });
        }
        catch (Throwable e)
        {
            Log.error("AccessoryPanel", "updatePreview", e);
            topToolBar.setButtonsEnabled(true);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The adapter is null until the first pattern reload, so a resume before that skips the
        // refresh.
        if (patternAdapter != null)
            patternAdapter.notifyItemsChanged();
    }

    /**
     * Called first in resetPanel, before the stylist state is restored.
     */
    abstract void resetViewer();

    @Override
    protected Completable prepareTemplate(final TemplateItem templateItem)
    {
        // runTask's Boolean decides the preview flag and whether the reload scrolls home;
        // afterwards the more button and the selection are refreshed.
        return runTask(skuController)
            .flatMapCompletable(this::onSkuChecked)
                .doOnComplete(this::onSkuLoadedInternal2);
    }

    private CompletableSource onSkuChecked(
        Boolean shouldPreview) throws Exception
    {
        // For example, true sets previewing to false and sends the flipper to child 0. On the
        // first load it also resets the SKU selection, and the pattern preview then runs with the
        // reset step.
        previewing = !shouldPreview;

        return reloadPatterns(
            shouldPreview, false);
    }

    private void onSkuLoadedInternal2() throws Exception
    {
        refreshToolbarMoreButton();
        refreshSelection();
    }

    abstract void updateCompareButton();

    @Override
    protected void onSessionLoaded()
    {
        // Reloads into the existing pattern adapter (openAllCategories true), then reselects and
        // applies the selected SKU's pattern.
        reloadPatterns(false, true).subscribe(RxObservers.empty());
    }

    /**
     * Starts applyBeautifier without waiting for it, and returns an already-completed future
     * holding a fresh task built without preview.
     */
    public ListenableFuture<BeautifierTaskInfo> applyInitial()
    {
        applyBeautifier(false);
        return Futures.immediateFuture(getBeautifierBuilder().build());
    }

    public ListenableFuture<BeautifierTaskInfo> applyEdit()
    {
        return applyCurrent();
    }

    /**
     * When previewing is false, it disables the stylist preview and runs an apply-with-preview
     * task; onComplete then runs the global task and completes the future. Otherwise it only runs
     * the global task.
     */
    public ListenableFuture<BeautifierTaskInfo> applyChanges()
    {
        if (!previewing)
        {
            previewing = true;
            updateCompareButton();
            stylist.setPreviewEnabled(false);
            BeautifierTaskInfo finalTask = getBeautifierBuilder().apply().withPreview().build();
            Stylist.StyleRequest request = new Stylist.StyleRequest.Builder(new DataEditCenter(getEditCenter()), finalTask)
                .build();

            final SettableFuture<BeautifierTaskInfo> future = SettableFuture.create();
            applyWithCallback(request, new ResultCallback2<BeautifierTaskInfo>()
            {
                @Override
                public void onSuccess(BeautifierTaskInfo taskInfo)
                {
                    onBeautifierDone(taskInfo);
                }

                @Override
                public void onComplete()
                {
                    // The global task starts before the returned future completes.
                    applyGlobalTask();
                    future.set(finalTask);
                }

                @Override
                public void onFailure(Throwable e)
                {
                }
            });
            return future;
        }

        // restore engine again
        return applyGlobalTask();
    }

    @Override
    public void onDestroyView()
    {
        // The view is released and detached from AccessoryDrawingCtrl before super.onDestroyView,
        // while findView can still reach it.
        AccessoryView accessoryView = findView(R.id.accessoryView);
        accessoryView.release();
        AccessoryDrawingCtrl.setAccessoryView(null);
        stylist.setPreviewEnabled(false);
        refreshAccessoryDrawing();
        setApplied(true);
        // Stylist tasks are cleared only after the preview is turned off, the accessories are
        // redrawn and the panel is marked applied.
        stylist.clearTasks();
        super.onDestroyView();
    }

    private void selectPatternByGuid(String guid, boolean apply)
    {
        // A null or empty guid is looked up as "", and the selection is cleared before the new one
        // is set.
        int position = patternAdapter.indexOfGuid(TextUtils.isEmpty(guid) ? "" : guid);
        patternAdapter.clearSelection();
        // When the guid is missing, an empty list or an empty SKU controller leaves nothing
        // selected. Otherwise position 1 is used; for example, a 5-item list without the guid
        // selects item 1.
        if (position == -1)
        {
            if (patternAdapter.getItemCount() <= 0 || skuController.isEmpty())
                return;
            position = 1;
        }
        RecyclerViewScrollUtils.scrollToPosition(patternRecyclerView, position);
        // apply goes through onPatternSelected, which also loads colors and previews; otherwise
        // only the list selection changes.
        if (apply)
            onPatternSelected(position);
        else
            patternAdapter.setSelectedPosition(position);
    }

    public ListenableFuture<BeautifierTaskInfo> applyCurrent()
    {
        final SettableFuture<BeautifierTaskInfo> future = SettableFuture.create();
        // When the panel is unavailable, the future fails at once and no request is sent.
        if (!isPanelAvailable())
        {
            future.setException(new Throwable("activity or panel is not available."));
            return future;
        }

        updateCompareButton();
        BeautifierTaskInfo.Builder builder = getBeautifierBuilder()
                .withPreview();
        // The apply step is added only on the first call after a change; previewing is then set,
        // so later calls only preview.
        if (!previewing)
        {
            builder.apply();
        }
        previewing = true;
        BeautifierTaskInfo task = builder.build();

        applyWithCallback(
            new Stylist.StyleRequest.Builder(new DataEditCenter(getEditCenter()), task).build(),
            new ResultCallback2<BeautifierTaskInfo>()
            {
                @Override
                public void onSuccess(BeautifierTaskInfo taskInfo)
                {
                    onBeautifierDone(taskInfo);
                }

                @Override
                public void onComplete()
                {
                    // The future is completed in onComplete with the task that was built, not the
                    // task passed to onSuccess.
                    future.set(task);
                }

                @Override
                public void onFailure(Throwable e)
                {
                }
            });
        return future;
    }

    private ListenableFuture<BeautifierTaskInfo> prepareSku()
    {
        // With saved settings the preview is turned on; without them the stylist takes the SKU
        // unit's pattern. The isShown check that follows can still turn the preview off.
        if (getDataEditCenterSettings() != null)
            stylist.setPreviewEnabled(true);
        else
            Stylist.getInstance().setPattern(skuController.getPattern());

        if (!DataEditCenter.isShown(getDataEditCenterSettings()))
            stylist.setPreviewEnabled(false);

        // prepare sku/drawing for engine
        onSkuLoaded();
        // Each accessory type of the mode loads its drawing from the saved settings, and then
        // applyInitial starts the engine.
        refreshDrawingFromSku();
        return applyInitial();
    }

    private void refreshDrawingFromSku()
    {
        for (AccessoryDrawingCtrl.AccessoryType type : AccessoryDrawingCtrl.getAccessoryTypes(getBeautyMode()))
            AccessoryDrawingCtrl.getInstance(type).load(getDataEditCenterSettings());
    }

    public ListenableFuture<BeautifierTaskInfo> applyAndRefresh()
    {
        // onApplied runs on whichever thread completes applyCurrent's future; it turns the preview
        // off, redraws and passes the task through unchanged.
        return Futures.transform(applyCurrent(), this::onApplied, MoreExecutors.directExecutor());
    }

    abstract void onPatternApplied(String guid);

    private BeautifierTaskInfo onApplied(
        BeautifierTaskInfo task)
    {
        stylist.setPreviewEnabled(false);
        refreshAccessoryDrawing();
        return task;
    }

    private void applyAccessory()
    {
        // An apply task without preview sent on the current edit center itself, used after a drag
        // ends.
        applyStyle(new Stylist.StyleRequest.Builder(getEditCenter(), getBeautifierBuilder().apply().build()).build());
    }

    private static void clearEvent()
    {
        // Called before each user-driven pattern, color or delete change.
        YMKApplyBaseEvent.reset();
    }

    private static BeautifierTaskInfo.Builder getBeautifierBuilder()
    {
        // Each call returns a new builder set to the current face index.
        return BeautifierTaskInfo.builder().setFaceIndex(getFaceIndex());
    }

    static int getFaceIndex()
    {
        try
        {
            // Any exception gives -1, which is then passed on as the face index.
            return StatusManager.getInstance().getFaceIndex();
        }
        catch (Throwable e)
        {
            Log.error("AccessoryPanel", "faceIndex exception: " + e);
            return -1;
        }
    }

    public boolean isEditable()
    {
        // Editing is allowed only while the panel is available and the top toolbar is not busy.
        return isPanelAvailable() &&
                !getEditViewActivity().getTopToolBar().isBusy();
    }

    /**
     * Called with true after resets, pattern and color applications and view destruction.
     */
    abstract void setApplied(boolean applied);

    abstract void onSkuMetadataChanged(SkuMetadata meta);

    abstract Stylist.Styler getStylistAccessory();

    abstract DataEditCenter createClearedEditCenter();

    abstract DataEditCenter.DataEditCenterSettings getDataEditCenterSettings();

    abstract void setupDownloadIntent(Intent intent);

    /**
     * For example, when the stylist's mask for guid is at adapter index 2, position 2 is selected
     * and scrolled to. A missing mask or one not in the list selects 0.
     */
    private void syncColorSelection(String guid)
    {
        YMKPrimitiveData.Mask mask = stylist.getMask(guid);
        int selectedIndex = 0;

        if (mask != null)
        {
            int index = colorAdapter.indexOf(mask);
            if (index != -1)
                selectedIndex = index;
        }

        colorAdapter.setSelectedPosition(selectedIndex);
        colorRecyclerView.smoothScrollToPosition(selectedIndex);
    }

    public void selectPattern(int position)
    {
        // The scroll happens even when onPatternSelected then ignores the position.
        patternRecyclerView.smoothScrollToPosition(position);
        onPatternSelected(position);
    }

    private void selectColor(YMKPrimitiveData.Mask color)
    {
        // A mask not found in the list clears the color selection rather than falling back to 0.
        int index = colorAdapter.indexOf(color);
        if (index != -1)
        {
            colorAdapter.setSelectedPosition(index);
        }
        else
        {
            colorAdapter.clearSelection();
        }
    }
}
