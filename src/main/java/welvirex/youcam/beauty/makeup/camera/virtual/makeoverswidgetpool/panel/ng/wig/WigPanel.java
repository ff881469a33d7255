/*
 * Drives the wig editing panel: it lets the user pick a wig style and a hair color, position the
 * wig on a preview over the photo, and set color strength, then renders and commits the result
 * through the shared Stylist singleton. Setup runs when the activity is created (Stylist reset,
 * preview, seek bar, SKU unit, tabs), and prepareTemplate then starts the chain loadPatterns →
 * onPatternsLoaded → applyPattern → setupColorPalette → loadPalettes. Each catalog query runs on
 * an IO thread and its result is handled on the main thread. The current pattern and palette
 * guids, the intensity list and the styleApplied flag are kept in step across Stylist,
 * StatusManager, the SkuUnit2 and both adapters. Any user change clears styleApplied, so the next
 * global or overlay apply renders and commits again. Undo/redo events arrive through
 * updateStylist, which restores the SKU unit and rebuilds both lists.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.wig;

import com.pf.common.rx.MainScheduler;
import com.pf.common.rx.RxObservers;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.cyberlink.youcammakeup.jniproxy.NativeProxy;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.concurrent.ResultCallback2;
import com.google.common.base.Preconditions;
import com.pf.common.debug.NotAnError;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ViewGroupUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.beautifier.BeautifierHolder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.FeatureRoomPageView;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKApplyBaseEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKHairStoreEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.types.CategoryType;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.BeautifierTaskInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.ImageLoader2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.Stylist;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.VenusHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.panzoomviewer.ImageLoader;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.panzoomviewer.ImageViewer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.panzoomviewer.PanZoomViewer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.ImageStateChangedEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.SessionState;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.TemplateItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.FeatureTabUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.ModeToolbar;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.RecyclerViewScrollUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.SeekBarUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.UnitFilter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.PatternItemSource;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.EditingSessionPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.PanelCallback;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.wigpreviewview.WigPreviewController;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.wigpreviewview.WigView;

import widget.BarrierView;
import widget.dialogs.BusyIndicatorDialog;

/**
 * Acts as a wig-warp observer between setupStylist and onDestroyView. Most work is split between
 * short synchronous state updates and Completable chains that the caller must subscribe to.
 */
public class WigPanel extends EditingSessionPanel implements StatusManager.WigWarpObserver, PatternItemSource.ApplyCallback, PanelCallback {
    /**
     * Read from Stylist once at construction and used as the fallback color intensity by
     * setupSeekBar, resetToDefaultWig and the empty branch of onStateChanged.
     */
    private final int defaultIndex;
    private ViewFlipper viewFlipper;
    private TemplateHolder templateHolder;
    private FeatureTabUnit tabUnit;
    private FeatureTabUnit.PatternTab patternTab;
    private FeatureTabUnit.ColorTab colorTab;
    private SeekBarUnit seekBarUnit;
    /**
     * Assigned in setupSkuUnit during onActivityCreated, so any code that runs earlier, including
     * the SKU panel listener, must read the field at call time rather than capture it.
     */
    SkuUnit2 skuUnit;
    private RecyclerView paletteRecycler;
    private WigPaletteAdapter paletteAdapter;
    private RecyclerView patternRecycler;
    private WigPatternAdapter patternAdapter;
    private SkuUnit skuActionUnit;
    private ModeToolbar modeToolbar;
    /**
     * Set from runTask's result in initFromSession. When it is true, startInitFlow never treats
     * the edit center as a source of saved settings.
     */
    private boolean isInitMode;
    /**
     * Set when the hair store is opened from the mode toolbar, so that onResume reloads the
     * pattern list once and then clears the flag.
     */
    private boolean returnedFromHairStore;
    /**
     * True once the current edits have been rendered and committed. Every user change resets it,
     * and applyGlobalTask and applyStyleForOverlayPanel read it to decide whether a new render is
     * needed.
     */
    private boolean styleApplied;
    /**
     * Guid of the active pattern. syncStatus pushes it to StatusManager, and hasValidSelection
     * requires it to be non-empty and present in PanelDataCenter.
     */
    private String patternId;
    private String paletteId;
    /**
     * Lets showFirstHint show the preview hint only for the first successful render of this panel
     * instance.
     */
    private boolean firstPreview;
    private final SkuPanel.SkuPanelListener skuPanelListener;

    public WigPanel() {
        this.defaultIndex = Stylist.getInstance().getDefaultIndex();
        this.patternId = "";
        this.paletteId = "";
        this.firstPreview = true;
        // Reads skuUnit through the outer instance on each call because the field is still null
        // when the constructor runs. Showing the panel sends a feature-room page view event.
        this.skuPanelListener = new EditingSessionPanel.SkuTaskListener() {
            @Override
            public void onShow() {
                new FeatureRoomPageView(YMKFeatures.EventFeature.Wig).send();
            }

            @Override
            public SkuUnit2 getSkuUnit() {
                return WigPanel.this.skuUnit;
            }
        };
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.WIG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        return inflater.inflate(R.layout.panel_wig, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The base class must finish first so that getEditCenter and the views are ready. Stylist
        // is reset before the units are built because the seek bar setup immediately writes an
        // intensity into it.
        super.onActivityCreated(savedInstanceState);
        this.setupStylist();
        this.setupUnits();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the addWigWarpObserver call in setupStylist, so that StatusManager stops
        // calling onWigWarp once the views are gone.
        StatusManager.getInstance().removeWigWarpObserver(this);
    }

    /**
     * The order matters: the seek bar must exist before setupSkuUnit hands it to the builder, and
     * skuActionUnit is built from skuUnit's panel, so it comes last.
     */
    private void setupUnits() {
        this.setupPreview();
        this.setupSeekBar();
        this.setupSkuUnit();
        this.setupTabs();
        // Reacts to deletions from the SKU panel. Only deleting the currently applied item clears
        // the applied flag and re-applies whichever pattern is now selected or current.
        this.skuActionUnit = new SkuUnit(this.skuUnit.getPanel()) {
            @Override
            protected void onItemDeleted(boolean isOriginalDeleted, String packageGUID) {
                if (isOriginalDeleted) {
                    WigPanel.this.setStyleApplied(false);
                    WigPanel.this.applyPattern(PatternMenuInitType.CHANGE_SKU, false).subscribe(RxObservers.empty());
                }
            }
        };
    }

    private void setupPreview() {
        // Pads the wig preview so that it sits between the activity's top toolbar and the taller
        // of the bottom bar height and the panel minimum height.
        View topBar = Preconditions.checkNotNull(this.getActivity()).findViewById(R.id.topToolBar);
        ImageViewer viewer = (ImageViewer) this.getActivity().findViewById(R.id.panZoomViewer);
        this.findView(R.id.wigPreviewView).setPadding(0, topBar.getHeight(), 0,
                (int) ResourceUtils.maxDimension(new int[]{R.dimen.edit_bottom_bar_height, R.dimen.edit_panel_min_height}));
        WigView wigView = (WigView) this.findView(R.id.wigView);
        wigView.setOnDeleteClickListener(new WigView.DeleteClickListener() {
            @Override
            public void onDeleteClick() {
                WigPanel.resetApplyEvent();
                // patternAdapter is created only by loadPatterns, so this listener assumes the
                // pattern list has been loaded before the delete button can be pressed.
                WigPanel.this.patternAdapter.clearSelection();
                WigPanel.this.resetToDefaultWig().subscribe(RxObservers.empty());
            }

            @Override
            public boolean canDelete() {
                // The delete button only works while a selected pattern is not the default item.
                return WigPanel.this.patternAdapter.isSelectedNonDefault();
            }
        });
        wigView.setImageViewer(viewer);
        WigPreviewController.getInstance().setWigView(wigView);
        // Setting up the touch handling: onPreviewTouch consumes every event and acts only when
        // the finger lifts.
        wigView.setOnTouchListener((WigView.TouchListener) (view, motionEvent) -> this.onPreviewTouch(view, motionEvent));
    }

    private boolean onPreviewTouch(View v, MotionEvent event) {
        // Dragging the wig only moves it; the style is applied once, when the finger lifts.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            this.setStyleApplied(false);
            this.applyOnTouchUp();
        }

        // Returning true for every action keeps the gesture stream coming to this listener, so the
        // later ACTION_UP is delivered.
        return true;
    }

