package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.pf.common.utility.Log;
import com.pf.common.rx.RxObservers;
import com.pf.common.utility.LifecycleUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.LiveLookManager;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;

import io.reactivex.Completable;
import io.reactivex.Single;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.CLFlurryAgentHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMK1To1TryoutEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKApplyBaseEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKTryoutEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.SkuTemplateUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.TemplateItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.DownloadUseUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.VideoConsultationUtility;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.CameraCtrl;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.FlingGestureListener;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.FragmentSkuListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveBaseFragment;

/**
 * Base of the live camera's category panels: the plain camera panels (through
 * CameraPatternPalettePanel) and the multi-brand consultation panels (through
 * ConsultationBasePanel). It inflates the panel layout, reads the launch kind off the intent, and
 * declares the one hook that applies the panel's current selection to the engine:
 * {@link #applyEffect()}.
 */
public abstract class CameraBasePanel extends LiveBaseFragment {
    protected boolean isLive;
    protected boolean isShopping;
    protected boolean isBallMode;
    protected boolean isVideoConsultation;
    protected View liveCloseButtonContainer;
    /** The live engine the panel draws on (the camera's), read when the panel is attached. */
    protected LiveMakeupCtrl makeupCtrl;
    /** The panel's SKU selection (SKU, palette, pattern); created when the panel starts. */
    protected SkuUnit2 skuUnit;
    protected final Settings emptySettings = Settings.EMPTY;
    /** The setting the panel was last restored to; dirty until the preview has shown it once. */
    protected Settings lastSettings = emptySettings;
    /** Whether the panel is collapsed (pattern row hidden) or busy (the engine still applying). */
    protected final PanelState panelState = new PanelState();
    /** Drops taps that come too soon after the last one. */
    protected final LifecycleUtils clickThrottle = new LifecycleUtils();
    private View rootView;

    /** Applies the panel's current selection to the live engine. */
    protected abstract ListenableFuture<ApplyEffectCtrl.EffectTask> applyEffect();

    protected abstract FragmentSkuListAdapter<?, ?> getPatternAdapter();

    /**
     * The panel's SKU state as it starts, restored to the live setting item; panels add their
     * listeners, sub types and supported mode.
     */
    SkuUnit2.SkuUnitBuilder createSkuUnitBuilder(TemplateItem item) {
        // Consultation panels answer no sub type (null) for the whole feature.
        ItemSubType subType = getSubType();
        // Another product (a brand or product picked in the brand menu) shows its palettes and patterns, as the contour panel's do.
        return new SkuUnit2.SkuUnitBuilder(this).setSubTypes(subType == null ? new ItemSubType[0] : new ItemSubType[] {subType}).withDefaults()
                .setSeriesChangeListener((unit, metadata, byUser) -> {
                    onSeriesChanged(unit);
                    updateMenu(true);
                });
    }

    protected abstract RecyclerView getPatternRecyclerView();

    /** The panel layout the base inflates (panels that inflate their own override onCreateView). */
    protected int getLayoutResId() {
        return R.layout.panel_unit_live_2gridview_camera;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutResId(), container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState); // sets support, which the SKU units' busy sessions need
        makeupCtrl = applyEffectCtrl.getMakeupCtrl();
        skuUnit = createSkuUnitBuilder(TemplateItem.fromLiveSetting(LiveLookManager.getInstance(), getBeautyMode(), getSubType()))
                .setSkuSelectedListener((unit, metadata) -> onSkuSelected(metadata)).build();
        skuUnit.getPanel(); // the brand (SKU) panel starts: the unit takes its SKUs and selects one
        Intent intent = getActivity().getIntent();
        isLive = CameraCtrl.isLiveCam(intent);
        isShopping = CameraCtrl.isShopCam(intent);
        isVideoConsultation = VideoConsultationUtility.isEnabled();
        isBallMode = isVideoConsultation && isShopping;
        initViews();
        updateMenu(true);
        SkuTemplateUtils.SkuTryItUrl launchSku = CameraCtrl.getLaunchSku(getActivity());
        // A built-in item the launch names (a promotion's pattern and palette) comes first, as TemplateItem.fromActivity reads it.
        TemplateItem launch = DownloadUseUtils.getUseTemplate(getActivity()) != null ? TemplateItem.fromActivity(getActivity())
                : launchSku == null ? null : TemplateItem.fromSkuTryIt(launchSku);
        if (launch != null && launch.getBeautyMode() == getBeautyMode()
                && TextUtils.isEmpty(LiveLookManager.getInstance().getPaletteGuid(getBeautyMode()))) {
            // The camera opened on a SKU item of the feature: once the panel is set up, it starts on it.
            rootView.post(() -> {
                skuUnit.applyTemplate(launch).blockingGet();
                skuUnit.setChanged(true);
                updateMenu(true);
            });
        }
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    /** The panel's deep-link tag: its feature's deep-link type. */
    @Override
    public String getPanelTag() {
        return getBeautyMode().getDeepLinkType();
    }

