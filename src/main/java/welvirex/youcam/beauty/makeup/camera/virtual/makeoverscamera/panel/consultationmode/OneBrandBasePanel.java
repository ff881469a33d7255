/*
 * Runs a single-brand live-camera makeup panel. It inflates the panel layout and builds a SkuUnit2
 * controller. It copies deep-link extras from the host activity's intent into
 * LiveMakeupDataProvider and LiveLookManager, then applies the resulting template while a busy
 * indicator shows. Setup runs from onActivityCreated and from onPanelReady, and flows through
 * setUpFromIntent, then toObservable, then applyPendingState, ending in applyIfReady. Subclasses
 * supply the filter, the palette and pattern adapters, and the index setters; this class keeps
 * selections in step with the controller, cycles patterns on flings, loads the filter off the UI
 * thread and reports the result to the zoom slider and tryout analytics.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode;

import com.pf.common.rx.RxObservers;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.CheckResult;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.concurrent.ResultCallback2;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.LiveLookManager;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import io.reactivex.Single;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.CLFlurryAgentHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKApplyBaseEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKTryoutEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.SkuTemplateUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.TemplateItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.BusySession;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.RecyclerViewScrollUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ViewUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.FlingGestureListener.Direction;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.LiveCameraOverlay;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.PanelEffectHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveBaseFragment;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveMakeupDataProvider;

public abstract class OneBrandBasePanel extends LiveBaseFragment implements SkuUnit2.ItemIndexListener {
    /**
     * Built anew by setUpFromIntent on each setup pass, so it is null until setUpPanel first runs;
     * every method that dereferences it assumes setup has happened.
     */
    protected SkuUnit2 skuSeriesController;
    protected View rootView;
    private RecyclerView mainMenuRecyclerView;
    /**
     * Set to true only when the intent carried a deep link for this panel's beauty mode and no SKU
     * was yet stored for it; nothing in this class sets it back to false, so later setups still
     * apply as deep-linked.
     */
    private boolean hasDeepLink;

    protected RecyclerView getRecyclerView() {
        return this.mainMenuRecyclerView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching (attachToRoot false) because the fragment
        // manager adds the returned view to the container itself.
        this.rootView = inflater.inflate(R.layout.panel_live_cam_base_onebrand, container, false);
        return this.rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets the current SKU panel type react each time the fragment returns to the foreground.
        getSkuPanelType().onPanelReady();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Setup needs the activity for the busy indicator and intent extras, so it waits until the
        // activity exists rather than running in onCreateView.
        setUpPanel();
    }

    @Override
    public View getMainContentView() {
        return findViewById2(R.id.container_for_transition);
    }

    /**
     * Each call rebuilds the controller and re-reads the intent, so calling it twice replaces the
     * previous controller and its state.
     */
    private void setUpPanel() {
        setupLiveCamViews();
        findMainMenu();
        if (!(this.getBeautyMode() == BeautyMode.SKIN_TONER && ConsultationModeUnit.isActive())) {
            boolean applyOnInit = this.hasDeepLink;
        }

        // requireNonNull throws if the fragment is detached; the cast assumes the host is a
        // BaseFragmentActivity.
        BusySession session = ((BaseFragmentActivity) Objects.requireNonNull(this.getActivity())).showDefaultBusy();
        // doFinally closes the busy session on success and on error alike; the subscription is
        // registered through addDisposable so the panel can dispose it, and errors go only to the
        // log.
        this.addDisposable(this.setUpFromIntent()
                .flatMap(this::toObservable).doFinally(session::close)
                .subscribe(this::applyPendingState, OneBrandBasePanel::onInitError));
    }

    private static void onInitError(Throwable e) throws Exception {
        Log.error("OneBrandBasePanel", "initValue()", e);
    }

    /**
     * The Boolean from the template step is ignored; only the deep-link flag decides whether the
     * panel is enabled.
     */
    private void applyPendingState(Boolean aBoolean) throws Exception {
        this.applyIfReady(this.hasDeepLink);
    }

    /**
     * Hook in the chain between template application and enabling; the default passes the template
     * result through unchanged, and a subclass may override it to add asynchronous steps.
     */
    @NonNull
    protected Single<Boolean> toObservable(boolean b) {
        return Single.just(b);
    }

    /**
     * Skips the reset when the controller has not finished initializing or is mid-apply, so a late
     * callback cannot interrupt an apply in progress.
     */
    protected void applyIfReady(boolean applyFilter) {
        if (!this.skuSeriesController.isInitialized() || this.skuSeriesController.isApplying()) {
            return;
        }

        this.skuSeriesController.resetPanel();
        this.setPanelEnabled(applyFilter);
    }

    protected void setupLiveCamViews() {
        // The brand view is hidden for panels without patterns; in auto consultation mode the
        // pattern button icon and menu background also change.
        if (!this.isPatternMode()) {
            this.setViewsVisibility(View.GONE, R.id.live_brand);
        }
        if (ConsultationModeUnit.isAutoEnabled()) {
            View view = this.findViewById2(R.id.liveCamShowPatternButton);
            if (view instanceof ImageView) {
                ((ImageView) view).setImageResource(R.drawable.btn_show_pattern);
            }
            view = this.findViewById2(R.id.live_makeup_main_menu);
            if (view != null) {
                view.setBackgroundResource(R.color.accessibility_panel_background);
            }
        }
    }

    /**
     * For eyelashes the sub-type name is the deep-link key, so an eyelash panel must override
     * getSubType to return non-null, or the call here throws.
     */
    @NonNull
    @Override
    protected String getDeepLinkType2() {
        return this.getBeautyMode() == BeautyMode.EYE_LASHES ? this.getSubType().getName() : this.getBeautyMode().getDeepLinkType();
    }

    /**
     * The zoom slider is touched only when the consultation item defines slider types and the host
     * is a LiveCameraOverlay. It shows only when applyState is true and this panel's deep-link
     * type has a slider; the third argument reports whether the main content view is visible.
     */
    protected void notifyPreviewChanged(boolean applyState) {
        if (!CollectionUtils.isEmpty(ConsultationModeUnit.getConsultationItem().getSliderTypes()) && this.cameraHost instanceof LiveCameraOverlay) {
            ((LiveCameraOverlay) this.cameraHost).setZoomSlider(applyState && ConsultationModeUnit.hasSlider(this.getDeepLinkType2()), this.getPreviewOffset(), this.getMainContentView() != null && this.getMainContentView().getVisibility() == View.VISIBLE);
        }
    }

    /**
     * Order: the look mode is reset before the effect is re-applied, then the product info,
     * palette, pattern and brand panel are cleared, and finally the slider is hidden with
     * notifyPreviewChanged(false).
     */
    protected void resetAndApply() {
        this.resetLiveFilter();
        this.applyEffectAsync();
        this.productInfoUnit.hideItemInfo();
        this.skuSeriesController.setPalette(SkuUnit2.Palette.NONE);
        this.skuSeriesController.setPattern(SkuUnit2.Pattern2.NONE);
        this.skuSeriesController.hideBrandPanel();
        if (this.cameraHost instanceof LiveCameraOverlay) {
            ((LiveCameraOverlay) this.cameraHost).onCameraStopped();
        }
        this.notifyPreviewChanged(false);
    }

    /**
     * The panel button value is set to the empty string and that value is passed to
     * PanelEffectHelper, so the effect is applied with no selection.
     */
    final com.google.common.util.concurrent.ListenableFuture<ApplyEffectCtrl.EffectTask> applyEffectAsync() {
        this.panelButton.setValue("");

        return PanelEffectHelper.applyEffect(this.cameraHost, this.getBeautyMode(), this.panelButton.getValue());
    }

    void applyMetadata(SkuMetadata metadata) {
        this.skuSeriesController.selectSku(metadata);
    }

    /**
     * The series listener ignores its metadata argument and applies the controller's own current
     * SKU, then enables the panel. For FACE_CONTOUR the highlight sub-type is added beside the
     * panel's own, and sub-types are set only when getSubType is non-null.
     */
    SkuUnit2.SkuUnitBuilder createSeriesController() {
        SkuUnit2.SkuUnitBuilder builder = new SkuUnit2.SkuUnitBuilder(this)
                .setSeriesChangeListener(new SkuUnit2.SeriesChangeListener() {
                    @Override
                    public void onSeriesChange(@NonNull SkuUnit2 category, @Nullable SkuMetadata metadata, boolean goPalette) {
                        applyMetadata(category.getSku());
                        setPanelEnabled(true);
                    }
                }).withDefaults();
        if (getSubType() != null) {
            if (getBeautyMode() == BeautyMode.FACE_CONTOUR) {
                builder.setSubTypes(getSubType(), ItemSubType.HIGHLIGHT_CONTOUR);
            } else {
                builder.setSubTypes(getSubType());
            }
        }

        if (isBuiltinOnly()) {
            builder.builtinOnly();
        }

        return builder;
    }

    /**
     * A deep link is taken only when the extras' SkuType maps to this panel's beauty mode and
     * LiveMakeupDataProvider holds no SKU for it yet; with no extras the mode is UNDEFINED and
     * nothing is read. Otherwise the template is built from whatever LiveLookManager already
     * holds.
     */
    private Single<Boolean> setUpFromIntent() {
        this.skuSeriesController = this.createSeriesController().build();
        Bundle bundle = Objects.requireNonNull(this.getActivity()).getIntent().getExtras();
        BeautyMode beautyMode = null;
        if (bundle != null) {
            beautyMode = BeautyMode.valueOfDeepLinkType(bundle.getString("SkuType"));
        } else {
            beautyMode = BeautyMode.UNDEFINED;
        }
        if (bundle != null && beautyMode == getBeautyMode()) {
            if (LiveMakeupDataProvider.getSku(this.getBeautyMode()) == null) {
                this.hasDeepLink = true;
                String skuType = bundle.getString("SkuType", "");
                String skuGuid = bundle.getString("SkuGuid", "");
                String subItemGuid = bundle.getString("SkuItemGuid", "");
                String subSubItem = bundle.getString("SkuSubitemGuid", "");
                // Both GUIDs are derived by SkuTemplateUtils from the SKU type plus the item and
                // sub-item GUIDs from the extras.
                String skuSetGuid = SkuTemplateUtils.getSkuSetGuid(skuType, subItemGuid, subSubItem);
                String skuItemGuid = SkuTemplateUtils.getSkuItemGuid(skuType, subItemGuid, subSubItem);
                LiveMakeupDataProvider.putSku(beautyMode
                        , SkuManager2.getInstance()
                                .getSku(skuGuid, SkuUnit2.isWhiteListed(skuGuid)));
                List<String> skuSetGuids = bundle.getStringArrayList("SkuSetGuids");
                String focusSkuSetGuid = bundle.getString("focusSkuSetGuid", "");
                if (!TextUtils.isEmpty(skuSetGuid)) {
                    LiveLookManager.getInstance().setSkuSetGuid(beautyMode, skuSetGuid);
                }

                if (!TextUtils.isEmpty(skuItemGuid)) {
                    LiveLookManager.getInstance().setSkuItemGuid(beautyMode, skuItemGuid);
                }

                // Runs after the plain set GUID, so focusSkuSetGuid overrides it; failing that,
                // the first entry of SkuSetGuids is used.
                if (!TextUtils.isEmpty(focusSkuSetGuid)) {
                    LiveLookManager.getInstance().setSkuSetGuid(beautyMode, focusSkuSetGuid);
                } else if (!CollectionUtils.isEmpty(skuSetGuids)) {
                    LiveLookManager.getInstance().setSkuSetGuid(beautyMode, skuSetGuids.get(0));
                }

                // Set when any item- or set-level GUID was supplied, that is, when the link names
                // more than just the SKU.
                boolean shouldClear = !TextUtils.isEmpty(subItemGuid) || !TextUtils.isEmpty(subSubItem) || !TextUtils.isEmpty(skuSetGuid) || !TextUtils.isEmpty(skuItemGuid) || !TextUtils.isEmpty(focusSkuSetGuid) || !CollectionUtils.isEmpty(skuSetGuids);

                if (shouldClear) {
                    LiveLookManager.getInstance().resetMode(beautyMode);
                }
            }
        }

        // The listener reads the field when clicked, so it always steps back on the newest
        // controller.
        this.findViewById2(R.id.onebrand_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skuSeriesController.back();
            }
        });

        // After the template is applied, doOnSuccess pushes the controller's selected SKU back
        // through applyMetadata so the panel matches it.
        return this.skuSeriesController.applyTemplate(TemplateItem.fromLiveSetting(LiveLookManager.getInstance(), this.getBeautyMode(), this.getSubType())).doOnSuccess(this::applyMetadataFromUnit);
    }

    private void applyMetadataFromUnit(Boolean item) throws Exception {
        this.applyMetadata(this.skuSeriesController.getSku());
    }

    private void findMainMenu() {
        // Runs after the view is inflated; getRecyclerView returns null before this, and
        // setMenuVisible would then throw.
        this.mainMenuRecyclerView = this.rootView.findViewById(R.id.livePanelMainMenuRecyclerView);
    }

    @CheckResult
    @Override
    public View getRootView() {
        return this.rootView;
    }

    /**
     * Generic lookup on the inflated root, so callers get the view already cast to the type they
     * assign it to.
     */
    public final <V extends View> V findViewById2(@IdRes int id) {
        return this.rootView.findViewById(id);
    }

    final void resetLiveFilter() {
        LiveLookManager.getInstance().resetMode(this.getBeautyMode());
    }

    protected abstract CLMakeupLiveFilter createFilter();

    protected abstract RecyclerView getPatternRecyclerView();

    protected abstract ColorListAdapter<?, ?> getPaletteAdapter();

    protected abstract ColorListAdapter<?, ?> createPaletteAdapter();

    @Override
    public void onFling(@NonNull Direction direction) {
        // Subclasses can veto fling handling by overriding isEnabled2.
        if (!this.isEnabled2()) {
            return;
        }
        // LEFT moves to the next pattern (+1) and RIGHT to the previous (-1); any other direction
        // is ignored.
        int mode = direction == Direction.LEFT ? 1 : (direction == Direction.RIGHT ? -1 : 0);
        if (mode == 0) {
            return;
        }
        OneBrandPatternAdapter adapter = this.getPatternAdapter();
        // Flings are ignored when there is one pattern or none, when nothing is selected, or while
        // LiveMakeupCtrl is busy. The non-empty check also keeps getNextPatternIndex away from
        // Collections.max on an empty set, which would throw.
        if (adapter != null && adapter.getItemCount() > 1 && !adapter.getSelectedPositions().isEmpty() && !LiveMakeupCtrl.isBusy()) {
            int index = getNextPatternIndex(direction, adapter.getItemCount(), adapter.getSelectedPositions());
            this.setPatternIndex(index);
            // The hint shows a one-based number, so index 0 is shown as 1.
            String text = String.format(Globals.getInstance().getString(R.string.camera_live_preview_hint_pattern), index + 1);
            this.cameraHost.showHint(text);
        }
    }

    // Wraps around at both ends of the pattern list.
    public static int getNextPatternIndex(@NonNull Direction direction, int size, @NonNull Collection<Integer> selectedPositions) {
        // A selection spanning more than one position starts from its right end; otherwise LEFT
        // starts from the right end and RIGHT from the left. Example: size 5, selected {2,3}: LEFT
        // gives 3+1=4, RIGHT gives 2-1=1. Selected {0,4} with LEFT: 4+1=5 wraps to 0.
        int right = Collections.max(selectedPositions);
        int left = Collections.min(selectedPositions);
        int position = right - left > 1 || direction == Direction.LEFT ? right : left;
        position += direction == Direction.LEFT ? 1 : -1;
        if (position < 0) {
            position = size - 1;
        }

        if (position >= size) {
            position = 0;
        }
        return position;
    }

    @Override
    public void onPanelReady() {
        this.setUpPanel();
    }

    protected abstract boolean isPatternMode();

    protected void applySeriesItem(@NonNull SkuUnit2.Palette palette) {
        this.productInfoUnit.loadProduct(this.skuSeriesController.getSku().getGuid(), palette.getItemGuid());
        this.productInfoUnit.showItemInfo();
    }

    @Override
    public void onItemIndexChanged(@NonNull SkuUnit2 sender, int itemIndex) {
        // Index 0 makes the menu container INVISIBLE, keeping its layout space, while
        // setMenuVisible removes the menu row entirely with GONE.
        this.findViewById2(R.id.liveCamMenuContainer).setVisibility((itemIndex == 0) ? View.INVISIBLE : View.VISIBLE);
        this.setMenuVisible(itemIndex != 0);
    }

    /** The SKU panel shows (VISIBLE, 0) or hides the brand's products: the same change as an item index of 0 or not. */
    @Override
    public void onSeriesVisibilityChanged(@NonNull SkuUnit2 unit, int visibility) {
        onItemIndexChanged(unit, visibility);
    }

    protected abstract void setMenuIndex(int position);

    /** Shows or hides the main menu row; hidden while the unit shows its first item (index 0). */
    protected void setMenuVisible(boolean visible) {
        this.getRecyclerView().setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Whether the panel lists built-in items only; panels that do override this. */
    protected boolean isBuiltinOnly() {
        return false;
    }

    protected abstract OneBrandPatternAdapter createPatternAdapter(RecyclerView recyclerView);

    protected abstract OneBrandPatternAdapter getPatternAdapter();

    protected abstract void setPanelEnabled(boolean enabled);

    protected boolean isEnabled2() {
        return true;
    }

    /**
     * Palette first, then pattern; without a palette adapter the pattern list is not synced
     * either. A -1 index clears the adapter's selection and is still passed to the scroll helper.
     */
    protected final void syncSelections() {
        if (this.getPaletteAdapter() == null) {
            return;
        }
        int index = this.getMainSelectedIndex();
        if (index > -1) {
            this.getPaletteAdapter().setSelectedPosition(index);
        } else {
            this.getPaletteAdapter().clearSelection();
        }
        RecyclerViewScrollUtils.scrollToPosition(this.getRecyclerView(), index);
        if (this.getPatternAdapter() == null) {
            return;
        }

        index = this.getPatternSelectedIndex();
        if (index > -1) {
            this.getPatternAdapter().setSelectedPosition(index);
        } else {
            this.getPatternAdapter().clearSelection();
        }
        RecyclerViewScrollUtils.scrollToPosition(this.getPatternRecyclerView(), index);
    }

    protected int getMainSelectedIndex() {
        if (this.getPaletteAdapter() == null) {
            return -1;
        }
        // The palette position comes from matching the controller's current SKU in the adapter; an
        // adapter with no palette yields -1.
        SkuMetadata metadata = this.skuSeriesController.getSku();
        return this.getPaletteAdapter().positionOfSku(metadata);
    }

    /**
     * Returns -1 whenever the palette has no selection, so a pattern is never selected without a
     * colour. It requires a palette adapter whenever a pattern adapter exists, and expects the
     * controller's selected item to be a Pattern2, or the cast throws.
     */
    protected int getPatternSelectedIndex() {
        if (this.getPatternAdapter() == null || this.getPaletteAdapter().getSelectedPosition() == -1) {
            return -1;
        }

        SkuUnit2.Pattern2 item = (SkuUnit2.Pattern2) this.skuSeriesController.getSelectedItem();
        return this.getPatternAdapter().indexOfPattern(item);
    }

    private ListenableFuture<CLMakeupLiveFilter> createFilterFuture() {
        // createFilter runs on the AsyncTask thread pool, not on the UI thread; the callback
        // runs on the main thread, as set by CallingThread.MAIN.
        ListenableFutureTask<CLMakeupLiveFilter> future = ListenableFutureTask.create(new Callable<CLMakeupLiveFilter>() {
            @Override
            public CLMakeupLiveFilter call() throws Exception {
                return createFilter();
            }
        });
        // ListenableFutureTask is itself a Runnable, so executing it runs createFilter and then
        // completes the returned future with its result or exception.
        AsyncTask.execute(future);
        return future;
    }

    protected abstract void setPatternIndex(int index);

    protected boolean hasValidSelection() {
        // False when there is no palette adapter or its selected position is out of the adapter's
        // range.
        return this.getPaletteAdapter() != null && this.getPaletteAdapter().isValidPosition(this.getPaletteAdapter().getSelectedPosition());
    }

    protected final void loadFilterAsync() {
        // The callback is delivered through CallingThread.MAIN so applyFilterCallback can touch
        // views.
        AsyncHelper.addCallback(this.createFilterFuture(), this.applyFilterCallback, CallingThread.MAIN);
    }

    /**
     * Ids with no matching view in this panel's root are skipped rather than causing an error.
     */
    public final void setViewsVisibility(int visibility, @NonNull int... ids) {
        for (int id : ids) {
            View view = this.findViewById2(id);
            if (view != null) {
                view.setVisibility(visibility);
            }
        }

    }

    private void sendTryoutEvent() {
        // Built and sent on the analytics scheduler so event preparation stays off the caller's
        // thread; the result is discarded by an empty observer.
        Single.fromCallable(this::createTryoutEvent).subscribeOn(CLFlurryAgentHelper.SCHEDULER).subscribe(RxObservers.empty());
    }

    private YMKTryoutEvent createTryoutEvent() throws Exception {
        // The event records the beauty mode's feature and the tryout page, then is filled from the
        // subclass's editor item before it is sent.
        YMKTryoutEvent event = new YMKTryoutEvent(this.getBeautyMode().getEventFeature(), this.getTryoutPage());
        YMKApplyBaseEvent.fillEvent(this.getBeautyMode().getEventFeature(), this.getEditor(), event);
        event.prepare().send();
        return event;
    }

    protected abstract DataEditCenter.DataEditItem getEditor();

    /**
     * Package-private hook; the default reports the live camera page.
     */
    YMKTryoutEvent.Page getTryoutPage() {
        return YMKTryoutEvent.Page.LIVE_CAM;
    }

    /**
     * Offset passed to the zoom slider; zero by default.
     */
    protected float getPreviewOffset() {
        return 0.0F;
    }

    /**
     * Null means no sub-type: createSeriesController then sets none and TemplateItem gets null.
     */
    public ItemSubType getSubType() {
        return null;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Nullable
    @Override
    public String getPanelTag() {
        return null;
    }

    /**
     * Builds the focus order camera top bar, preview text, brand watermark, SKU series grid, and
     * only when the activity's permission check passes.
     */
    public static void adjustPreviewLayout(@NonNull Activity activity) {
        if (PermissionChecker.forActivity(activity).pass()) {
            View cameraTop = activity.findViewById(R.id.cameraTopBarContainer);
            View brand = activity.findViewById(R.id.brand_watermark_container);
            View tip = activity.findViewById(R.id.consultation_mode_preview_text);
            ViewUtils.setNextFocusId(cameraTop, R.id.consultation_mode_preview_text);
            ViewUtils.setNextFocusId(tip, R.id.brand_watermark_container);
            ViewUtils.setNextFocusId(brand, R.id.skuSeriesGridView);
        }
    }

    /**
     * Two focus chains: camera top bar, preview text, brand watermark, product info; and main
     * menu, category container, media buttons, camera mode. Nothing is set if the permission check
     * fails.
     */
    public static void adjustPanelLayout(@NonNull Activity activity) {
        if (PermissionChecker.forActivity(activity).pass()) {
            View cameraTop = activity.findViewById(R.id.cameraTopBarContainer);
            View brand = activity.findViewById(R.id.brand_watermark_container);
            View tip = activity.findViewById(R.id.consultation_mode_preview_text);
            View sub_menu = activity.findViewById(R.id.live_makeup_main_menu);
            View category = activity.findViewById(R.id.liveCameraCategoryContainer);
            View media = activity.findViewById(R.id.cameraMediaButtonContainer);
            ViewUtils.setNextFocusId(cameraTop, R.id.consultation_mode_preview_text);
            ViewUtils.setNextFocusId(tip, R.id.brand_watermark_container);
            ViewUtils.setNextFocusId(brand, R.id.product_item_info);
            ViewUtils.setNextFocusId(sub_menu, R.id.liveCameraCategoryContainer);
            ViewUtils.setNextFocusId(category, R.id.cameraMediaButtonContainer);
            ViewUtils.setNextFocusId(media, R.id.cameraModeContainer);
        }
    }

    /**
     * Inner, not static, so each listener keeps a reference to its panel and reports the tryout
     * for it.
     */
    public class TryoutListener extends SkuPanel.SkuPanelItemListener {
        @Override
        public void onGlobalApplied() {
            OneBrandBasePanel.this.sendTryoutEvent();
        }
    }

    /**
     * Shared by every loadFilterAsync call. The filter result itself is unused: success only
     * checks whether LiveLookManager still has this beauty mode enabled.
     */
    private final FutureCallback<CLMakeupLiveFilter> applyFilterCallback = new ResultCallback2<CLMakeupLiveFilter>() {
        @Override
        public void onSuccess(CLMakeupLiveFilter filter) {
            this.applyFilterResult(filter);
        }

        public void applyFilterResult(CLMakeupLiveFilter filter) {
            // When enabled the slider may show and the panel type is told the effect applied
            // globally; otherwise the failure is logged at debug level with an exception for its
            // stack trace, and the slider is hidden.
            if (LiveLookManager.getInstance().isEnabled(OneBrandBasePanel.this.getBeautyMode())) {
                notifyPreviewChanged(true);
                OneBrandBasePanel.this.getSkuPanelType().onGlobalApplied();
            } else {
                Log.debug("OneBrandBasePanel", "applyFutureCallback", new IllegalArgumentException("CLMakeupLiveFilter is disabled!"));
                notifyPreviewChanged(false);
            }

        }
    };
}