    private void applyOnTouchUp() {
        // A touch-up only renders when both permission checks pass and the pattern and palette
        // guids resolve in PanelDataCenter. Otherwise the applied flag stays cleared and nothing
        // is rendered.
        if (this.hasPermissions() && this.hasValidSelection()) {
            this.applyCurrentStyle();
        }
    }

    private boolean hasPermissions() {
        // Both the activity-level and the fragment-level checker must pass. Many steps
        // (syncStatus, setupColorPalette, the apply callbacks) silently do nothing when this
        // returns false.
        return PermissionChecker.allOf(PermissionChecker.forActivity(this.getActivity()), PermissionChecker.forFragment(this)).pass();
    }

    private void refreshWigStyle(boolean dataFromSession) {
        this.applyWigStyle(dataFromSession);
    }

    /**
     * Clears the session, image, edits, results and queued tasks from the previous panel before
     * binding to this panel's edit center and face. Preview stays disabled until a style is
     * committed.
     */
    private void setupStylist() {
        Stylist stylist = Stylist.getInstance();
        stylist.clearSession();
        stylist.clearImage();
        stylist.setEditContext(this.getEditCenter(), this.getFaceIndex());
        stylist.resetEdit();
        stylist.clearResults();
        stylist.clearTasks();
        WigPreviewController.getInstance().resetView();
        WigPreviewController.getInstance().setEnabled(false);
        VenusHelper.getInstance().resetFaceCache();
        stylist.setAutoApply(true);
        stylist.setPreviewEnabled(false);
        // Registered here and removed in onDestroyView. Between those calls a finished warp
        // gesture records a new warp step.
        StatusManager.getInstance().addWigWarpObserver(this);
        this.getImageViewer().setInteractive(true);
    }

    private Completable startInitFlow() {
        final DataEditCenter inputEditCenter = this.getEditCenter();
        // The conditions are evaluated left to right and stop at the first false one, so
        // ensurePatternSelected, which may replace the SKU unit's pattern with the list's first
        // item, only runs when the session has an image and layers. It also makes the result false
        // when that replacement happens.
        final boolean dataFromSession = !this.isInitMode && inputEditCenter != null && inputEditCenter.getSession() != null
                && inputEditCenter.getSession().getPrimaryImage() != null && !inputEditCenter.getSession().getLayers().isEmpty()
                && this.ensurePatternSelected();
        // Read after ensurePatternSelected, so this may be the first list item rather than the
        // pattern the SKU unit held before.
        SkuUnit2.Pattern2 currentPattern = this.skuUnit.getPattern();
        this.patternId = currentPattern.getGuid();
        this.selectPatternById(this.patternId);
        Stylist.getInstance().setPattern(currentPattern);
        // INIT_AND_USE_MAKEUP_SETTING keeps the palette the SKU unit already holds in prepareState
        // and onPalettesLoaded, while INIT resolves a palette later in loadSessionState.
        PatternMenuInitType initType = dataFromSession ? PatternMenuInitType.INIT_AND_USE_MAKEUP_SETTING : PatternMenuInitType.INIT;
        // Palette and intensity are applied only after applyPattern's palette load completes,
        // because loadSessionState reads the palette adapter's selection, which that load
        // rebuilds.
        return this.applyPattern(initType, false).doOnComplete(() -> this.loadSessionState(dataFromSession, inputEditCenter));
    }

    /**
     * Chooses the palette and intensity after patterns and palettes are loaded. Session data wins
     * when present, and otherwise the SKU unit resolves a palette and the seek bar supplies the
     * intensity.
     */
    private void loadSessionState(boolean dataFromSession, DataEditCenter inputEditCenter) throws Exception {
        int selection = this.paletteAdapter.getSelectedPosition();
        SkuUnit2.Palette figuredPalette;
        // -1 means the palette adapter has no selection, so even session-driven init falls back to
        // the SKU unit's resolved palette.
        if (dataFromSession && selection != -1) {
            figuredPalette = this.paletteAdapter.getItem(selection).getPalette();
        } else {
            figuredPalette = this.skuUnit.resolveSelectedPalette(true);
        }

        this.paletteId = figuredPalette.getGuid();
        this.selectPaletteById(this.paletteId);
        StatusManager.getInstance().setPathName(this.paletteId);
        Stylist.getInstance().setPalette(figuredPalette);
        int intensity;
        if (dataFromSession) {
            // The session's float intensity is cut to an int. For example, 72.9 becomes 72, and
            // applyIntensity then moves the seek bar to 28.
            intensity = (int) inputEditCenter.getSession().getColorIntensity();
            boolean enabled = inputEditCenter.getSession().isEnabled();
            Stylist.getInstance().setPatternPalette(this.patternId, this.paletteId);
            Stylist.getInstance().setPatternFlag(this.patternId, enabled);
            Stylist.getInstance().setRetainHistory(inputEditCenter.getSession().getStyleIndex());
        } else {
            Stylist.getInstance().setRetainHistory(false);
            // The seek bar shows the inverse of intensity. A progress of 30 gives an intensity of
            // 70.
            intensity = 100 - this.seekBarUnit.getProgress();
        }

        List<YMKPrimitiveData.Color> colorRecords = figuredPalette.getData().getColors();
        Stylist.getInstance().setColors(colorRecords);
        // Writes the single intensity into Stylist and moves the seek bar back to the matching
        // progress, before syncStatus pushes the finished state to the edit center.
        this.applyIntensity(intensity);
        this.syncStatus();
    }

    private void setupSeekBar() {
        // Only user changes act: each one clears the applied flag, converts progress to intensity,
        // syncs status and, when permitted, asks Stylist to apply.
        seekBarUnit = new SeekBarUnit.FirstSeekBarUnit(this.getView()) {
            @Override
            protected void onProgressChanged(int progress, boolean isFromUser, boolean pending) {
                super.onProgressChanged(progress, isFromUser, pending);
                if (isFromUser) {
                    WigPanel.this.setStyleApplied(false);
                    WigPanel.resetApplyEvent();
                    // For example, dragging to progress 25 stores an intensity of 75.
                    // applyIntensity then sets the bar back to 25, so the bar and Stylist stay in
                    // step.
                    WigPanel.this.applyIntensity(100 - progress);
                    if (WigPanel.this.syncStatus()) {
                        // While the change is still pending, false is passed, so no style request
                        // is made until the value settles.
                        WigPanel.this.tryApply(!pending);
                    }
                }
            }

            @Override
            protected boolean isUserInteracting() {
                return super.isUserInteracting(); // the wig's render (the beautifier's task) still runs
            }
        };
        // Runs right after the unit is built, so the seek bar and Stylist start from the default
        // intensity before any session is read.
        this.applyIntensity(this.defaultIndex);
    }