    public <V extends View> V findView(int id) {
        return rootView == null ? null : rootView.findViewById(id);
    }

    protected void initViews() {
        liveCloseButtonContainer = findView(R.id.livePanelCloseBtnContainer);
    }

    /**
     * Applies the selection the tags name (pattern and palette SKU items, palette guid) on the live
     * camera through {@link #applyEffect()}; with every tag empty the mode's effect is taken off.
     */
    protected boolean applyLiveEffect(String patternTag, String colorTag, String paletteGuid) {
        if (TextUtils.isEmpty(patternTag) && TextUtils.isEmpty(colorTag) && TextUtils.isEmpty(paletteGuid)) {
            PanelEffectHelper.clearEffect(cameraHost, getBeautyMode());
        } else {
            applyEffect();
            getSkuPanelType().onGlobalApplied();
        }
        return true;
    }

    /** Takes the panel's effect off the live camera. */
    protected ListenableFuture<ApplyEffectCtrl.EffectTask> clearEffect() {
        return PanelEffectHelper.clearEffect(cameraHost, getBeautyMode());
    }

    /** Follows an apply the panel started outside its lists (a compare, a picked colour): a failure is logged. */
    protected void trackApplyFuture(ListenableFuture<ApplyEffectCtrl.EffectTask> future) {
        Futures.addCallback(future, new FutureCallback<ApplyEffectCtrl.EffectTask>() {
            @Override
            public void onSuccess(ApplyEffectCtrl.EffectTask task) {
            }

            @Override
            public void onFailure(Throwable t) {
                Log.error("CameraBasePanel", "apply failed", t);
            }
        }, MoreExecutors.directExecutor());
    }

    /** Applies the panel's current selection again (its colours were edited). */
    protected void reapplyEffect() {
        trackApplyFuture(applyEffect());
    }

    /** An apply could not start (no palette or no colours): it is logged. */
    protected void onApplyEffectFailed() {
        Log.warn("CameraBasePanel", getPanelTag() + ": apply failed");
    }

    /** Shows the product of the selected palette of the SKU under the panel. */
    protected void showProductName(SkuUnit2 sku) {
        productInfoUnit.loadProduct(sku.getSkuGuid(), sku.getPalette().getItemGuid());
    }

    /** Fills the panel's lists; needToApply: also apply the selection they start on. */
    protected void updateMenu(boolean needToApply) {
    }

    /** The palette list's adapter, for panels that show a palette list. */
    protected ColorListAdapter<?, ?> getPaletteAdapter() {
        return null;
    }

    /** The pattern list's adapter, for panels that show a pattern list. */
    protected FragmentSkuListAdapter<?, ?> createPatternAdapter(RecyclerView recyclerView, boolean isLive) {
        return null;
    }

    /** The palette list of the layout. */
    protected RecyclerView createRecyclerView() {
        return (RecyclerView) findView(R.id.livePanelMainMenuRecyclerView);
    }

    /** The palette list. */
    protected RecyclerView getPaletteView() {
        return createRecyclerView();
    }

