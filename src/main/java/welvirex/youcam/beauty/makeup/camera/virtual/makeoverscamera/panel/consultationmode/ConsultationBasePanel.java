/*
 * Base for consultation-mode camera panels. It inflates a shared layout and builds a SkuUnit2 for
 * the panel's beauty mode, seeding it from deep-link extras in the activity intent. It then
 * applies the template from the live look settings, showing a busy indicator until that load ends,
 * and refreshes the panel. The effect path runs loadFilter, then createFilter on an AsyncTask
 * executor, then applyFilterCallback on the main thread, which sets the zoom slider and reports
 * the applied effect. rootView is set in onCreateView, and every findView call depends on it.
 * onResume and onPause forward to the listener from getSkuPanelType.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode;

import com.pf.common.rx.RxObservers;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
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

import java.util.Objects;
import java.util.concurrent.Callable;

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
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.LiveCameraOverlay;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.FlingGestureListener;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.PanelEffectHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.CameraBasePanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveMakeupDataProvider;

public abstract class ConsultationBasePanel extends CameraBasePanel implements SkuUnit2.ItemIndexListener {
    /**
     * Replaced by a new unit on each loadSelection and null before the first one. Methods that
     * read it, such as refreshIfReady, getSelectedIndex and applySkuSubtype, must not run before
     * setupPanel.
     */
    protected SkuUnit2 skuManager;
    protected View rootView;
    private RecyclerView mainMenuRecycler;


    protected RecyclerView getMainMenuRecyclerView() {
        return mainMenuRecycler;
    }

    protected abstract RecyclerView getPatternRecyclerView();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        // Not attached to the parent here. The returned view becomes rootView, which findView and
        // getRootView read from.
        rootView = inflater.inflate(R.layout.panel_live_cam_base, group, false);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // onPanelCreated runs before setupPanel. The base version only logs an error, so each
        // subclass is expected to set its accessibility order there.
        onPanelCreated(getActivity());
        setupPanel();
    }

    @Override
    public void onResume() {
        super.onResume();
        // getSkuPanelType must return a non-null listener by the time the panel resumes.
        getSkuPanelType().onPanelReady();
    }

    @Override
    public void onPause() {
        super.onPause();
        getSkuPanelType().onPanelPaused();
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public View getMainContentView() {
        View view = findView(R.id.skuVendorMenu);
        // While the vendor menu is shown, the whole root counts as the main content. Otherwise it
        // is the transition container, which is null if the layout lacks it.
        return (view != null && view.isShown()) ? rootView : findView(R.id.container_for_transition);
    }

    private void setupPanel() {

        applyPanelStyle();

        findMainMenu();

        // requireNonNull throws if the panel is detached. The cast requires the host activity to
        // be a BaseFragmentActivity.
        BusySession e = ((BaseFragmentActivity) Objects.requireNonNull(getActivity()))
                .showDefaultBusy();

        // doFinally closes the busy session on both success and error. The Boolean result is
        // ignored by onRefreshRequested.
        addDisposable(loadSelection()
                .doFinally(e::close)
                .subscribe(this::onRefreshRequested, ConsultationBasePanel::logInitError)
        );
    }

    // onError
    private static void logInitError(Throwable e) throws Exception {
        Log.error("MultiBrandBasePanel", "initValue()", e);
    }

    // onNext
    private void onRefreshRequested(Boolean enable) throws Exception {
        refreshIfReady();
    }

    private void refreshIfReady() {
        // A load that leaves the sku manager uninitialized skips the refresh, and the panel keeps
        // its old content.
        if (!skuManager.isInitialized()) {
            return;
        }
        refreshPanel();
    }

    protected void applyPanelStyle() {
        // Hides the brand row for panels whose hasBrands returns false.
        if (!hasBrands()) {
            setViewsVisibility(View.GONE, R.id.live_brand);
        }

        // Auto mode swaps the show-pattern icon and the main menu background. The type and null
        // checks skip views that the layout does not contain.
        if (ConsultationModeUnit.isAutoEnabled()) {
            View iconView = findView(R.id.liveCamShowPatternButton);
            if (iconView instanceof ImageView) {
                ((ImageView) iconView).setImageResource(R.drawable.btn_show_pattern);
            }
            View panelView = findView(R.id.live_makeup_main_menu);
            if (panelView != null) {
                panelView.setBackgroundResource(R.color.accessibility_panel_background);
            }
        }
    }

    @Override
    protected String getDeepLinkType2() {
        // Eyelashes use the sub-type name. getSubType returns null here, so an EYE_LASHES panel
        // must override it or this throws.
        return getBeautyMode() == BeautyMode.EYE_LASHES ? getSubType().getName() : getBeautyMode().getDeepLinkType();
    }

    protected void updateFilterEnabled(boolean enabled) {
        // Nothing is done unless the consultation item has skus and the live camera is a
        // LiveCameraOverlay.
        if( !CollectionUtils.isEmpty(ConsultationModeUnit.getConsultationItem().getSkus())
                && cameraHost instanceof LiveCameraOverlay) {
            LiveCameraOverlay ca = (LiveCameraOverlay) cameraHost;
            // The slider turns on only when enabled is true and the consultation unit has a slider
            // for this deep-link type. The third argument tells whether the main content view is
            // present and visible.
            ca.setZoomSlider(enabled && ConsultationModeUnit.hasSlider(getDeepLinkType2()),
                    getSliderValue(), getMainContentView() != null && getMainContentView().getVisibility() == View.VISIBLE);
        }
    }

    /**
     * Clears the selection in this order: reset the look mode, reapply with an empty value, and
     * empty the palette and pattern. Then it hides product info, stops the overlay camera, turns
     * the slider off and reruns onPanelCreated.
     */
    protected void applySelection() {
        resetFilter();
        applyEffect();
        skuManager.setPalette(SkuUnit2.Palette.EMPTY);
        skuManager.setPattern(SkuUnit2.Pattern2.EMPTY);
        productInfoUnit.hideItemInfo();
        if(cameraHost instanceof LiveCameraOverlay) {
            ((LiveCameraOverlay) cameraHost).onCameraStopped();
        }
        updateFilterEnabled(false);
        onPanelCreated(getActivity());
    }


    protected abstract MultiBrandPatternAdapter createAdapter(RecyclerView listView);

    protected final ListenableFuture<ApplyEffectCtrl.EffectTask> applyEffect() {
        // The value is cleared right before it is read, so the effect is always applied with an
        // empty value.
        panelButton.setValue("");
        return PanelEffectHelper.applyEffect(cameraHost, getBeautyMode(), panelButton.getValue());
    }

    SkuUnit2.SkuUnitBuilder createSkuManagerBuilder() {
        // On a series change, product info is loaded for the unit's current palette and then the
        // panel is redrawn.
        SkuUnit2.SkuUnitBuilder skuManagerBuilder = new SkuUnit2.SkuUnitBuilder(this)
                .setSeriesChangeListener(new SkuUnit2.SeriesChangeListener() {
                    @Override
                    public void onSeriesChange(SkuUnit2 s, SkuMetadata metadata, boolean patternOnly) {
                        applySkuSubtype(s.getPalette());
                        refreshPanel();
                    }
                });

        if( getSubType() != null) {
            // Face contour gets both its own sub-type and HIGHLIGHT_CONTOUR. With a null sub-type,
            // no sub-types are set at all.
            if( getBeautyMode() == BeautyMode.FACE_CONTOUR) {
                skuManagerBuilder.setSubTypes(getSubType(), ItemSubType.HIGHLIGHT_CONTOUR);
            } else {
                skuManagerBuilder.setSubTypes(getSubType());
            }
        }

        if( isQuickMode() ) {
            skuManagerBuilder.enableQuickMode();
        }

        return skuManagerBuilder;
    }

    private io.reactivex.Single<Boolean> loadSelection() {
        // Each call builds a new sku manager, and setupPanel runs from both onActivityCreated and
        // onPanelReady, so the manager is replaced each time the panel is shown.
        skuManager = createSkuManagerBuilder().build();

        Bundle bundle = Objects.requireNonNull(getActivity()).getIntent().getExtras();
        // SkuType is parsed to a beauty mode. The deep link is used only when that mode matches
        // this panel and no sku is stored for it yet, so an existing choice is kept.
        BeautyMode beautyMode = bundle != null ? BeautyMode.valueOfDeepLinkType(bundle.getString("SkuType"))
                                               : BeautyMode.UNDEFINED;
        if (bundle != null && beautyMode == getBeautyMode()) {
            if( LiveMakeupDataProvider.getSku(getBeautyMode()) == null) {
                String type = bundle.getString("SkuType", "");
                String guid = bundle.getString("SkuGuid", "");
                String itemGuid = bundle.getString("SkuItemGuid", "");
                String subItemGuid = bundle.getString("SkuSubitemGuid", "");
                // The look guid and LUT name are derived from the type and item guids. Absent
                // extras default to empty strings.
                String lookGuid = SkuTemplateUtils.getLookGuid(type, itemGuid, subItemGuid);
                String lutName = SkuTemplateUtils.getLutName(type, itemGuid, subItemGuid);

                // Looks up the deep-linked sku by guid, passing whether the guid is whitelisted,
                // and stores it for this beauty mode.
                LiveMakeupDataProvider.putSku(beautyMode,
                        SkuManager2.getInstance().getSku(guid, SkuUnit2.isWhiteListed(guid)));

                if( !TextUtils.isEmpty(lookGuid) ) {
                    LiveLookManager.getInstance().setLookGuid(beautyMode, lookGuid);
                }

                if( !TextUtils.isEmpty(lutName) ) {
                    LiveLookManager.getInstance().setLutName(beautyMode, lutName);
                }

                // Listeners are notified only when at least one look-related value was given.
                boolean hasLook = !TextUtils.isEmpty(itemGuid) || !TextUtils.isEmpty(subItemGuid)
                        || !TextUtils.isEmpty(lookGuid) || !TextUtils.isEmpty(lutName);

                if( hasLook) {
                    LiveLookManager.getInstance().notifyChanged(beautyMode);
                }
            }
        }

        // The layout must contain onebrand_back_button, or this throws. A new listener is set on
        // each load.
        findView(R.id.onebrand_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                skuManager.back();
            }
        });

        // On success, product info is loaded for the loaded palette before setupPanel's subscriber
        // refreshes the panel.
        return skuManager.applyTemplate(TemplateItem.fromLiveSetting(LiveLookManager.getInstance(), getBeautyMode(), getSubType()))
                .doOnSuccess(this::onSelectionLoaded);
    }

    // onNext
    private void onSelectionLoaded(Boolean success) throws Exception {
        applySkuSubtype(skuManager.getPalette());
    }


    private void findMainMenu() {
        mainMenuRecycler = findView(R.id.livePanelMainMenuRecyclerView);
    }

    /**
     * Returns null when rootView has no view with this id. The generic return is an unchecked cast
     * to whatever type the caller expects.
     */
    public final <V extends View> V findView(int id) { return rootView.findViewById(id); }

    /** The view this panel (or its subclass) inflated, which findView searches. */
    @Override
    public View getRootView() {
        return rootView;
    }

    protected abstract boolean hasBrands();

    protected abstract void refreshPanel();

    final void resetFilter() {
        LiveLookManager.getInstance().resetMode(getBeautyMode());
    }

    protected float getSliderValue() {
        return 0.0f;
    }


    protected abstract MultiBrandPatternAdapter getPatternAdapter();

    @Override
    public void onFling(FlingGestureListener.Direction direction) {
        if (!isPatternSwipeEnabled()) {
            return;
        }

        MultiBrandPatternAdapter patternAdapter = getPatternAdapter();
        if (patternAdapter == null || patternAdapter.getItemCount() <= 1 || LiveMakeupCtrl.isBusy()) {
            return;
        }

        int newIndex = OneBrandBasePanel.getNextPatternIndex(direction, patternAdapter.getItemCount(), patternAdapter.getSelectedPositions());

        setPatternIndex(newIndex);
        // The hint shows a one-based number; for example, new index 2 is shown as 3.
        String msg = String.format(Globals.getInstance().getString(R.string.camera_live_preview_hint_pattern), newIndex + 1);
        cameraHost.showHint(msg);
    }

    protected boolean isPatternSwipeEnabled() {
        return true;
    }

    @Override
    public void onPanelReady() {
        setupPanel();
    }

    protected void applySkuSubtype(SkuUnit2.Palette palette) {
        // Requires the sku manager to hold a sku. The palette supplies the item guid for the
        // product lookup.
        productInfoUnit.loadProduct(skuManager.getSku().getGuid(), palette.getItemGuid());
        productInfoUnit.showItemInfo();
    }

    @Override
    public String getHintText() {
        return null;
    }

    @Override
    public void onItemIndexChanged(SkuUnit2 su, int index) {
        // Index 0 makes the container INVISIBLE, which keeps its layout space, and hides the main
        // menu. Any other index shows both.
        findView(R.id.liveCamMenuContainer).setVisibility(index == 0 ? View.INVISIBLE : View.VISIBLE);
        setMenuShown(index != 0);
    }

    protected abstract void setPatternIndex(int newIndex);

    /** Shows or hides the main menu row; hidden while the unit shows its first item (index 0). */
    protected void setMenuShown(boolean shown) {
        getMainMenuRecyclerView().setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    /** Whether the SKU unit starts in quick mode; panels that do override this. */
    protected boolean isQuickMode() {
        return false;
    }
    protected abstract void scrollToPattern(int patternIndex);

    protected void scrollToPatternPosition() {
        {
            // This return leaves the whole method, so the pattern list is not updated either when
            // there is no primary adapter.
            if (getPrimaryAdapter() == null)
                return;

            int itemIndex = getSelectedIndex();
            if (itemIndex > -1) {
                getPrimaryAdapter().setSelectedPosition(itemIndex);
            } else {
                getPrimaryAdapter().clearSelection();
            }
            RecyclerViewScrollUtils.scrollToPosition(getMainMenuRecyclerView(), itemIndex);

        }
        {
            if (getPatternAdapter() == null)
                return;

            // getPatternIndex returns -1 unless the primary list has a selection, so the pattern
            // selection is cleared while no palette is chosen.
            int itemIndex = getPatternIndex();
            if (itemIndex > -1) {
                getPatternAdapter().setSelectedPosition(itemIndex);
            } else {
                getPatternAdapter().clearSelection();
            }
            RecyclerViewScrollUtils.scrollToPosition(getPatternRecyclerView(), itemIndex);
        }
    }

    protected abstract ColorListAdapter<?, ?> getPrimaryAdapter();

    protected abstract ColorListAdapter<?, ?> createPaletteAdapter();

    protected int getSelectedIndex() {
        if(getPrimaryAdapter() == null) {
            return -1;
        }

        // Returns -1 when there is no primary adapter; otherwise the palette's index as
        // indexOfPalette reports it.
        return getPrimaryAdapter().indexOfPalette(skuManager.getPalette());
    }

    protected int getPatternIndex() {
        // When a pattern adapter exists, this reads the primary adapter without a null check, so
        // the two must be present together.
        if (getPatternAdapter() == null || getPrimaryAdapter().getSelectedPosition() == -1) {
            return -1;
        }

        return getPatternAdapter().indexOfPattern(skuManager.getPattern());
    }

    /**
     * Runs on the main thread (CallingThread.MAIN), as it sets the slider and reads view
     * visibility; the slider is turned on
     * only when the effect is still enabled for this beauty mode.
     */
    private final FutureCallback<CLMakeupLiveFilter> applyFilterCallback = new ResultCallback2<CLMakeupLiveFilter>() {

        private void applyFilter(CLMakeupLiveFilter filter) {
            // The filter value is not used, and it may be null when createFilter returned null.
            // The slider state depends only on whether the look manager still has this mode
            // enabled.
            if (LiveLookManager.getInstance().isEnabled(getBeautyMode())) {
                updateFilterEnabled(true);
                getSkuPanelType().onGlobalApplied();

            } else {
                Log.debug("MultiBrandBasePanel", "applyFutureCallback", new IllegalArgumentException("CLMakeupLiveFilter is disabled!"));
                updateFilterEnabled(false);
            }
        }

        @Override
        public void onSuccess(CLMakeupLiveFilter filter) {
            applyFilter(filter);
        }
    };

    private ListenableFuture<CLMakeupLiveFilter> createFilterFuture() {
        // createFilter may block while the effect applies, so it runs on the AsyncTask thread
        // pool and not on the caller's thread.
        ListenableFutureTask<CLMakeupLiveFilter> filterFuture = ListenableFutureTask.create(new Callable<CLMakeupLiveFilter>() {
            @Override
            public CLMakeupLiveFilter call() throws Exception {
                return createFilter();
            }
        });

        // AsyncTask.execute(Runnable) uses AsyncTask's default executor, which is serial on
        // Android by default. Filter builds from repeated loadFilter calls therefore run one after
        // another.
        AsyncTask.execute(filterFuture);

        return filterFuture;
    }

    protected abstract CLMakeupLiveFilter createFilter();

    protected boolean isItemSelected(){
        // True only when a primary adapter exists and its selected position is valid for it.
        return getPrimaryAdapter() != null && getPrimaryAdapter().isValidPosition(getPrimaryAdapter().getSelectedPosition());
    }

    protected final void loadFilter() {
        AsyncHelper.addCallback(createFilterFuture(), applyFilterCallback, CallingThread.MAIN);
    }

    public final void setViewsVisibility(int visibility, int... ids) {
        for (int id : ids) {
            View v = findView(id);
            // Ids missing from the layout are skipped without error.
            if (v != null) {
                v.setVisibility(visibility);
            }
        }
    }

    private void sendTryoutEvent() {
        // Builds and sends the event on the analytics scheduler. The returned event is discarded
        // by the empty observer.
        io.reactivex.Single.fromCallable(this::createTryoutEvent)
                .subscribeOn(CLFlurryAgentHelper.SCHEDULER)
                .subscribe(RxObservers.empty());
    }

    /**
     * For sub-classes to replace YMKTryoutEvent.Page
     * @return the page reported with the try-out event
     */
    YMKTryoutEvent.Page getPage() {
        return YMKTryoutEvent.Page.LIVE_CAM;
    }

    private YMKTryoutEvent createTryoutEvent() throws Exception {
        YMKTryoutEvent event = new YMKTryoutEvent
                (getBeautyMode().getEventFeature(), getPage());
        // The event is filled from this panel's edit-center data before it is prepared and sent.
        YMKApplyBaseEvent.fillEvent(getBeautyMode().getEventFeature(), getEditCenter(), event);
        event.prepare().send();
        return event;
    }

    protected abstract DataEditCenter.DataEditItem getEditCenter();

    public ItemSubType getSubType() {
        return null;
    }

    // Sets the accessibility reading order of the consultation views.
    public static void updateConsultationViews(Activity activity) {
        // Nothing is changed unless the activity passes its permission check. The focus order
        // becomes top bar, then preview text, then brand watermark, then vendor menu.
        if(!PermissionChecker.forActivity(activity).pass()) {
            return;
        }
        View consultationTopBar = activity.findViewById(R.id.cameraTopBarContainer);
        View brandIcon = activity.findViewById(R.id.brand_watermark_container);
        View barInfo = activity.findViewById(R.id.consultation_mode_preview_text);

        ViewUtils.setNextFocusId(consultationTopBar, R.id.consultation_mode_preview_text);
        ViewUtils.setNextFocusId(barInfo, R.id.brand_watermark_container);
        ViewUtils.setNextFocusId(brandIcon, R.id.skuVendorMenu);
    }

    public void onPanelCreated(Activity activity) {
        Log.error("MultiBrandBasePanel", "Please override this function or accessibility reading order will be wrong!");
    }

    public class PanelSkuListener extends SkuPanel.SkuPanelItemListener {
        @Override
        public void onGlobalApplied() {
            // Runs when applyFilterCallback finds the effect still enabled, so a try-out event is
            // sent only for an applied effect.
            sendTryoutEvent();
        }
        @Override
        public void onPanelPaused() {
            // Pausing the panel also pauses the current sku manager.
            skuManager.onPause();
        }
    }
}