    private void setupTabs() {
        this.viewFlipper = (ViewFlipper) this.findView(R.id.categoryFlipper);
        this.templateHolder = new TemplateHolder();
        this.colorTab = new FeatureTabUnit.ColorTab() {
            @Override
            public void onTabSelected(View clicked, int position, boolean selected) {
                // The tab position is used directly as the flipper child, so the order returned by
                // getTabs (pattern, then color) must match the flipper's children.
                WigPanel.this.viewFlipper.setDisplayedChild(position);
                if (WigPanel.this.paletteRecycler != null) {
                    RecyclerViewScrollUtils.scrollToPosition(WigPanel.this.paletteRecycler,
                            ((ItemEventAdapter) WigPanel.this.paletteRecycler.getAdapter()).getSelectedPosition());
                }

                // Switching to the color tab moves the SKU unit to its custom brand and refreshes
                // the template button to match the current pattern.
                WigPanel.this.skuUnit.selectCustomBrand();
                WigPanel.this.templateHolder.refresh();
            }
        };
        this.patternTab = new FeatureTabUnit.PatternTab() {
            @Override
            public void onTabSelected(View clicked, int position, boolean selected) {
                WigPanel.this.viewFlipper.setDisplayedChild(position);
                if (WigPanel.this.patternRecycler != null) {
                    RecyclerViewScrollUtils.scrollToPosition(WigPanel.this.patternRecycler,
                            ((ItemEventAdapter) WigPanel.this.patternRecycler.getAdapter()).getSelectedPosition());
                }

                WigPanel.this.skuUnit.selectNormalBrand();
            }

            @Override
            protected String getFeatureTabName() {
                return FeatureTabUnit.FeatureTab.STYLE.getValue();
            }
        };
        this.findView(R.id.tabContainerView).setVisibility(View.VISIBLE);
        this.tabUnit = new FeatureTabUnit(this.getView()) {
            @Override
            protected List<FeatureTabUnit.Tab> getTabs() {
                // This order sets each tab's position and therefore which flipper page it shows.
                return Arrays.asList(new FeatureTabUnit.Tab[]{WigPanel.this.patternTab, WigPanel.this.colorTab});
            }
        };
        // Tab click handling starts only after patternTab and colorTab exist, because getTabs
        // reads them through the outer instance.
        this.tabUnit.bindTabClicks();
    }

    private void setupSkuUnit() {
        // The builder is handed the seek bar at slot 0, which is why setupSeekBar must run first.
        // SKU changes are routed to onSkuChanged.
        this.skuUnit = new SkuUnit2.SkuUnitBuilder(this)
                .setSeriesChangeListener((category, sku, samePrimary) -> this.onSkuChanged(category, sku, samePrimary))
                .setSeekBar(0, this.seekBarUnit)
                .withDefaults()
                .build();
    }

    private void onSkuChanged(SkuUnit2 category, SkuMetadata sku, boolean samePrimary) {
        this.showFromTask(category);
        this.tabUnit.selectTab(this.patternTab);
        this.refreshTabs();
        // If the new SKU keeps the current pattern guid, only the UI is refreshed. Otherwise the
        // new SKU's patterns are applied and previewed through the CHANGE_SKU path.
        this.loadPatterns(isSameOption(category) ? PatternMenuInitType.UPDATE_UI : PatternMenuInitType.CHANGE_SKU, !isSameOption(category)).subscribe(RxObservers.empty());
    }

    // A colored wig model hides both tabs and falls back to the style tab.
    private void refreshTabs() {
        YMKPrimitiveData.WigModelMode mode = this.skuUnit.getPattern().getData().getWigModelMode();
        boolean colored = mode == YMKPrimitiveData.WigModelMode.COLORED;
        // The tab bar keeps its layout space while hidden.
        this.tabUnit.findTabView(this.colorTab).setVisibility(colored ? View.INVISIBLE : View.VISIBLE);
        this.tabUnit.findTabView(this.patternTab).setVisibility(colored ? View.INVISIBLE : View.VISIBLE);
        if (colored) {
            this.tabUnit.selectTab(this.patternTab);
        }
    }

    private boolean isSameOption(SkuUnit2 category) {
        // Compares with the stored patternId rather than the adapter selection, so the test still
        // works while the pattern list is being rebuilt.
        return Objects.equals(this.patternId, category.getPattern().getGuid());
    }

    private static void resetApplyEvent() {
        YMKApplyBaseEvent.reset();
    }

    private void setupPatternListeners() {
        // Listeners are keyed by view type ordinal: the "none" cell resets to the default wig, and
        // a pattern cell applies that pattern.
        this.patternAdapter.setOnTriggerListener(WigPatternAdapter.ViewType.NONE.ordinal(), viewHolder -> this.onNoneSelected(viewHolder));
        this.patternAdapter.setOnTriggerListener(WigPatternAdapter.ViewType.PATTERN.ordinal(), viewHolder -> this.onPatternSelected(viewHolder));
    }

    private boolean onNoneSelected(ItemEventAdapter.BaseViewHolder viewHolder) {
        // The selection must be set before resetToDefaultWig, because the chain it starts reads
        // the adapter's selected position.
        this.patternAdapter.setSelectedPosition(viewHolder.getPosition());
        resetApplyEvent();
        this.resetToDefaultWig().subscribe(RxObservers.empty());
        return true;
    }

    private boolean onPatternSelected(ItemEventAdapter.BaseViewHolder viewHolder) {
        this.patternAdapter.setSelectedPosition(viewHolder.getPosition());
        this.setStyleApplied(false);
        resetApplyEvent();
        // CHANGE_SKU takes the palette from resolveSelectedPalette and, once palettes load,
        // previews the new pattern.
        this.applyPattern(PatternMenuInitType.CHANGE_SKU, false).subscribe(RxObservers.empty());
        return true;
    }

    private void setupModeToolbar() {
        this.modeToolbar = new ModeToolbar(Preconditions.checkNotNull(this.getView()), BeautyMode.WIG);
        this.modeToolbar.setOnClickListener(it -> this.onModeClick(it));
    }

    private void onModeClick(View v) {
        this.patternAdapter.clearSelection();
        this.hideBarrier();
        // Lets onResume reload the pattern list when the user comes back from the hair store,
        // where new wigs may have been downloaded.
        this.returnedFromHairStore = true;
        YMKHairStoreEvent.track(YMKHairStoreEvent.Source.FEATURE_ROOM);
        this.skuActionUnit.openExtraDownload(CategoryType.WIGS, this.getString(R.string.makeup_mode_hair));
    }

    private Completable loadPatterns(final PatternMenuInitType initType, final boolean dataFromSession) {
        this.tabUnit.selectTab(this.patternTab);
        // An in-place download keeps the existing recycler and adapter, so the position
        // applyInPlaceDownload just selected is not lost to a fresh adapter.
        if (initType != PatternMenuInitType.APPLY_INPLACE_DOWNLOAD) {
            this.patternRecycler = (RecyclerView) this.findView(R.id.patternGridView);
            this.patternAdapter = new WigPatternAdapter(this, this.patternRecycler);
            this.patternRecycler.setAdapter(this.patternAdapter);
        }

        // The catalog query runs on an IO thread, and the adapter and views are updated on the
        // main thread. Nothing happens until the returned Completable is subscribed.
        return Single.fromCallable((Callable<List>) () -> this.queryPatterns())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMapCompletable(loaded -> this.onPatternsLoaded(initType, dataFromSession, loaded));
    }

    private List queryPatterns() throws Exception {
        List patterns = this.skuUnit.getPatterns();
        // Only the SKU whose guid is "Perfect" is filtered by the wig beauty mode. Any other SKU's
        // patterns are copied as they are.
        List filtered = "Perfect".equals(this.skuUnit.getSku().getGuid())
                ? UnitFilter.filterByMode(this.getBeautyMode(), patterns)
                : new ArrayList<>(patterns);
        return this.patternAdapter.createItems(filtered);
    }