    protected void setPaletteVisible(boolean visible) {
        getPaletteView().setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** The selected palette's position; -1 when there is no palette list or no selection. */
    protected int getCurrentPalettePosition() {
        return getPaletteAdapter() == null ? -1 : getPaletteAdapter().getSelectedPosition();
    }

    /** The panel height in pixels; subclasses size it by what they show. */
    protected float getPanelHeightFactor() {
        return rootView == null ? 0 : rootView.getHeight();
    }

    /** Keeps the panel at least {@link #getPanelHeightFactor()} high; it wraps the rows its layout shows. */
    protected void triggerLayoutHeightChanged() {
        if (rootView == null) {
            return;
        }
        rootView.setMinimumHeight((int) getPanelHeightFactor());
        rootView.requestLayout();
    }

    public ItemSubType getSubType() {
        return ItemSubType.NONE;
    }

    protected int getDefaultPatternIndex() {
        return 0;
    }

    /** Restores the panel's selection to a stored setting. */
    protected Completable applyTemplate(boolean needToApply, TemplateItem item) {
        lastSettings = new Settings(item);
        updateMenu(needToApply);
        return Completable.complete();
    }

    /** Hooks of the selection flow; each panel overrides what it shows. */
    protected void updateExclusiveActionButton() {
    }

    protected void updatePreview() {
    }

    protected void refreshSelectionUi() {
    }

    protected void resetUiForNoEffect() {
    }

    protected void showColorNumber() {
    }

    protected void onNoneSelected() {
    }

    /** The colours of the palette just selected; panels with a colour picker show them. */
    protected void onColorsChanged(List<YMKPrimitiveData.Color> colors) {
    }

    /** A SKU was chosen (SkuUnit2's SkuSelectedListener): panels with a colour picker set it up for the SKU. */
    void onSkuSelected(SkuMetadata metadata) {
    }

    /** A palette was selected: panels with a colour picker load its colours into it. */
    protected void loadColorPicker() {
    }

    /** The "none" item was selected: panels with a colour picker hide it. */
    protected void hideColorPicker() {
    }

    /** The colour picker was closed: the palette list shows its colours again. */
    protected void onColorPickerClosed() {
        if (getPaletteAdapter() != null) {
            getPaletteAdapter().notifyItemsChanged();
        }
    }

    protected void onPaletteAdapterReady() {
    }

    protected void onPatternAdapterReady() {
    }

    public void refreshState() {
    }

    /** The camera's reset: the panel takes its effect off and shows no selection. */
    public void onPanelReset() {
        resetEffect();
    }

    /** Clears the palette and pattern selections. */
    public void resetSelection() {
        if (getPaletteAdapter() != null) {
            getPaletteAdapter().clearSelection();
        }
        if (getPatternAdapter() != null) {
            getPatternAdapter().clearSelection();
        }
    }

    /** Another SKU series was chosen: its product is shown. */
    protected void onSeriesChanged(SkuUnit2 sku) {
        showProductName(sku);
    }

    /** Hides the product of the last selection. */
    protected void clearProductInfo() {
        productInfoUnit.hideItemInfo();
    }

    /** Shows or hides the SKU panel above the lists; panels with one override this. */
    protected void refreshSkuPanel(boolean isVisible) {
    }

    /** Readies the SKU sets the panel offers before its lists load; panels with SKU sets override this. */
    Completable prepareSkuSet() {
        return Completable.complete();
    }

    public void resetEffect() {
    }

    public void onEffectSettingChanged() {
    }

    /** The panel as the consultation panel button reports it: its deep-link tag. */
    public String getPanelInfo() {
        return getPanelTag();
    }

    void sendTryoutEvent(YMK1To1TryoutEvent.Operation operation) {
        new YMK1To1TryoutEvent(getBeautyMode().getEventFeature(), panelButton, operation).send();
    }

    @Override
    public void onFling(FlingGestureListener.Direction direction) {
    }

    /** The panel's state as the selection handlers check it. */
    protected final class PanelState {
        /** The pattern row is hidden. */
        public boolean isCollapsed() {
            RecyclerView patterns = getPatternRecyclerView();
            return patterns == null || patterns.getVisibility() != View.VISIBLE;
        }

        /** The engine is still applying the last selection. */
        public boolean isBusy() {
            return LiveMakeupCtrl.isBusy();
        }

        /** A tryout was shown (logTryoutShown). */
        public boolean isTryoutStarted() {
            return LiveBaseFragment.isTryoutStarted();
        }

        /** The shown tryout was finished (logTryoutFinished). */
        public boolean isTryoutApplied() {
            return LiveBaseFragment.isTryoutApplied();
        }
    }

    /** A setting the panel was restored to (EMPTY: none). */
    protected static final class Settings {
        static final Settings EMPTY = new Settings(null);
        final TemplateItem item;

        Settings(TemplateItem item) {
            this.item = item;
        }

        boolean isDirty() {
            return item != null;
        }
    }

    /** The edit data the tryout event reports; panels that keep their own override this. */
    DataEditCenter.DataEditItem getEditCenter() {
        return null;
    }

    YMKTryoutEvent.Page getTryoutPage() {
        return YMKTryoutEvent.Page.LIVE_CAM;
    }

    /** Reports the tryout of what the panel applied, on the analytics scheduler. */
    private void sendApplyTryoutEvent() {
        Single.fromCallable(this::createTryoutEvent).subscribeOn(CLFlurryAgentHelper.SCHEDULER).subscribe(RxObservers.empty());
    }

    private YMKTryoutEvent createTryoutEvent() {
        YMKTryoutEvent event = new YMKTryoutEvent(getBeautyMode().getEventFeature(), getTryoutPage());
        YMKApplyBaseEvent.fillEvent(getBeautyMode().getEventFeature(), getEditCenter(), event);
        event.prepare().send();
        return event;
    }

    /**
     * The SKU panel's listener: an apply is reported as a tryout; panels override onPanelReady to
     * log their feature room's page view.
     */
    public class TryoutListener extends SkuPanel.SkuPanelItemListener {
        @Override
        public void onGlobalApplied() {
            CameraBasePanel.this.sendApplyTryoutEvent();
        }
    }
}