    private CompletableSource onPatternsLoaded(final PatternMenuInitType initType, final boolean dataFromSession, List loaded) throws Exception {
        this.patternAdapter.setItems(loaded);
        if (initType != PatternMenuInitType.APPLY_INPLACE_DOWNLOAD) {
            // The recycler is given the adapter wrapped with the SKU action unit's touch callback,
            // which shows a barrier over the list while the edit activity reports one.
            this.patternRecycler.setAdapter(this.skuActionUnit.attachTouchCallback(this.patternAdapter, new SkuUnit.TouchCallback() {
                @Override
                public boolean isActive() {
                    return WigPanel.this.getEditViewActivity().isBarrierShown();
                }

                @Override
                public void onTouch(BarrierView.OnBarrierTouchListener event) {
                    WigPanel panel = WigPanel.this;
                    panel.showBarrier(panel.patternRecycler, event);
                }

                @Override
                public void onRelease() {
                    WigPanel.this.hideBarrier();
                }
            }));
            this.setupModeToolbar();
            // The hair store button is shown only for built-in SKUs.
            this.modeToolbar.setVisibility(this.skuUnit.isBuiltin() ? View.VISIBLE : View.GONE);
            this.setupPatternListeners();
            this.skuActionUnit.attachActions(this.patternAdapter);
        }

        // With no patterns there is nothing to select, and the chain completes without applying
        // anything.
        if (this.patternAdapter.getItemCount() == 0) {
            return Completable.complete();
        }
        // INIT types go through the full init flow and then render the committed wig. CHANGE_SKU
        // and in-place downloads clear the applied flag first, and other types re-apply the
        // current pattern.
        switch (initType) {
            case INIT:
            case INIT_AND_USE_MAKEUP_SETTING:
                // finishInit receives the value passed into loadPatterns (isInitMode at init),
                // which can differ from the dataFromSession computed inside startInitFlow.
                return this.startInitFlow().doOnComplete(() -> this.finishInit(dataFromSession));
            case CHANGE_SKU:
            case APPLY_INPLACE_DOWNLOAD:
                // A changed pattern must be rendered and committed again by the next global apply.
                this.setStyleApplied(false);
                return this.applyPattern(initType, false);
            default:
                return this.applyPattern(initType, false);
        }
    }

    private void finishInit(boolean dataFromSession) throws Exception {
        this.refreshWigStyle(dataFromSession);
    }

    /**
     * Chooses the pattern to show, pushes it into the SKU unit, Stylist and the tabs, resets
     * render state unless this is a UI-only or undo/redo refresh, and then reloads the palette
     * list for that pattern.
     */
    private Completable applyPattern(final PatternMenuInitType initType, final boolean onlyPreview) {
        this.getImageViewer().setInteractive(true);
        SkuUnit2.Pattern2 figuredPattern;
        // A preview-only call shows the empty pattern. selectPatternById falls back to position 0
        // if the empty guid is not in the list.
        if (onlyPreview) {
            figuredPattern = SkuUnit2.Pattern2.EMPTY;
            this.selectPatternById(figuredPattern.getGuid());
        } else if (this.patternAdapter.getSelectedPosition() > -1) {
            figuredPattern = this.patternAdapter.getSelectedItem().getPattern();
        } else {
            figuredPattern = this.skuUnit.getPattern();
        }

        this.skuUnit.setPattern(figuredPattern);
        Stylist.getInstance().setPattern(figuredPattern);
        this.refreshTabs();
        // UPDATE_UI and UNDO_REDO keep the existing Stylist tasks, colors and render target. Every
        // other type clears and rebuilds them in prepareState.
        switch (initType) {
            case UPDATE_UI:
            case UNDO_REDO:
                break;
            default:
                this.prepareState(initType, figuredPattern.getGuid());
                break;
        }

        // StatusManager's path must follow the pattern before the palette list is rebuilt, because
        // syncStatus later writes both ids together.
        StatusManager.getInstance().setPaths(figuredPattern.getGuid());
        return this.setupColorPalette(initType);
    }

    /**
     * Resets Stylist's queued tasks, chooses a palette for the pattern, and reloads colors and
     * intensity. Init types keep the SKU unit's palette, and the other types also reset the
     * preview and face cache.
     */
    private void prepareState(PatternMenuInitType initType, String patternId) {
        this.patternId = patternId;
        Stylist.getInstance().clearTasks();
        SkuUnit2.Palette figuredPalette;
        switch (initType) {
            case INIT:
            case INIT_AND_USE_MAKEUP_SETTING:
                figuredPalette = this.skuUnit.getPalette();
                break;
            default:
                Stylist.getInstance().setAutoApply(true);
                // Without a current image the render target is set to null. Otherwise rendering
                // goes to the wig preview controller's target.
                Stylist.getInstance().setRenderTarget(VenusHelper.getInstance().getCurrentImage() == null ? null
                        : WigPreviewController.getInstance().getRenderTarget());
                WigPreviewController.getInstance().resetView();
                VenusHelper.getInstance().resetFaceCache();
                figuredPalette = this.skuUnit.resolveSelectedPalette(true);
                break;
        }

        // An empty pattern id means no wig is shown, so the positioning hint is hidden.
        if (TextUtils.isEmpty(patternId)) {
            WigPreviewController.getInstance().hideHint();
        }

        this.paletteId = figuredPalette.getGuid();
        List<YMKPrimitiveData.Color> samples = figuredPalette.getData().getColors();
        Stylist.getInstance().setColors(samples);
        // Intensity is read back from the seek bar, so a palette or pattern change keeps the
        // user's current strength.
        this.applyIntensity(100 - this.seekBarUnit.getProgress());
    }

    /**
     * Returns whether the state was pushed, so callers can skip previews when permissions are
     * missing. On success, StatusManager and the edit center both hold the current pattern,
     * palette and Stylist result.
     */
    private boolean syncStatus() {
        if (!this.hasPermissions()) {
            return false;
        }
        StatusManager.getInstance().setPaths(this.patternId);
        StatusManager.getInstance().setPathName(this.paletteId);
        // Copies Stylist's result into the panel's own edit center, which later render requests
        // copy into new DataEditCenter objects.
        this.getEditCenter().setStylistResult(Stylist.getInstance().getStylistResult());
        return true;
    }

    private void updatePreview() {
        Log.debug("WigPanel", "updatePreview start");
        this.showFromTask(this.skuUnit);
        try {
            // The preview is rendered as the current look, and force refresh makes Stylist
            // re-render even when its inputs look unchanged.
            BeautifierTaskInfo taskInfo = this.newTaskInfoBuilder().markCurrent().look().build();
            // Dropping earlier queued tasks first keeps a stale render from finishing after this
            // one.
            Stylist.getInstance().clearTasks();
            AsyncHelper.addCallback(this.applyStyle(new Stylist.StyleRequest.Builder(new DataEditCenter(this.getEditCenter()), taskInfo)
                    .setStyler(Stylist.getInstance().renderConfig)
                    .setForceRefresh(true)
                    .setBusyText(BusyIndicatorDialog.Text.ACCESSORY.stringResId)
                    .build()), new ResultCallback2() {
                @Override
                public void onSuccess(Object result) {
                    this.applyResult((BeautifierTaskInfo) result);
                }

                public void applyResult(BeautifierTaskInfo result) {
                    WigPanel.this.showFirstHint();
                }
            });
        } catch (Throwable error) {
            // Any failure while building or sending the request is only logged, so the preview
            // simply stays as it was.
            Log.warn("WigPanel", "updatePreview", error);
        }
    }

    /**
     * Stylist decides whether auto-apply accepts the value. A render is requested only when it
     * does and apply is true.
     */
    private void tryApply(boolean apply) {
        if (Stylist.getInstance().trySetAutoApply(apply) && apply) {
            this.applyCurrentStyle();
        }
    }

    /**
     * Renders with the edit center's pattern guid cleared, commits the result, and then, when a
     * palette is set, renders the wig again as a preview. Used at init and by getCurrentStyle.
     */
    private void applyWigStyle(final boolean dataFromSession) {
        Stylist stylist = Stylist.getInstance();
        WigPreviewController.getInstance().resetView();
        stylist.setPreviewEnabled(false);
        BeautifierTaskInfo taskInfo = this.newTaskInfoBuilder().markPrevious().build();
        // Works on a copy, so clearing the pattern guid affects only this render request and not
        // the panel's edit center.
        DataEditCenter editCenter = new DataEditCenter(this.getEditCenter());
        if (editCenter.getSession() != null) {
            editCenter.getSession().setPatternGuid("");
        }

        this.applyWithCallback(new Stylist.StyleRequest.Builder(editCenter, taskInfo).setForceRefresh(true).build(), new ResultCallback2() {
            @Override
            public void onSuccess(Object result) {
                this.applyResult((BeautifierTaskInfo) result);
            }

            public void applyResult(BeautifierTaskInfo result) {
                // Without permissions the commit and the follow-up preview are skipped entirely,
                // and onApplyComplete is not called.
                if (WigPanel.this.hasPermissions()) {
                    Stylist.getInstance().commitEdits();
                    WigPanel.this.onApplyComplete();
                    this.initWigStyle(dataFromSession);
                }
            }

            private void initWigStyle(boolean dataFromSession) {
                // If PanelDataCenter has no color sample for the current palette, there is nothing
                // to show, and the follow-up render is skipped.
                if (PanelDataCenter.getPalette(WigPanel.this.paletteId) == YMKPrimitiveData.ColorSample.EMPTY) {
                    return;
                }

                WigPanel.this.getImageViewer().setInteractive(true);
                BeautifierTaskInfo.Builder taskInfoBuilder = WigPanel.this.newTaskInfoBuilder();
                // Only a session-driven init marks the task as the current look. Otherwise the
                // task keeps the builder defaults.
                if (dataFromSession) {
                    taskInfoBuilder.markCurrent().look();
                }

                BeautifierTaskInfo taskInfo = taskInfoBuilder.build();
                Stylist.StyleRequest request = new Stylist.StyleRequest.Builder(new DataEditCenter(WigPanel.this.getEditCenter()), taskInfo)
                        .setStyler(Stylist.getInstance().renderConfig)
                        .setForceRefresh(true)
                        .build();
                Log.debug("WigPanel", "initWigButNoDisplay start");
                AsyncHelper.addCallback(WigPanel.this.applyStyle(request), new ResultCallback2() {
                    @Override
                    public void onSuccess(Object result) {
                        this.applyResult((BeautifierTaskInfo) result);
                    }

                    public void applyResult(BeautifierTaskInfo result) {
                        WigPanel.this.showFirstHint();
                    }
                });
            }

            @Override
            public void onFailure(Throwable error) {
                // Signals completion on failure too, so the base panel does not wait forever for
                // this apply.
                WigPanel.this.onApplyComplete();
            }
        });
    }

    /**
     * The flag is cleared before the call, so later renders from any path never show the hint
     * again.
     */
    private void showFirstHint() {
        if (this.firstPreview) {
            this.firstPreview = false;
            WigPreviewController.getInstance().showFirstHint();
        }
    }

    /**
     * Without permissions the palette list is left as it is and the chain completes at once.
     * Otherwise a new adapter replaces the old one each time.
     */
    private Completable setupColorPalette(final PatternMenuInitType initType) {
        if (!this.hasPermissions()) {
            return Completable.complete();
        }
        this.paletteRecycler = (RecyclerView) this.findView(R.id.colorGridView);
        // The item animator is removed so selection changes on a rebuilt list redraw without
        // animation.
        this.paletteRecycler.setItemAnimator(null);
        this.paletteAdapter = new WigPaletteAdapter(this.getActivity());
        this.paletteAdapter.setOnTriggerListener(WigPaletteAdapter.ViewType.COLOR.ordinal(), viewHolder -> this.onColorSelected(viewHolder));
        this.paletteRecycler.setAdapter(this.paletteAdapter);
        return this.loadPalettes(initType);
    }

    /**
     * Order matters: the pattern is promoted from the adapter selection first (prepareState there
     * resolves a palette), then the tapped color overrides that palette in the SKU unit and
     * Stylist, and a preview is rendered only if the pattern step allowed it.
     */
    private boolean onColorSelected(ItemEventAdapter.BaseViewHolder viewHolder) {
        boolean shouldPreview = this.updatePatternSelection();
        this.paletteAdapter.setSelectedPosition(viewHolder.getPosition());
        ColorListAdapter.ColorItem selectedItem = this.paletteAdapter.getSelectedItem();
        resetApplyEvent();
        this.applyColorChoice();
        this.skuUnit.setPalette(selectedItem.getPalette());
        Stylist.getInstance().setPalette(selectedItem.getPalette());
        // syncStatus runs only when a preview is wanted, and then both ids are pushed before the
        // preview render copies the edit center.
        if (shouldPreview && this.syncStatus()) {
            this.updatePreview();
        }

        return true;
    }

    /**
     * Returns false only when the adapter reports a non-default selection whose cell has the
     * default view type. Otherwise it makes the selected pattern current everywhere and returns
     * true.
     */
    private boolean updatePatternSelection() {
        if (this.patternAdapter.isSelectedNonDefault()) {
            WigPatternAdapter adapter = this.patternAdapter;
            // getSelectedPosition is read again here, so this test depends on the adapter's
            // selection at the moment of the tap.
            if (adapter.getItemViewType(adapter.getSelectedPosition()) == this.patternAdapter.getDefaultViewType()) {
                return false;
            }
        }

        this.getImageViewer().setInteractive(true);
        SkuUnit2.Pattern2 pattern = this.patternAdapter.getSelectedItem().getPattern();
        this.selectPatternById(pattern.getGuid());
        this.skuUnit.setPattern(pattern);
        Stylist.getInstance().setPattern(pattern);
        // UPDATE_UI falls into prepareState's default branch, which resets the preview and
        // resolves a palette for the new pattern.
        this.prepareState(PatternMenuInitType.UPDATE_UI, pattern.getGuid());
        StatusManager.getInstance().setPaths(pattern.getGuid());
        return true;
    }

    private List queryPalettes() throws Exception {
        return this.skuUnit.getPalettes();
    }

    private Completable loadPalettes(final PatternMenuInitType initType) {
        return Single.fromCallable((Callable<List>) () -> this.queryPalettes())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMapCompletable(loaded -> this.onPalettesLoaded(initType, loaded));
    }

    /**
     * The list is replaced first. Then the palette is selected: UI updates also sync status,
     * undo/redo and setting-driven init only select, SKU changes and downloads also preview, and
     * plain INIT leaves selection to loadSessionState.
     */
    private CompletableSource onPalettesLoaded(PatternMenuInitType initType, List loaded) throws Exception {
        this.paletteAdapter.setItems((Iterable<SkuUnit2.Palette>) loaded);
        // Plain INIT falls to the default branch, so its palette is chosen later by
        // startInitFlow's loadSessionState.
        switch (initType) {
            case UPDATE_UI:
                this.applyPaletteSelection(initType);
                this.syncStatus();
                break;
            case UNDO_REDO:
            case INIT_AND_USE_MAKEUP_SETTING:
                this.applyPaletteSelection(initType);
                break;
            case CHANGE_SKU:
            case APPLY_INPLACE_DOWNLOAD:
                this.applyPaletteSelection(initType);
                if (this.syncStatus()) {
                    this.updatePreview();
                }
                break;
            default:
                break;
        }

        return Completable.complete();
    }

    /**
     * New SKUs and downloads resolve a palette from the SKU unit. UI refreshes, undo/redo and
     * setting-driven init keep the palette it already holds.
     */
    private void applyPaletteSelection(PatternMenuInitType initType) {
        this.selectPatternById(this.skuUnit.getPattern().getGuid());
        SkuUnit2.Palette figuredPalette;
        if (initType != PatternMenuInitType.UPDATE_UI && initType != PatternMenuInitType.UNDO_REDO && initType != PatternMenuInitType.INIT_AND_USE_MAKEUP_SETTING) {
            figuredPalette = this.skuUnit.resolveSelectedPalette(true);
        } else {
            figuredPalette = this.skuUnit.getPalette();
        }

        this.selectPaletteById(figuredPalette.getGuid());
        // The state is taken from the SKU unit's palette, not from figuredPalette, so the list
        // highlight and the applied palette can differ when resolveSelectedPalette returns another
        // palette.
        this.applyPaletteState(this.skuUnit.getPalette());
    }

    private void applyColorChoice() {
        this.setStyleApplied(false);
        this.getImageViewer().setInteractive(true);
        // Reads the adapter's selected item, so onColorSelected must set the selected position
        // before calling this.
        this.applyPaletteState(this.paletteAdapter.getSelectedItem().getPalette());
        this.templateHolder.refresh();
        if (this.syncStatus()) {
            this.tryApply(true);
        }
    }

    /**
     * Keeps paletteId, the SKU unit, Stylist's palette and its color list in step, and reapplies
     * the seek bar's current intensity.
     */
    private void applyPaletteState(SkuUnit2.Palette palette) {
        this.paletteId = palette.getGuid();
        this.skuUnit.setPalette(palette);
        Stylist.getInstance().setPalette(palette);
        List<YMKPrimitiveData.Color> colorRecords = palette.getData().getColors();
        Stylist.getInstance().setColors(colorRecords);
        this.applyIntensity(100 - this.seekBarUnit.getProgress());
    }

    /**
     * Stylist takes a list of intensities, and this panel always passes exactly one. The seek bar
     * is then set to the inverse, for example intensity 40 gives progress 60.
     */
    private void applyIntensity(int intensity) {
        List<Integer> intensities = new ArrayList<>();
        intensities.add(Integer.valueOf(intensity));
        Stylist.getInstance().setColorIntensities(intensities);
        this.seekBarUnit.setProgressValue(100 - intensity);
    }

    /**
     * Selects and scrolls to the palette with the given guid. When it is missing, the best match
     * for the SKU unit's palette is used instead.
     */
    private void selectPaletteById(String id) {
        int index = this.paletteAdapter.indexOfGuid(id);
        // With an empty list, index stays -1 and is passed on as is to the adapter and the scroll
        // helper.
        if (index == -1 && this.paletteAdapter.getItemCount() > 0) {
            List<SkuUnit2.Palette> palettes = new LinkedList<>();
            for (int position = 0; position < this.paletteAdapter.getItemCount(); position++) {
                palettes.add(this.paletteAdapter.getItem(position).getPalette());
            }
            index = SkuUnit2.findPaletteIndex(palettes, this.skuUnit.getPalette());
        }

        this.paletteAdapter.setSelectedPosition(index);
        RecyclerViewScrollUtils.scrollToPosition(this.paletteRecycler, index);
    }

    /**
     * An unknown guid falls back to position 0 and also resets the SKU unit's pattern to EMPTY, so
     * callers that pass the empty guid deliberately select the first cell.
     */
    private void selectPatternById(String id) {
        int index = this.patternAdapter.indexOfGuid(id);
        if (index <= -1) {
            index = 0;
            this.skuUnit.setPattern(SkuUnit2.Pattern2.EMPTY);
        }

        this.patternAdapter.setSelectedPosition(index);
        RecyclerViewScrollUtils.scrollToPosition(this.patternRecycler, index);
    }

    /**
     * Has a side effect: when the SKU unit's pattern is not listed, it is replaced with the first
     * list item, which assumes the list is not empty. The return value reports whether no
     * replacement was needed.
     */
    private boolean ensurePatternSelected() {
        if (this.patternAdapter.indexOfGuid(this.skuUnit.getPattern().getGuid()) < 0) {
            this.skuUnit.setPattern(this.patternAdapter.getItem(0).getPattern());
            return false;
        }
        return true;
    }

    /**
     * Clears warp caches and history, restores the default intensity and clears the applied flag,
     * then applies the empty pattern in preview-only mode.
     */
    private Completable resetToDefaultWig() {
        this.clearWigState();
        Stylist.getInstance().setRetainHistory(false);
        this.applyIntensity(this.defaultIndex);
        this.setStyleApplied(false);
        // The true argument makes applyPattern use the empty pattern instead of any adapter
        // selection.
        return this.applyPattern(PatternMenuInitType.CHANGE_SKU, true);
    }

    /**
     * Turns off the warp at step 0 and points the viewer back at the curView buffer, so the photo
     * shows without the warped wig.
     */
    private void clearWigState() {
        VenusHelper.clearCaches();
        Stylist.getInstance().applyWigWarp(false, 0);
        this.getImageViewer().setBuffer(ImageLoader.BufferName.curView);
    }

    @Override
    public void onWigWarp(StatusManager.WigWarpState state) {
        if (state == StatusManager.WigWarpState.END) {
            // The next warp step is one past the history's step count. For example, with 3
            // recorded steps the finished gesture is stored as step 4.
            int nextFreeIndex = Stylist.getInstance().getWarpHistory().getStepCount() + 1;
            Stylist.getInstance().applyWigWarp(true, nextFreeIndex);
        }
    }

    /**
     * An empty path means no palette to record. Otherwise the session's palette guid is updated
     * and the edit center is handed to the shared status manager.
     */
    private void applyPaletteToSession(String paletteId) {
        if (paletteId.isEmpty()) {
            return;
        }
        this.getEditCenter().getSession().setPaletteGuid(paletteId);
        BeautifierHolder.statusManager.setDataEditCenter(this.getEditCenter());
    }

    /**
     * Failures while reading the selected face are logged, and -2 is returned in their place.
     */
    private int getFaceIndex() {
        try {
            return BeautifierHolder.currentImageState().selectedIndex;
        } catch (Throwable error) {
            Log.error("WigPanel", "faceIndex exception", error);
            return -2;
        }
    }

    @Override
    public ListenableFuture<BeautifierTaskInfo> applyGlobalTask() {
        // The first call after any change renders and commits, and the returned future completes
        // when that render finishes. Later calls only restore the view buffer and defer to the
        // base class.
        if (!this.isStyleAppliedFlag()) {
            this.setStyleApplied(true);
            this.syncStatus();
            Stylist.getInstance().commitEdits();
            this.applyPaletteToSession(Stylist.getInstance().getCurrentPath());
            Stylist.getInstance().setPreviewEnabled(true);
            this.getImageViewer().setInteractive(false);
            final BeautifierTaskInfo taskInfo = this.newTaskInfoBuilder().markCurrent().markPrevious().build();
            Stylist.StyleRequest request = new Stylist.StyleRequest.Builder(new DataEditCenter(this.getEditCenter()), taskInfo).build();
            // Completed only from onComplete, after the base class's global task has been started.
            final SettableFuture future = SettableFuture.create();
            this.applyWithCallback(request, new ResultCallback2() {
                @Override
                public void onSuccess(Object result) {
                    this.applyResult((BeautifierTaskInfo) result);
                }

                public void applyResult(BeautifierTaskInfo result) {
                    WigPanel.this.onBeautifierDone(result);
                }

                @Override
                public void onComplete() {
                    // The base class's global apply runs only after this panel's render has
                    // completed.
                    WigPanel.super.applyGlobalTask();
                    future.set(taskInfo);
                }

                @Override
                public void onFailure(Throwable error) {
                }
            });
            return future;
        }
        // Already applied, so no new render is needed, and the base class applies with the
        // restored buffer.
        this.restoreViewEngineBuffer();
        return super.applyGlobalTask();
    }

    /**
     * Renders the current edits once, without force refresh or a busy message, and does not wait
     * for the result.
     */
    private void applyCurrentStyle() {
        this.applyStyle(new Stylist.StyleRequest.Builder(new DataEditCenter(this.getEditCenter()), this.newTaskInfoBuilder().markCurrent().build()).build());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads with UPDATE_UI so the list picks up new downloads without re-applying the
        // pattern.
        if (this.returnedFromHairStore) {
            this.loadPatterns(PatternMenuInitType.UPDATE_UI, false).subscribe(RxObservers.empty());
        }

        this.returnedFromHairStore = false;
    }

    @Override
    protected Completable prepareTemplate(TemplateItem template) {
        // runTask's Boolean result becomes isInitMode, and the returned Completable finishes
        // before the pattern load it starts.
        return this.runTask(this.skuUnit).flatMapCompletable(hasSession -> this.initFromSession(hasSession));
    }

    private CompletableSource initFromSession(Boolean hasSession) throws Exception {
        // The applied flag is the inverse of isInitMode: when runTask reports true, the style
        // counts as not yet applied.
        this.isInitMode = hasSession;
        this.setStyleApplied(!this.isInitMode);
        // Subscribed separately, so template preparation does not wait for the pattern and palette
        // load.
        this.loadPatterns(PatternMenuInitType.INIT, this.isInitMode).doOnComplete(() -> this.finishStyle()).subscribe(RxObservers.empty());
        return Completable.complete();
    }

    private void finishStyle() throws Exception {
        this.tabUnit.selectTab(this.patternTab);
        this.refreshTabs();
        this.showFromTask(this.skuUnit);
    }

    @Override
    protected void onSessionLoaded() {
        // Detaches the wig view's listeners and releases it before the base class finishes
        // loading, so no touch or delete acts on a released view.
        WigView wigView = (WigView) this.findView(R.id.wigView);
        wigView.setOnTouchListener((WigView.TouchListener) null);
        wigView.setOnDeleteClickListener(null);
        wigView.release();
        WigPreviewController.getInstance().setWigView(null);
        this.getImageViewer().setInteractive(false);
        WigPreviewController.getInstance().resetView();
        super.onSessionLoaded();
    }

    @Override
    public ListenableFuture<BeautifierTaskInfo> applyStyleForOverlayPanel() {
        // Completed when the render finishes. On failure it is left incomplete.
        final SettableFuture future = SettableFuture.create();
        this.syncStatus();
        Stylist.getInstance().commitEdits();
        this.applyPaletteToSession(Stylist.getInstance().getCurrentPath());
        Stylist.getInstance().setPreviewEnabled(true);
        BeautifierTaskInfo.Builder taskInfoBuilder = this.newTaskInfoBuilder().markPrevious();
        // Only marks the task as current when the edits have not been applied yet. The flag is
        // then set, so the next call marks only the previous state.
        if (!this.styleApplied) {
            taskInfoBuilder.markCurrent();
        }

        this.styleApplied = true;
        final BeautifierTaskInfo taskInfo = taskInfoBuilder.build();
        Stylist.StyleRequest request = new Stylist.StyleRequest.Builder(new DataEditCenter(this.getEditCenter()), taskInfo).build();
        WigPreviewController.getInstance().resetView();
        // The NotAnError object is passed only so the debug log carries a stack trace for this
        // call.
        Log.debug("WigPanel", "applyStyleForOverlayPanel start", new NotAnError("triggers applyAndSaveSession"));
        this.applyWithCallback(request, new ResultCallback2() {
            @Override
            public void onSuccess(Object result) {
                this.applyResult((BeautifierTaskInfo) result);
            }

            public void applyResult(BeautifierTaskInfo result) {
                WigPanel.this.onBeautifierDone(result);
            }

            @Override
            public void onComplete() {
                future.set(taskInfo);
            }

            @Override
            public void onFailure(Throwable error) {
            }
        });
        return future;
    }

    @Override
    public ListenableFuture<BeautifierTaskInfo> getCurrentStyle() {
        // Starts the wig render and returns at once with a task info built from the defaults,
        // without waiting for that render.
        this.applyWigStyle(false);
        return Futures.immediateFuture(this.newTaskInfoBuilder().build());
    }

    @Override
    public ListenableFuture<BeautifierTaskInfo> applyOverlayStyle() {
        return this.applyStyleForOverlayPanel();
    }

    /**
     * Ensures the edit center has a session, marking an existing one dirty or creating a blank one
     * for the current SKU. It then refreshes the preview and starts a render through
     * getCurrentStyle.
     */
    private ListenableFuture<BeautifierTaskInfo> refreshWigView() {
        if (this.getEditCenter().getSession() != null) {
            this.getEditCenter().getSession().setDirty(true);
        } else {
            this.getEditCenter().setSession(createSkuEntry(this.skuUnit.getSku()));
        }

        // A session that is not fresh locks the viewer so the user cannot pan or zoom while it
        // re-renders.
        if (!this.getEditCenter().getSession().isFresh()) {
            this.getImageViewer().setInteractive(false);
        }

        WigPreviewController.getInstance().refresh();
        return this.getCurrentStyle();
    }

    /**
     * Builds a blank session for a SKU: empty pattern and palette guids, no colors and zero for
     * both float values.
     */
    private static DataEditCenter.EditSession createSkuEntry(SkuMetadata metadata) {
        List<YMKPrimitiveData.Color> colorRecords = Collections.emptyList();
        NativeProxy nativeProxy = new NativeProxy();
        return new DataEditCenter.EditSession(metadata, "", "", colorRecords, 0.0F, 0.0F);
    }

    @Override
    public ListenableFuture<BeautifierTaskInfo> applyAndFinish() {
        // Runs onApplied on the thread that completes the overlay apply, making the viewer
        // non-interactive and resetting the preview once the render is done.
        return Futures.transform(this.applyStyleForOverlayPanel(), info -> this.onApplied(info), MoreExecutors.directExecutor());
    }

    private BeautifierTaskInfo onApplied(BeautifierTaskInfo result) {
        this.getImageViewer().setInteractive(false);
        WigPreviewController.getInstance().resetView();
        return result;
    }

    @Override
    public boolean isReadyToApply() {
        // Applying is blocked while the viewer is zoomed, and needs both permission checks to
        // pass.
        return this.hasPermissions() && !((PanZoomViewer) this.getImageViewer()).getPanZoomState().isZoomed();
    }

    @Override
    @SuppressLint("CheckResult")
    public void applyInPlaceDownload(int index) {
        // The selection must be set before loadPatterns, which in this mode keeps the adapter and
        // applies its selected pattern.
        this.patternAdapter.setSelectedPosition(index);
        // Scrolls to the downloaded item only after the pattern and palette chain completes.
        this.loadPatterns(PatternMenuInitType.APPLY_INPLACE_DOWNLOAD, false).subscribe(RxObservers.onComplete(() -> this.scrollPatternTo(index)));
    }

    private void scrollPatternTo(int index) throws Exception {
        this.patternRecycler.scrollToPosition(index);
    }

    @Override
    public SkuPanel.SkuPanelListener getSkuPanelMode() {
        return this.skuPanelListener;
    }

    @Override
    public void onItemIndexChanged(SkuUnit2 unit, int index) {
        super.onItemIndexChanged(unit, index);
        // A SKU item change hides the manual edit button and the positioning hint.
        ViewGroupUtils.findView(this.getView(), R.id.editingManualButton).setVisibility(View.GONE);
        WigPreviewController.getInstance().hideHint();
    }

    @Override
    public void updateStylist(ImageStateChangedEvent event) {
        super.updateStylist(event);
        SessionState sessionState = event.getSessionState();
        if (!event.isStateValid()) {
            return;
        }
        // Captured before restoreState, so onStateChanged can tell whether undo/redo switched to
        // another SKU.
        String skuId = this.skuUnit.getSku().getGuid();
        // The subscription is added to the panel's disposables so it can be cleared with the
        // panel. Errors go to the shared main-scheduler consumer.
        this.addDisposable(this.skuUnit.restoreState(sessionState).toSingleDefault(Boolean.valueOf(true))
                .flatMapCompletable(settable -> this.onStateChanged(sessionState, skuId, settable))
                .subscribe(() -> this.refreshAfterLoad(), MainScheduler.ERROR_CONSUMER));
    }

    private CompletableSource onStateChanged(SessionState sessionState, String skuId, Boolean settable) throws Exception {
        // Compared with the SKU id captured before the restore: equal ids only reselect, and
        // different ids reload both lists.
        String targetId = this.skuUnit.getSku().getGuid();
        Stylist.getInstance().setEditContext(this.getEditCenter(), this.getFaceIndex());
        this.refreshWigView();
        // Restores the wig only when the restored state has a session and the SKU unit holds a
        // real pattern and palette. Otherwise everything is reset to the empty pattern and
        // palette.
        if (sessionState.getDataEditCenter() != null && sessionState.getDataEditCenter().getSession() != null
                && this.skuUnit.getPattern() != SkuUnit2.Pattern2.EMPTY && this.skuUnit.getPalette() != SkuUnit2.Palette.EMPTY) {
            this.syncIntensity();
            SkuUnit2.Pattern2 currentPattern = this.skuUnit.getPattern();
            this.patternId = currentPattern.getGuid();
            this.paletteId = this.skuUnit.getPalette().getGuid();
            Stylist.getInstance().setPattern(currentPattern);
            this.updateDisplay();
            Completable result = Completable.complete();
            // Same SKU: the pattern list is still valid, so only the selection moves. An empty
            // pattern clears the palette highlight instead of reloading colors.
            if (targetId.equals(skuId)) {
                this.selectPatternById(currentPattern.getGuid());
                if (TextUtils.isEmpty(currentPattern.getGuid())) {
                    this.paletteAdapter.clearSelection();
                } else {
                    result = this.loadPalettes(PatternMenuInitType.UNDO_REDO);
                }
            } else {
                // Different SKU: the old selection is cleared, the patterns are reloaded, and then
                // the palettes are loaded for undo/redo.
                this.patternAdapter.clearSelection();
                result = this.loadPatterns(PatternMenuInitType.UPDATE_UI, false).andThen(this.loadPalettes(PatternMenuInitType.UNDO_REDO));
            }

            return result;
        }
        // Selecting the empty guids falls back to the first pattern cell and, in the palette list,
        // to the best match for the SKU unit's palette.
        this.selectPatternById(SkuUnit2.Pattern2.EMPTY.getGuid());
        this.selectPaletteById(SkuUnit2.Palette.EMPTY.getGuid());
        this.patternId = SkuUnit2.Pattern2.EMPTY.getGuid();
        this.paletteId = SkuUnit2.Palette.EMPTY.getGuid();
        this.updateDisplay();
        Stylist.getInstance().setPattern(SkuUnit2.Pattern2.EMPTY);
        this.applyIntensity(this.defaultIndex);
        // The palette list reload is subscribed separately, and refreshAfterLoad runs again when
        // it completes.
        this.loadSkuList().subscribe(RxObservers.onComplete(() -> this.refreshAfterLoad()));
        return Completable.complete();
    }

    /**
     * Loads the SKU unit's palettes on an IO thread, then shows them on the main thread with no
     * selection.
     */
    private Completable loadSkuList() {
        return Single.fromCallable((Callable<List>) () -> this.queryAllSkus())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMapCompletable(loaded -> this.onSkuListLoaded(loaded));
    }

    private List queryAllSkus() throws Exception {
        return this.skuUnit.getPalettes();
    }

    private CompletableSource onSkuListLoaded(List loaded) throws Exception {
        this.paletteAdapter.setItems((Iterable<SkuUnit2.Palette>) loaded);
        this.paletteAdapter.clearSelection();
        return Completable.complete();
    }

    private void updateDisplay() {
        // The intensity bar is shown only for a valid pattern and palette.
        if (this.hasValidSelection()) {
            this.seekBarUnit.setVisibility(View.VISIBLE);
        } else {
            this.seekBarUnit.setVisibility(View.INVISIBLE);
        }
    }

    private boolean hasValidSelection() {
        // Non-empty guids alone are not enough: both must still exist in PanelDataCenter, which
        // fails after the item has been deleted.
        return !TextUtils.isEmpty(this.patternId) && !TextUtils.isEmpty(this.paletteId)
                && PanelDataCenter.hasPattern(this.patternId) && PanelDataCenter.hasColorSample(this.paletteId);
    }

    /**
     * Brings tabs, SKU display and template button in line with the restored SKU unit.
     */
    private void refreshAfterLoad() {
        this.refreshTabs();
        this.showFromTask(this.skuUnit);
        this.templateHolder.refresh();
    }

    private void syncIntensity() {
        if (this.getEditCenter().getSession() != null) {
            // Session intensity maps back to progress as 100 minus its value. For example, 60.0
            // gives progress 40.
            this.seekBarUnit.setProgressValue((int) (100.0F - this.getEditCenter().getSession().getColorIntensity()));
        }
    }

    private void setStyleApplied(boolean applied) {
        this.styleApplied = applied;
    }

    private boolean isStyleAppliedFlag() {
        return this.styleApplied;
    }

    /**
     * Every task carries the face index from getFaceIndex, which may be the -2 fallback.
     */
    private BeautifierTaskInfo.Builder newTaskInfoBuilder() {
        return BeautifierTaskInfo.builder().setFaceIndex(this.getFaceIndex()).withDefaults();
    }

    /**
     * Keeps the template button's thumbnail and name in step with the current wig pattern. It is
     * refreshed after color changes and restores.
     */
    private final class TemplateHolder {
        private final ImageLoader2 imageLoader = ImageLoader2.with(Preconditions.checkNotNull(WigPanel.this.getActivity()));
        private final ImageView buttonImage;
        private final TextView itemName;

        TemplateHolder() {
            View toolView = WigPanel.this.findView(R.id.wigTemplateButton);
            this.buttonImage = (ImageView) toolView.findViewById(R.id.panel_beautify_template_button_image);
            this.itemName = (TextView) toolView.findViewById(R.id.panel_beautify_template_item_name);
        }

        final void refresh() {
            // Prefers the SKU unit's pattern and falls back to the pattern list's selection when
            // that pattern is EMPTY.
            YMKPrimitiveData.Pattern item = WigPanel.this.skuUnit.getPattern().getData();
            if (item == YMKPrimitiveData.Pattern.EMPTY) {
                // Before the first pattern load there is no adapter to fall back to, so the button
                // is left unchanged.
                if (WigPanel.this.patternAdapter == null) {
                    return;
                }
                item = WigPanel.this.patternAdapter.getSelectedItem().getPattern().getData();
            }

            String id = item.getThumbnailPath();
            CharSequence title = this.getItemTitle(item);
            this.imageLoader.loadThumbnail(id, this.buttonImage);
            this.bindTitle(this.itemName, title);
        }

        private CharSequence getItemTitle(YMKPrimitiveData.Pattern item) {
            try {
                // Custom-brand patterns are titled with the feature found for their brand id in
                // the wig mode. Other patterns use their own name.
                return item.isCustomBrand()
                        ? Objects.requireNonNull(UnitFilter.findFeature(item.getBrandId(), WigPanel.this.getBeautyMode())).getDisplayName()
                        : item.getName();
            } catch (Exception error) {
                // Any failure, including a missing feature caught by requireNonNull, gives an
                // empty title, which bindTitle hides.
                return "";
            }
        }

        private void bindTitle(TextView textView, CharSequence text) {
            // An empty title hides the label but keeps its layout space.
            textView.setVisibility(!TextUtils.isEmpty(text) ? View.VISIBLE : View.INVISIBLE);
            textView.setText(text);
        }
    }
}
