/*
 * Drives the brand (vendor) selector and the product series grid shown around a makeup feature. A
 * brand button wrapped by BrandHolder opens a vendor list and a series grid. Picking a vendor or a
 * series item applies a SKU through the SkuUnit2 dependency, then re-highlights the vendor and
 * rebinds the brand button. The abstract base holds the views found in the root view, the
 * show/hide and animation plumbing, and statistics maps that count the brands and SKUs seen; the
 * edit, live, one-brand and consultation subclasses decide how the menus are built, what a tap
 * does and which analytics events are sent. setUnit must run before show, hide or any refresh,
 * since those dereference unit, and setSeekBars must run before vendor visibility changes reach
 * the seek bars.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.pf.common.AppContext;
import com.google.common.base.Preconditions;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ViewGroupUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKFeatures;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.BrandIconFirstClickEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.FeatureBrandClickEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.FeatureBrandIconEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.FeatureBrandListEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.FeatureBrandSelectEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.FeatureSkuListEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.HairCamBrandClickEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.HairCamBrandIconEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.HairCamBrandListEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.HairCamSkuListEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.LandingBrandEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.LiveCamBrandClickEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.LiveCamBrandIconEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.LiveCamBrandListEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.LiveCamBrandSelectEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.LiveCamSkuListEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKClickFeatureRoomPromotionButtonEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKFeatureRoomOperationEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.banner.BannerGroup;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.ImageLoader2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.librarypicker.photozoompage.transform.ImageTransforms;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.ExclusiveModeUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.ItemVisibilityTracker;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.RecyclerViewScrollUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.SeekBarUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.CustomerLogoFetcher;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.SkuDownloader;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.VideoConsultationUtility;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ViewUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.banner.BannerPreferences;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.model.MeetingInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.CameraCtrl;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.CameraModeCtrl;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.CameraBasePanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode.ConsultationBasePanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode.OneBrandBasePanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.EditingSessionPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveBaseFragment;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar.WatermarkToolbar;

import widget.IndicatorView;

public abstract class SkuPanel {
    // constants
    private static final Set<Integer> ALLOWED_COUNTS = ImmutableSet.of(1, 5, 10);

    // Class variables
    protected static int changeCount;
    // host and views
    private final Fragment fragment;
    private final View rootView;
    /**
     * Created in the constructor from the same root view, so it exists before any click binding or
     * refresh runs.
     */
    protected final BrandHolder brandView;
    /**
     * May be null when the layout has no mask; every use checks for null first.
     */
    private final View maskView;
    /**
     * Collapsed to GONE by applyVisibility for anything other than VISIBLE, and slid by the
     * consultation panel's show and hide animators.
     */
    protected final View menuContainer;
    protected final View vendorMenuContainer;
    /**
     * Holds a SkuVendorAdapter once a subclass's initEditVendors has run; getVendorCount,
     * selectVendor and showPanel read that adapter.
     */
    protected final RecyclerView vendorMenu;
    /**
     * Page dots for the vendor menu; only the consultation panel configures and moves them.
     */
    protected final IndicatorView vendorIndicator;
    protected final View seriesContainer;
    /**
     * Receives a fresh SkuSeriesAdapter on every showSeries call, so code that holds an adapter
     * reference should re-read it afterwards.
     */
    protected final RecyclerView seriesGrid;
    /**
     * Optional; setCloseVisibility and setEnabled touch it only when it exists.
     */
    private final View closeButtonContainer;
    // dependencies
    protected SkuUnit2 unit;
    // Instance variables
    private SkuSeekBarGroup seekBarGroup;
    /**
     * Passed to the size selector in getSeriesItemSize before a series item size is read.
     */
    private boolean compact;
    /**
     * Only stored here; nothing in this class reads it.
     */
    private int displayMode;
    /**
     * Guid of the SKU seen at the last brand refresh; subclasses compare it, ignoring case, with
     * the current guid so banner and try-more work runs only when the SKU has changed.
     */
    protected String currentSkuId = "";
    /**
     * Replaced by each initEditVendors call; null until then, which makes applyVendorVisibility
     * and clearTracker do nothing.
     */
    protected ItemVisibilityTracker tracker;
    // Statistics
    protected final Map<Long, Integer> skuCounts = new HashMap<>();
    /**
     * Vendor name to number of taps on that vendor in the vendor menu, filled by countSku.
     */
    protected final Map<String, Integer> skuNameCounts = new HashMap<>();
    /**
     * Vendor name to the customer id text recorded for it by putValueIn; the last write for a
     * vendor wins.
     */
    protected final Map<String, String> skuNameValues = new HashMap<>();
    /**
     * Sent and cleared alongside the brand maps, but nothing in this class adds to it.
     */
    protected final Map<Long, Integer> brandCounts = new HashMap<>();
    /**
     * Vendor name to number of times that vendor became visible in the vendor menu, filled through
     * applyVendorVisibility.
     */
    protected final Map<String, Integer> brandNameCounts = new HashMap<>();
    protected final Map<String, String> brandNameValues = new HashMap<>();
    /**
     * Read by updateTryMore; each subclass refreshBrand resets it to false, so a true value
     * suppresses the hint only until the next refresh.
     */
    protected boolean restricted;
    /**
     * Set when a series pick should send accessibility focus back to the back button; hidePanel in
     * two subclasses consumes it with getAndSet(false) so it acts once.
     */
    protected AtomicBoolean returnToBrand = new AtomicBoolean(false);


    /**
     * Flushes the accumulated count maps as list events and clears them.
     */
    abstract void sendPendingEvents();

    /**
     * Sends the brand icon and landing banner events for the SKU now shown on the brand button.
     */
    abstract void sendBannerEvents();

    /**
     * Returns the host's listener for the product buttons.
     */
    abstract SkuPanelListener getListener();

    /**
     * Called by show right after any show animator has been started.
     */
    abstract void showPanel();

    /**
     * Called by hide either at once or, when a hide animator exists, when that animation ends.
     */
    abstract void hidePanel();

    /**
     * Wires clicks, menus and the first series, and leaves the panel in its initial shown or
     * hidden state.
     */
    abstract void initPanel();

    /**
     * Receives taps on the brand button once bindClicks has run.
     */
    abstract void onBrandClick(View v);

    /**
     * Binds the views by id from the root view; any of them may come back null when the layout
     * lacks that id, and unit is not set yet, so nothing here touches it.
     */
    SkuPanel(@NonNull Fragment fragment, @NonNull View rootView) {
        this.fragment = fragment;
        this.rootView = rootView;

        // bind brand
        brandView = new BrandHolder(activity(), this.rootView);
        maskView = this.rootView.findViewById(R.id.skuMaskView);
        menuContainer = this.rootView.findViewById(R.id.sku_menu_container);
        vendorMenuContainer = this.rootView.findViewById(R.id.skuVendorMenuContainer);
        vendorMenu = (RecyclerView) this.rootView.findViewById(R.id.skuVendorMenu);
        vendorIndicator = (IndicatorView) this.rootView.findViewById(R.id.skuVendorMenuIndicatorView);
        seriesContainer = this.rootView.findViewById(R.id.skuSeriesContainer);
        seriesGrid = (RecyclerView) this.rootView.findViewById(R.id.skuSeriesGridView);
        closeButtonContainer = this.rootView.findViewById(R.id.skuCloseBtnContainer);

        // accessibility settings
        if (maskView != null) {
            // The mask takes no accessibility focus; the close button instead carries the spoken
            // description set below.
            maskView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        if (closeButtonContainer != null) {
            closeButtonContainer.setContentDescription(AppContext.getContext().getString(R.string.content_desc_app_camera_hide_brand_selector));
        }
    }

    /**
     * Called first by each subclass's initPanel, so the brand, mask and close taps only work after
     * initialization.
     */
    protected void bindClicks() {
        brandView.setClickListener(this::onBrandClick);
        if (maskView != null) {
            maskView.setOnClickListener(view -> onMaskClick(view));
        }
        if (closeButtonContainer != null) {
            closeButtonContainer.setOnClickListener(v -> onCloseClick(v));
        }
    }

    /**
     * Syncing first means a series item selected in the grid but not yet applied is applied before
     * the panel closes.
     */
    private void onMaskClick(View v) {
        syncSeriesSelection();
        hide();
    }

    /**
     * Same steps as a mask tap: apply the grid's pending selection, then hide.
     */
    private void onCloseClick(View v) {
        syncSeriesSelection();
        hide();
    }

    void setBrandTouchListener(View.OnTouchListener listener) {
        this.brandView.setTouchListener(listener);
    }

    /**
     * Returns null when the fragment is not attached to an activity.
     */
    final Activity activity() {
        return fragment.getActivity();
    }

    /**
     * Starts the activity through the fragment so results and lifecycle go through that fragment.
     */
    final void startActivity(Intent intent) {
        fragment.startActivity(intent);
    }

    /**
     * Besides storing the unit, each call counts as a showing through onPanelShown and raises the
     * shared changeCount.
     */
    void setUnit(SkuUnit2 unit) {
        this.unit = unit;
        onPanelShown();
    }

    /**
     * The animator, when any, starts before showPanel makes the views visible; the unit's hook
     * runs last.
     */
    public void show() {
        AnimatorSet animatorSet = createShowAnimator();
        if (animatorSet != null) {
            animatorSet.start();
        }
        showPanel();
        unit.noopHookBefore();
    }

    /**
     * With an animator, hidePanel waits for the animation end, but the unit is told the panel is
     * hidden at once, before the views change.
     */
    public void hide() {
        AnimatorSet animatorSet = createHideAnimator();
        if (animatorSet != null) {
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    hidePanel();
                }
            });
            animatorSet.start();
        } else {
            hidePanel();
        }

       unit.onSkuPanelHidden();
    }

    /**
     * Null means no show animation; only the consultation panel supplies one.
     */
    protected AnimatorSet createShowAnimator() {
        return null;
    }

    /**
     * Null means hidePanel runs immediately; only the consultation panel supplies an animator.
     */
    protected AnimatorSet createHideAnimator() {
        return null;
    }

    /**
     * INVISIBLE collapses the menu container to GONE, while the other parts receive the value as
     * given; the mask is forced to GONE whenever auto consultation mode is on.
     */
    protected void applyVisibility(int visibility) {
        if (menuContainer != null) {
            menuContainer.setVisibility(visibility == View.VISIBLE ? View.VISIBLE : View.GONE);
        }
        setVendorVisibility(visibility);
        setSeriesVisibility(visibility);
        setCloseVisibility(visibility);
        setMaskVisibility(ConsultationModeUnit.isAutoEnabled() ? View.GONE : visibility);
    }

    protected final BrandHolder getBrandHolder() {
        return brandView;
    }

    /**
     * The unit's pattern key is passed as the image path and its palette key as the name text; the
     * thumbnail view is used when the SKU has a thumbnail, otherwise the logo view.
     */
    void refreshBrand() {
        brandView.bind(BrandUI.of(unit), unit.getPatternKey(), unit.getPaletteKey(), SkuUnit2.hasThumbnail(unit.getSku()));
        brandView.startShimmer();
    }

    /**
     * Acts only in exclusive mode: a SKU set hides the whole brand button, and with one vendor or
     * none the indicator, try-more hint and number are hidden and the button stops taking taps.
     */
    void refreshExclusive() {
        if (!ExclusiveModeUnit.isActive())
            return;

        if ("SKU_SET_SKU_ID".equals(unit.getSku().getGuid())) {
            brandView.setVisibility(View.GONE);
            return;
        }

        if (getVendorCount() <= 1) {
            brandView.setBrandIndicatorVisibility(View.INVISIBLE);
            brandView.setTryMoreVisibility(View.INVISIBLE);
            brandView.setNumberVisibility(View.INVISIBLE);
            brandView.setClickableState(false);
        }
    }

    /**
     * Recorded after a refresh so the next refresh can tell whether the SKU changed.
     */
    void updateCurrentSkuId() {
        this.currentSkuId = unit.getSku().getGuid();
    }

    /**
     * Records one tap on the style's vendor in both the name count and the name value maps.
     */
    protected void countSku(@NonNull SkuStyle style) {
        countIn(skuNameCounts, style);
        putValueIn(skuNameValues, style);
    }

    /**
     * Same as countSku but for vendors that became visible in the menu.
     */
    private void countBrand(@NonNull SkuStyle style) {
        countIn(brandNameCounts, style);
        putValueIn(brandNameValues, style);
    }

    /**
     * Vendors with an empty name are skipped; otherwise the count starts at 1 and grows by one, so
     * two calls for vendor "A" leave {"A": 2}.
     */
    private static void countIn(@NonNull Map<String, Integer> counts, @NonNull SkuStyle style) {
        if (!style.getVendor().isEmpty()) {
            Integer count = counts.get(style.getVendor());
            if (count != null) {
                counts.put(style.getVendor(), count + 1);
            } else {
                counts.put(style.getVendor(), 1);
            }
        }
    }

    /**
     * Stores the customer id as text; a vendor other than the default one whose customer id equals
     * the default style's id is stored as "-2" instead.
     */
    private static void putValueIn(@NonNull Map<String, String> values, @NonNull SkuStyle style) {
        if (!style.getVendor().isEmpty()) {
            if (!SkuStyle.DEFAULT.getVendor().equals(style.getVendor()) && style.getCustomerId() == SkuStyle.DEFAULT.getCustomerId()) {
                values.put(style.getVendor(), String.valueOf(-2L));
            } else {
                values.put(style.getVendor(), String.valueOf(style.getCustomerId()));
            }
        }
    }

    /**
     * Returns 0 when there is no vendor menu or it has no adapter yet.
     */
    int getVendorCount() {
        if (vendorMenu == null || vendorMenu.getAdapter() == null)
            return 0;
        return vendorMenu.getAdapter().getItemCount();
    }

    /**
     * Expects showSeries to have set the grid's adapter already.
     */
    int getSeriesCount() {
        return seriesGrid.getAdapter().getItemCount();
    }

    /**
     * Does nothing, not even the unit hook, when the container is missing or the permission check
     * fails. Showing counts newly visible brands and hides the seek bars; any other value resets
     * the tracker so the next show counts again, then recomputes the seek bars, which read the
     * container visibility just set.
     */
    final void setVendorVisibility(int visibility) {
        if (vendorMenuContainer == null || !PermissionChecker.forFragment(fragment).pass())
            return;

        vendorMenuContainer.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            applyVendorVisibility();
            seekBarGroup.setVisible(false);
        } else {
            clearTracker();
            updateSeekBars();
        }

        // hook
        unit.onVendorVisibilityChanged(visibility);
    }

    /**
     * Counts each vendor the tracker reports as newly visible; it also runs on every vendor menu
     * scroll through addScrollListener.
     */
    private void applyVendorVisibility() {
        ItemVisibilityTracker tracker = this.tracker;
        if (tracker == null)
            return;

        SkuVendorAdapter adapter = (SkuVendorAdapter) vendorMenu.getAdapter();

        for (int position : tracker.collectNewlyVisiblePositions()) {
            SkuStyle style = adapter.getItem(position).getStyle();
            countBrand(style);
        }
    }

    /**
     * Forgets the rendered positions so items become "newly visible" again the next time the menu
     * opens.
     */
    private void clearTracker() {
        ItemVisibilityTracker tracker = this.tracker;
        if (tracker == null)
            return;

        tracker.clearRenderedPositions();
    }

    /**
     * Same guard as setVendorVisibility: a missing container or a failed permission check skips
     * both the change and the unit hook.
     */
    final void setSeriesVisibility(int visibility) {
        if (seriesContainer == null || !PermissionChecker.forFragment(fragment).pass())
            return;

        seriesContainer.setVisibility(visibility);

        // hook
        unit.onSeriesVisibilityChanged(visibility);
    }

    public final void setCloseVisibility(int visibility) {
        if (closeButtonContainer != null) {
            closeButtonContainer.setVisibility(visibility);
        }
    }

    /**
     * Only the close button and the mask change; the menus stay usable.
     */
    public final void setEnabled(boolean enabled) {
        if (closeButtonContainer != null) {
            closeButtonContainer.setEnabled(enabled);
        }

        if (maskView != null) {
            maskView.setEnabled(enabled);
        }
    }

    public final void setMaskVisibility(int visibility) {
        if (maskView != null) {
            maskView.setVisibility(visibility);
        }
    }

    /**
     * Redraws the grid only when the adapter reports itself dirty; it casts the adapter without a
     * null check, so showSeries must have run.
     */
    protected final void refreshSeriesAdapter() {
        if (seriesGrid != null) {
            SkuSeriesAdapter adapter = (SkuSeriesAdapter) seriesGrid.getAdapter();
            if (adapter.isDirty()) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Redraws only when setSelectedPosition reports that the selection actually moved.
     */
    final void selectSeriesItem(@NonNull SkuMetadata metadata) {
        if (seriesGrid != null && seriesGrid.getAdapter() != null) {
            SkuSeriesAdapter adapter = (SkuSeriesAdapter) seriesGrid.getAdapter();
            if (adapter.setSelectedPosition(adapter.indexOfMetadata(metadata))) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * If the grid has a selection whose guid differs from the unit's current SKU, that item is
     * applied through selectSku; a missing adapter is logged and nothing changes.
     */
    private void syncSeriesSelection() {
        if (seriesGrid != null) {
            if (seriesGrid.getAdapter() == null) {
                Log.error("SkuPanel", "Series Adapter shouldn't be null", new Throwable());
                return;
            }

            // get adapter
            SkuSeriesAdapter adapter = (SkuSeriesAdapter) seriesGrid.getAdapter();

            // sync selection
            boolean isValidCurrent = adapter.hasSelection();
            if (isValidCurrent) {
                SkuMetadata currentSku = adapter.getSelectedItem().metadata;
                if (!unit.getSku().getGuid().equals(currentSku.getGuid())) {
                    selectSku(adapter.getSelectedItem().metadata);
                }
            }
        }
    }

    /**
     * Highlights the vendor of the unit's current SKU; the vendor menu must already hold its
     * adapter.
     */
    void selectVendor() {
        if (vendorMenu == null)
            return;

        SkuVendorAdapter adapter = (SkuVendorAdapter) vendorMenu.getAdapter();
        adapter.setSelectedPosition(adapter.indexOfVendor(unit.getSku().getVendor()));
    }

    /**
     * Uses the first two units; passing fewer than two throws an index exception and extra ones
     * are ignored.
     */
    void setSeekBars(SeekBarUnit... units) {
        seekBarGroup = new SkuSeekBarGroup(units[0], units[1]);
    }

    abstract BeautyMode getBeautyMode();

    abstract ItemSubType getSubType();

    void setRestricted(boolean restricted) {
        this.restricted = restricted;
    }

    /**
     * Raises the counter shared by all panels, which updateTryMore tests against ALLOWED_COUNTS.
     */
    protected void onPanelShown() {
        changeCount++;
    }

    /**
     * Detaching and reattaching the adapter makes the RecyclerView rebind every row, so the new
     * selected index is drawn everywhere.
     */
    public void setSeriesGridIndex(int index) {
        if(seriesGrid != null && seriesGrid.getAdapter() != null && seriesGrid.getAdapter() instanceof SkuSeriesAdapter) {
            SkuSeriesAdapter adapter = (SkuSeriesAdapter) seriesGrid.getAdapter();
            seriesGrid.setAdapter(null);
            adapter.setSelectedIndex(index);
            seriesGrid.setAdapter(adapter);
        }
    }

    public void markReturnToBrand() {
        returnToBrand.set(true);
    }

    /**
     * Eyelash mode with the EYELASHES subtype reports FakeEyelashes and contour mode with
     * HIGHLIGHT reports FaceHighlight; every other case uses the beauty mode's own event feature.
     */
    protected YMKFeatures.EventFeature getEventFeature() {
        YMKFeatures.EventFeature feature;

        if(getBeautyMode() == BeautyMode.EYE_LASHES) {
            if(unit.containsSubType(ItemSubType.EYELASHES)) {
                feature = YMKFeatures.EventFeature.FakeEyelashes;
            } else {
                feature = getBeautyMode().getEventFeature();
            }
        } else if(getBeautyMode() == BeautyMode.FACE_CONTOUR) {
            if(unit.containsSubType(ItemSubType.HIGHLIGHT)) {
                feature = YMKFeatures.EventFeature.FaceHighlight;
            } else {
                feature = getBeautyMode().getEventFeature();
            }
        } else {
            feature = getBeautyMode().getEventFeature();
        }

        return feature;
    }

    /**
     * Produces the key matched against consultation look tags: the subtype name for eyelash
     * features, otherwise the feature type's text.
     */
    private String getFeatureKey() {
        String result = "";
        SkuBeautyMode.FeatureMode featureMode = unit.getFeatureMode();
        if (featureMode.getFeatureType() == SkuBeautyMode.FeatureType.EYE_LASH) {
            result = featureMode.getSubType().getName();
        } else {
            result = featureMode.getFeatureType().toString();
        }
        return result;
    }

    /*********************************************************/
    /* Brand / Vendor Menu
    /*********************************************************/
    class BrandHolder {
        /**
         * Child 0 shows the normal brand, 1 the "more" face and 2 the custom face, as chosen by
         * BrandUI.showFlipper.
         */
        private final ViewFlipper flipper;
        private final ImageView logoView;
        private final ImageView thumbnailView;
        private final TextView nameView;
        private final View brandIndicator;
        private final View numberIndicator;
        private final TextView numberText;
        private final View tryMoreView;
        /**
         * Hides the try-more view again when it ends, so each showing of the hint plays one run.
         */
        private final Animation tryMoreAnim;
        private final View shimmerView;
        private final ImageLoader2 imageLoader;
        /**
         * Captured before any style change so setNameTextDefault can restore it.
         */
        private final int defaultTextColor;
        private final Drawable defaultTextBg;
        /**
         * Captured together with defaultTextBg so resetStyle can undo the luxury and accessibility
         * backgrounds.
         */
        private final Drawable defaultBg;
        private final View brandBackground;
        /**
         * Read once here; later changes to the consultation look tags are not seen by this holder.
         */
        private final List<String> consultationTags;

        /**
         * Looks up the brand views inside the given root and keeps their original colors and
         * backgrounds for later resets.
         */
        private BrandHolder(Activity activity, View v) {
            flipper = (ViewFlipper) v.findViewById(R.id.toolView);
            logoView = (ImageView) v.findViewById(R.id.toolViewImage);
            thumbnailView = (ImageView) v.findViewById(R.id.toolViewThumbnailImage);
            nameView = (TextView) v.findViewById(R.id.toolViewText);
            brandIndicator = v.findViewById(R.id.brandIndicator);
            numberIndicator = v.findViewById(R.id.brandNumberIndicator);
            numberText = (TextView) v.findViewById(R.id.brandNumberIndicatorText);
            tryMoreView = v.findViewById(R.id.skuBrandTryMore);
            tryMoreAnim = AnimationUtils.loadAnimation(Globals.getInstance(), R.anim.brand_try_more);
            shimmerView = v.findViewById(R.id.shimmer_animation);
            brandBackground = v.findViewById(R.id.brandBackground);
            imageLoader = ImageLoader2.with(activity);

            // Taken from the name view before any style is applied.
            defaultTextColor = nameView.getCurrentTextColor();
            defaultTextBg = nameView.getBackground();
            defaultBg = brandBackground.getBackground();
            consultationTags = ConsultationModeUnit.getConsultationItem().getLookTags();

            // Only the end callback matters: it hides the hint once its animation finishes.
            tryMoreAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    setTryMoreVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }

        public final void setClickListener(View.OnClickListener listener) {
            flipper.setOnClickListener(listener);
        }

        public final void setTouchListener(View.OnTouchListener listener) {
            flipper.setOnTouchListener(listener);
        }

        public final void setClickableState(boolean clickable) {
            flipper.setClickable(clickable);
        }

        public final void setVisibility(int visibility) {
            flipper.setVisibility(visibility);
        }

        public final void setBrandIndicatorVisibility(int visibility) {
            brandIndicator.setVisibility(visibility);
        }

        public final void setNumberText(CharSequence text) {
            numberText.setText(text);
        }

        public final void setNumberVisibility(int visibility) {
            numberText.setVisibility(visibility);
            numberIndicator.setVisibility(visibility);
        }

        /**
         * Showing starts the animation whose end listener sets the view back to INVISIBLE; any
         * other value stops the animation first.
         */
        public final void setTryMoreVisibility(int visibility) {
            if (visibility == View.VISIBLE) {
                tryMoreView.startAnimation(tryMoreAnim);
            } else {
                tryMoreView.clearAnimation();
            }
            tryMoreView.setVisibility(visibility);
        }

        /**
         * The pattern flag picks which of the thumbnail and logo views is visible and receives the
         * image; consultation sizing applies only when the feature key is among the look tags.
         */
        public final void bind(BrandUI ui, String paletteKey, String itemKey, boolean hasPatternIcon) {
            thumbnailView.setVisibility(hasPatternIcon ? View.VISIBLE : View.INVISIBLE);
            logoView.setVisibility(hasPatternIcon ? View.INVISIBLE : View.VISIBLE);
            boolean isConsultationMode = false;
            if(!CollectionUtils.isEmpty(consultationTags)) {
                isConsultationMode = consultationTags.contains(getFeatureKey());
            }
            ui.showFlipper(flipper);
            ui.bindImage(imageLoader, hasPatternIcon ? thumbnailView : logoView, paletteKey);
            ui.bindName(nameView, itemKey, isConsultationMode);
        }

        public final void setNameTextWhite() {
            nameView.setTextColor(Color.WHITE);
        }

        public final void setNameTextDefault() {
            nameView.setTextColor(defaultTextColor);
        }

        /**
         * Luxury text and background drawables; resetStyle puts the captured defaults back.
         */
        final void setLuxuryStyle() {
            nameView.setBackgroundResource(R.drawable.bg_item_luxury_template_text);
            brandBackground.setBackgroundResource(R.drawable.image_selector_item_sku_series_luxury_selected);
        }

        /**
         * Accessibility text and background drawables, used while auto consultation mode is on.
         */
        final void setAccessibilityStyle() {
            nameView.setBackgroundResource(R.drawable.bg_item_accessibility_template_text);
            brandBackground.setBackgroundResource(R.drawable.image_selector_item_sku_live_brand_accessibility);
        }

        final void resetStyle() {
            nameView.setBackground(defaultTextBg);
            brandBackground.setBackground(defaultBg);
        }

        /**
         * False when the button or any ancestor is not visible, which gates the banner events.
         */
        public final boolean isShown() {
            return flipper.isShown();
        }

        /**
         * The pulse centers on the view's size, so an unlaid view waits for its first layout; that
         * listener removes itself and runs once. Two pulses play, unless consultation mode is on,
         * which hides the shimmer instead.
         */
        void startShimmer() {
            if (shimmerView.isLaidOut()) {
                if (!QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode()) {
                    new PulseAnimator(shimmerView, PermissionChecker.forFragment(fragment)).start(2);
                } else {
                    shimmerView.setVisibility(View.GONE);
                }
            } else {
                shimmerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        v.removeOnLayoutChangeListener(this);
                        if (!QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode()) {
                            new PulseAnimator(shimmerView, PermissionChecker.forFragment(fragment)).start(2);
                        } else {
                            shimmerView.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }
    }

    /**
     * One row of the series grid: the SKU, its title, icon path and whether its thumbnail is
     * shown.
     */
    static class SkuPanelItem implements ItemListAdapter.ListItem {
        String iconPath;
        String title;
        SkuMetadata metadata;
        boolean selectable;

        public SkuPanelItem(SkuMetadata metadata, String title, String iconPath, boolean selectable) {
            super();
            this.metadata = metadata;
            this.title = title;
            this.iconPath = iconPath;
            this.selectable = selectable;
        }
    }

    /**
     * Chooses how the brand button is drawn: NORMAL loads the logo and name, while MORE and CUSTOM
     * only switch the flipper page.
     */
    enum BrandUI {
        NORMAL {
            @Override
            void showFlipper(ViewFlipper flipperView) {
                // First flipper page, the regular logo and name.
                flipperView.setDisplayedChild(0);
            }

            @Override
            void bindImage(ImageLoader2 loader, ImageView imageView, String imagePath) {
                loader.load(imagePath, imageView, CROP_BRAND_IMAGE);
                imageView.setVisibility(View.VISIBLE);
            }

            @Override
            void bindName(TextView textView, String itemKey, boolean isConsultationMode) {
                // In consultation mode, a feature matched by a look tag gets smaller two-line text
                // and any other feature one line; outside that mode the text size is left
                // untouched.
                if (QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode()) {
                    if (isConsultationMode) {
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResourceUtils.getDimension(R.dimen.t6dp));
                        textView.setLines(2);
                    } else {
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResourceUtils.getDimension(R.dimen.t9dp));
                        textView.setLines(1);
                    }
                }
                // An empty name is hidden but kept in the layout.
                textView.setVisibility(TextUtils.isEmpty(itemKey) ? View.INVISIBLE : View.VISIBLE);
                textView.setText(itemKey);
            }

            // Enum constant bodies initialize their fields when the constant is created, so this
            // crop exists before bindImage can run.
            private final ImageTransforms.Transform CROP_BRAND_IMAGE = new ImageTransforms.CropTransform(9);
        },
        MORE {
            @Override
            void showFlipper(ViewFlipper flipperView) {
                // Second flipper page; nothing is loaded for it.
                flipperView.setDisplayedChild(1);
            }

            @Override
            void bindImage(ImageLoader2 loader, ImageView imageView, String imagePath) {
            }

            @Override
            void bindName(TextView textView, String itemKey, boolean isConsultationMode) {
            }
        },
        CUSTOM {
            @Override
            void showFlipper(ViewFlipper flipperView) {
                // Third flipper page; nothing is loaded for it.
                flipperView.setDisplayedChild(2);
            }

            @Override
            void bindImage(ImageLoader2 loader, ImageView imageView, String imagePath) {
            }

            @Override
            void bindName(TextView textView, String itemKey, boolean isConsultationMode) {
            }
        };

        /** The perfect (built-in) SKU offers more brands, a customer's SKU shows its own badge. */
        static BrandUI of(SkuUnit2 unit) {
            // Category mode wins over the customer check.
            if (unit.isCategoryMode()) {
                return MORE;
            }
            return SkuManager2.isCustomerSku(unit.getSku()) ? CUSTOM : NORMAL;
        }

        abstract void showFlipper(ViewFlipper flipperView);

        abstract void bindImage(ImageLoader2 loader, ImageView imageView, String imagePath);

        abstract void bindName(TextView textView, String itemKey, boolean isConsultationMode);
    }

    /**
     * Sends the brand selection event for the picked SKU guid when brand counts exist.
     */
    abstract void logSelection(String skuId);

    /**
     * With no customer guid the watermark is not forced; otherwise it is forced on only when a
     * logo path is found, looked up with the quick-launch country code in consultation mode and
     * the general one outside it.
     */
    private static void updateWatermark(SkuMetadata skuMetadata) {
        if (TextUtils.isEmpty(skuMetadata.getCustomerGuid())) {
            WatermarkToolbar.WatermarkState.setAlwaysShow(false);
        } else {
            CustomerLogoFetcher.SkuSeriesType skuSeriesType = QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode() ? CustomerLogoFetcher.SkuSeriesType.CONSULTATION : CustomerLogoFetcher.SkuSeriesType.GENERAL;
            String country = QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode() ? QuickLaunchPreferenceHelper.QuickLaunchFlags.getCountryCode() : PreferenceHelper.getCountryCode();
            boolean isVisible = !TextUtils.isEmpty(CustomerLogoFetcher.getLogoPath(skuSeriesType, skuMetadata.getCustomerGuid(), country));
            WatermarkToolbar.WatermarkState.setAlwaysShow(isVisible);
        }
    }

    /**
     * Hidden brand numbers stay in the layout as INVISIBLE.
     */
    final void updateBrandNumber(boolean show) {
        getBrandHolder().setNumberVisibility(shouldShowBrandNumber(show) ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Example: default true, vendor SKUs present, not consultation mode, 3 vendors and the icon
     * not clicked gives true; once the icon has been clicked, only video consultation with more
     * than one SKU can still show it.
     */
    final boolean shouldShowBrandNumber(boolean defaultShow) {
        boolean showBrandNumber = defaultShow
                && unit.hasVendorSkus(unit.getSkus())
                && !QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode()
                && ((getVendorCount() > 1 &&
                !isIconClicked())
                || (VideoConsultationUtility.isEnabled()
                && unit.getSkus().size() > 1));
        return showBrandNumber;
    }

    /**
     * Whether this mode's brand icon has been tapped before, read from preferences.
     */
    abstract boolean isIconClicked();

    /** The host panel's display mode: its turn (0: none, 1: 90 degrees, 3: 270 degrees). */
    public void setDisplayMode(int displayMode) {
        // Only stored; no code here reads it.
        this.displayMode = displayMode;
    }

    /**
     * Applied to the size selector on the next getSeriesItemSize call.
     */
    void setCompact(boolean compact) {
        this.compact = compact;
    }

    /**********************************************************/
    /* Series Menu
    /**********************************************************/

    /**
     * Scroll to target SKU item and highlight it.
     */
    void showSeries(SkuMetadata highLightSku) {
        // Builds a fresh adapter on every call, selects the highlighted SKU's row and scrolls to
        // it. A row tap applies that SKU, flags the return to the brand and hides the panel.
        List<String> consultationTags = ConsultationModeUnit.getConsultationItem().getLookTags();
        boolean isConsulationMode = false;
        if(!CollectionUtils.isEmpty(consultationTags)) {
            isConsulationMode = consultationTags.contains(getFeatureKey());
        }
        // The item size depends on whether the highlighted SKU is a customer SKU.
        SkuSeriesAdapter adapter = new SkuSeriesAdapter(activity(), buildSeriesItems(highLightSku),
                getSeriesItemSize(SkuManager2.isCustomerSku(highLightSku)), isConsulationMode);
        int position = adapter.indexOfMetadata(highLightSku);
        adapter.setSelectedPosition(position);
        // View type 0 is the series row.
        adapter.setOnTriggerListener(0, new ItemEventAdapter.OnTriggerListener() {
            @Override
            public boolean onTrigger(ItemEventAdapter.BaseViewHolder holder) {
                // The tapped row becomes the selection before its metadata is read and applied.
                adapter.setSelectedPosition(holder.getAdapterPosition());
                applySku(adapter.getSelectedItem().metadata, true, false, SkuUnit2.ApplyListener.DEFAULT);

                // need to return to brand tab
                SkuPanel.this.returnToBrand.set(true);
                // Called only to test whether an animation exists; with one, the hide is posted
                // 100 ms later, otherwise it runs at once.
                if (SkuPanel.this.createHideAnimator() != null) {
                    Globals.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SkuPanel.this.hide();
                        }
                    }, 100);
                } else {
                    SkuPanel.this.hide();
                }
                return true;
            }
        });

        if (seriesGrid != null) {
            // Debug log of how many rows the new grid has.
            Log.debug("SkuPanel", "seriesAdapter.getItemCount(): " + adapter.getItemCount());
            seriesGrid.setAdapter(adapter);
            // Scrolls after setting the adapter so the position is resolved against the new rows.
            RecyclerViewScrollUtils.scrollToPosition(seriesGrid, position);
        }
    }

    /**
     * The compact flag must be set on the selector before a size is read.
     */
    protected int getSeriesItemSize(boolean isCustomer) {
        SkuResources.Selector selector = SkuResources.of(getBeautyMode()).getSelector();
        selector.setCompact(compact);
        return isCustomer ? selector.getCustomerSize() : selector.getDefaultSize();
    }

    /**
     * Palette items come first with a fixed title and icon. The vendor's own SKUs follow unless a
     * color-picker download is running and palette items exist. Example: vendor "B" with 2 palette
     * SKUs, no download and 3 of 10 SKUs from "B" gives 5 rows.
     */
    List<SkuPanelItem> buildSeriesItems(SkuMetadata highLightSku) {
        List<SkuPanelItem> items = new ArrayList<>();

        // try to get this series's palette items.
        List<SkuMetadata> paletteSkuMetadatas = unit.getPaletteProvider().getPaletteSkus(highLightSku.getVendor());

        // Every palette entry is selectable and shares the default menu icon.
        if (!CollectionUtils.isEmpty(paletteSkuMetadatas)) {
            for (SkuMetadata SkuMetadata : paletteSkuMetadatas) {
                SkuPanelItem item = new SkuPanelItem(SkuMetadata, ResourceUtils.getString(R.string.hair_dye_multi_color_tab_two_colors),
                        SkuSetUnit.defaultMenuIcon, true);
                items.add(item);
            }
        }

        // while downloading, only show palette items
        if (!SkuDownloader.ColorPickerSkuDownloader.isDownloading() || CollectionUtils.isEmpty(paletteSkuMetadatas)) {
            // add the current series's sku(s)
            List<SkuMetadata> skuMetadatas = SkuStyle.DEFAULT.getVendor().equals(highLightSku.getVendor())
                    ? Collections.singletonList(SkuManager2.PERFECT_SKU_METADATA) : unit.getSkus();
            // The default vendor lists only the built-in perfect SKU; others scan all of the
            // unit's SKUs.
            for (SkuMetadata SkuMetadata : skuMetadatas) {
                // Rows from other vendors are left out.
                boolean sameSeries = SkuMetadata.getVendor().equals(highLightSku.getVendor());
                if (sameSeries) {
                    SkuPanelItem item = new SkuPanelItem(SkuMetadata, unit.getSkuName(SkuMetadata), unit.getSkuIcon(SkuMetadata), SkuUnit2.hasThumbnail(SkuMetadata));
                    items.add(item);
                }
            }
        }
        return items;
    }

    /**
     * The unit prepares the guid first, and the unchanged test compares references rather than
     * guids. When nothing changed, the listener hears onUnchanged and no refresh happens;
     * otherwise the series, vendor highlight, brand button, exclusive state and watermark are
     * updated in that order.
     */
    protected void applySku(SkuMetadata skuMetadata, boolean imitate, boolean showSeries, SkuUnit2.ApplyListener applyListener) {
        unit.prepareSku(skuMetadata.getGuid());

        // Reference equality after prepareSku, not a guid comparison.
        if (unit.getSku() == skuMetadata) { // the return item is equal to current item
            applyListener.onUnchanged();
            return;
        }

        // prepare result
        unit.applySku(skuMetadata, imitate, applyListener);

        // refresh sku panel
        if (showSeries) {
            // Rebuilds the grid around the SKU the unit now reports.
            showSeries(unit.getSku());
        }
        // Re-highlights the vendor before the brand button is rebound.
        selectVendor();
        refreshBrand();
        refreshExclusive();

        // Uses the requested metadata, not the unit's current SKU, to decide the watermark.
        updateWatermark(skuMetadata);
    }

    /**
     * Applies as a real pick with the series grid rebuilt around it.
     */
    protected void selectSku(final SkuMetadata SkuMetadata) {
        applySku(SkuMetadata, true, true, SkuUnit2.ApplyListener.DEFAULT);
    }

    /*********************************************************/
    /* Scroll Listener
    /*********************************************************/
    protected void addScrollListener() {
        // Each scroll recounts newly visible vendors.
        vendorMenu.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                applyVendorVisibility();
            }
        });
    }

    /*********************************************************/
    /* Adjustable SeekBar
    /*********************************************************/
    void updateSeekBars() {
        // seek bars
        boolean showAlphaBeta = unit.isSeekBarSupported();

        // hide seek bar if vendor menu is shown
        if (vendorMenuContainer != null && vendorMenuContainer.getVisibility() == View.VISIBLE) {
            // The open vendor menu covers the seek bars.
            showAlphaBeta = false;
        }

        // A SKU set never gets seek bars.
        if (showAlphaBeta && "SKU_SET_SKU_ID".equals(unit.getSku().getGuid())) {
            showAlphaBeta = false;
        }

        // When supported and allowed, the seek bars are configured for the subtype, pattern and
        // palette; otherwise they are hidden.
        if (showAlphaBeta) {
            showAlphaBeta = unit.isSeekBarEnabled();
            if (showAlphaBeta) {
                seekBarGroup.apply(getSubType(), unit.getPattern(), unit.getPalette());
            } else {
                seekBarGroup.setVisible(false);
            }
        } else {
            seekBarGroup.setVisible(false);
        }
    }

    /**
     * Plays a limited number of grow-and-fade pulses on a view, each 100 ms after the previous one
     * ends. It holds the view weakly and stops once the view is gone or the feature gate fails.
     */
    public static final class PulseAnimator {
        /**
         * Delay before each pulse, in milliseconds.
         */
        private static final int PULSE_INTERVAL = 100;
        /**
         * Length of the grow phase, in milliseconds.
         */
        private static final int ANIMATION_DURATION = 720;

        private final WeakReference<View> viewRef;
        private final ActivityUtils.FeatureGate featureGate;
        /**
         * createAnimator starts the set, and the end listener counts down. Example with start(2):
         * the first pulse ends, the count drops to 1 and another is scheduled; the second ends,
         * the count drops to 0 and the chain stops.
         */
        private final Runnable pulseRunnable = new Runnable() {
            @Override
            public void run() {
                Animator animator = createAnimator();
                if (animator == null)
                    return;

                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        --pulseCount;
                        if (pulseCount > 0)
                            schedule(pulseCount);
                    }
                });
            }
        };
        /**
         * Pulses still to play, including the one now running.
         */
        private int pulseCount;

        public PulseAnimator(@NonNull View view, @NonNull ActivityUtils.FeatureGate featureGate) {
            viewRef = new WeakReference<>(view);
            this.featureGate = featureGate;
        }

        /**
         * A single pulse.
         */
        public void start() {
            start(1);
        }

        public void start(int count) {
            schedule(count);
        }

        /**
         * Stores the remaining count; when the gate fails or the view has been collected, nothing
         * is posted and the chain ends.
         */
        private void schedule(int pulseCount) {
            this.pulseCount = pulseCount;

            View view = viewRef.get();
            if (featureGate.pass() && view != null)
                view.postDelayed(pulseRunnable, PULSE_INTERVAL);
        }

        /**
         * Centers the pivot, moves the view from minus half to plus half its size while scaling 0
         * to 3 to 0 over 720 ms, then plays a second 600 ms animator with no properties. Returns
         * null when the view is gone.
         */
        private Animator createAnimator() {
            View view = viewRef.get();
            if (view == null)
                return null;

            float centerX = (float) view.getWidth() / 2;
            float centerY = (float) view.getHeight() / 2;
            view.setPivotX(centerX);
            view.setPivotY(centerY);

            Animator animatorFadeIn = ObjectAnimator.ofPropertyValuesHolder(view,
                    PropertyValuesHolder.ofFloat("Alpha", 0.8f, 0.75f, 0.7f),
                    PropertyValuesHolder.ofFloat("TranslationX", -centerX, centerX),
                    PropertyValuesHolder.ofFloat("TranslationY", -centerY, centerY),
                    PropertyValuesHolder.ofFloat("ScaleX", 0f, 3f, 0f),
                    PropertyValuesHolder.ofFloat("ScaleY", 0f, 3f, 0f)).setDuration(ANIMATION_DURATION);
            Animator animatorFadeOut = ObjectAnimator.ofPropertyValuesHolder(view).setDuration(600);

            // The set is started here, so the end listener added by the caller attaches to a
            // running animation.
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playSequentially(animatorFadeIn, animatorFadeOut);
            animatorSet.start();
            return animatorSet;
        }
    }


    /**
     * Default listener: each product button sends a promotion click event tagged with its action,
     * and the show, hide and reset callbacks do nothing.
     */
    public static class SkuPanelItemListener implements SkuPanelListener {

        @Override
        public void onShow() {

        }

        @Override
        public void onPurchase(SkuUnit2.SkuItem<?> item, YMKFeatures.EventFeature feature) {
            // Palette items that have a link report the item guid instead of the choice guid and
            // stop here.
            if (item.isPaletteItem() && item.hasItemLink()) {
                new YMKClickFeatureRoomPromotionButtonEvent.TabEventListener(item.getSkuGuid(), item.getItemGuid(), "purchase")
                        .setLinkValid(SkuUnit.isValidUri(item.getPurchaseUrl()))
                        .withDefaults()
                        .setFeature(feature)
                        .send();
                return;
            }
            SkuMetadata.SkuChoice choice = item.getChoice();
            new YMKClickFeatureRoomPromotionButtonEvent.TabEventListener(item.getSkuGuid(), choice.getGuid(), "purchase")
                    .setLinkValid(SkuUnit.isValidUri(item.getPurchaseUrl()))
                    .withDefaults()
                    .setFeature(feature)
                    .send();
        }

        @Override
        public void onHide() {

        }

        /**
         * Free-sample clicks report the choice guid, with link validity taken from the free-sample
         * URI.
         */
        @Override
        public void onFreeSample(SkuUnit2.SkuItem<?> item, YMKFeatures.EventFeature feature) {
            SkuMetadata.SkuChoice choice = item.getChoice();
            new YMKClickFeatureRoomPromotionButtonEvent.TabEventListener(item.getSkuGuid(), choice.getGuid(), "free_sample")
                    .setLinkValid(SkuUnit.isValidUri(item.getFreeSampleUri()))
                    .withDefaults()
                    .setFeature(feature)
                    .send();
        }

        /**
         * More-info clicks report the choice guid, with link validity taken from the more-info
         * URI.
         */
        @Override
        public void onMoreInfo(SkuUnit2.SkuItem<?> item, YMKFeatures.EventFeature feature) {
            SkuMetadata.SkuChoice choice = item.getChoice();
            new YMKClickFeatureRoomPromotionButtonEvent.TabEventListener(item.getSkuGuid(), choice.getGuid(), "more_info")
                    .setLinkValid(SkuUnit.isValidUri(item.getMoreInfoUri()))
                    .withDefaults()
                    .setFeature(feature)
                    .send();
        }

        @Override
        public void onReset() {
        }

        /**
         * Review clicks mark the link valid without checking a URI.
         */
        @Override
        public void onProductReview(SkuUnit2.SkuItem<?> item, YMKFeatures.EventFeature feature) {
            SkuMetadata.SkuChoice choice = item.getChoice();
            new YMKClickFeatureRoomPromotionButtonEvent.TabEventListener(item.getSkuGuid(), choice.getGuid(), "product_review")
                    .setLinkValid(true)
                    .withDefaults()
                    .setFeature(feature)
                    .send();
        }

        /**
         * Sends the download operation event with no SKU details.
         */
        @Override
        public void onDownload() {
            new YMKFeatureRoomOperationEvent.Builder(YMKFeatureRoomOperationEvent.Operation.DOWNLOAD).send();
        }
    }

    /**
     * Callbacks from the product buttons and panel lifecycle; the default methods let hosts
     * override only what they need.
     */
    public interface SkuPanelListener {
        /**
         * Shared default instance of the item listener.
         */
        SkuPanelListener DEFAULT = new SkuPanelItemListener();

        void onShow();

        void onPurchase(SkuUnit2.SkuItem<?> item, YMKFeatures.EventFeature feature);

        void onHide();

        void onFreeSample(SkuUnit2.SkuItem<?> item, YMKFeatures.EventFeature feature);

        void onMoreInfo(SkuUnit2.SkuItem<?> item, YMKFeatures.EventFeature feature);

        void onReset();

        void onProductReview(SkuUnit2.SkuItem<?> item, YMKFeatures.EventFeature feature);

        void onDownload();

        /** The panel showing this SKU panel has resumed. */
        default void onPanelReady() {
        }

        /** The panel showing this SKU panel has paused. */
        default void onPanelPaused() {
        }

        /** The panel's selection has been applied to the engine. */
        default void onGlobalApplied() {
        }

        /** The SKU task of the panel has been updated. */
        default void onTaskUpdated() {
        }

        /** The SKU task of the panel has been cleared. */
        default void onTaskCleared() {
        }
    }

    /**
     * Panel for the photo editing screen: a vertical vendor list plus series grid, ending hidden
     * after initialization, with feature-room analytics events.
     */
    static class EditSkuPanel extends SkuPanel {

        /**
         * Host panel; supplies the beauty mode, subtype and listener.
         */
        final EditingSessionPanel panel;

        /**
         * The editing panel is both the hosting fragment and the source of the listener.
         */
        EditSkuPanel(EditingSessionPanel panel, View rootView) {
            super(panel, rootView);
            this.panel = panel;
        }

        @Override
        BeautyMode getBeautyMode() {
            return panel.getBeautyMode();
        }

        @Override
        ItemSubType getSubType() {
            return panel.getItemSubType();
        }

        @Override
        public SkuPanelListener getListener() {
            return panel.getSkuPanelMode();
        }

        /**
         * Brand counts are sent before SKU counts, and both maps are cleared afterwards.
         */
        @Override
        void sendPendingEvents() {
            sendBrandCounts();
            sendSkuCounts();
        }

        /**
         * Sends the entry event, marks the icon as clicked, hides the brand number and try-more
         * hint, then opens the panel.
         */
        @Override
        public void onBrandClick(View v) {
            sendEntryEvent();
            savePreferences();
            updateBrandNumber(false);
            updateTryMore(false);
            show();
        }

        /**
         * Notifies the adapter so rows redraw with the current selection, and scrolls only when
         * something is selected; -1 means no selection.
         */
        @Override
        public void showPanel() {
            applyVisibility(View.VISIBLE);
            final ItemEventAdapter adapter = (ItemEventAdapter) vendorMenu.getAdapter();
            adapter.notifyDataSetChanged();
            if (adapter.getSelectedPosition() != -1) {
                vendorMenu.scrollToPosition(adapter.getSelectedPosition());
            }
        }

        /**
         * The number may come back after hiding unless exclusive mode is active.
         */
        @Override
        public void hidePanel() {
            applyVisibility(View.INVISIBLE);
            updateBrandNumber(!ExclusiveModeUnit.isActive());
        }

        /**
         * Eyelash subtypes do not raise the shared counter, so they cannot move the try-more
         * timing.
         */
        @Override
        protected void onPanelShown() {
            if(unit.containsSubType(ItemSubType.EYELASHES)) {
                return;
            }
            super.onPanelShown();
        }

        /**
         * The vendor adapter must exist before showSeries and refreshBrand read vendor counts; the
         * final hide leaves the panel closed and tells the unit so.
         */
        @Override
        protected void initPanel() {
            bindClicks();
            initEditVendors();
            showSeries(unit.getSku());
            refreshBrand();
            refreshExclusive();
            hide();
        }

        /**
         * The number text shows the vendor count. The try-more hint and banner events are handled
         * only when the SKU guid changed since the last refresh, ignoring case; the current id is
         * then recorded and restricted is cleared.
         */
        @Override
        void refreshBrand() {
            super.refreshBrand();
            brandView.setNumberText(String.valueOf(getVendorCount()));
            updateBrandNumber(true);
            updateBrandIndicator();
            if (!currentSkuId.equalsIgnoreCase(unit.getSku().getGuid())) {
                // Only built-in SKUs can show the hint.
                updateTryMore(unit.isBuiltin());
                sendBannerEvents();
            }

            updateCurrentSkuId();
            setRestricted(false);
        }

        /**
         * The brand icon event needs a visible button and at least one SKU; the landing event is
         * sent for the first banner item whose SKU guid matches the current SKU.
         */
        @Override
        void sendBannerEvents() {
            if (brandView.isShown() && !unit.getSkus().isEmpty()) {
                new FeatureBrandIconEvent(this.unit.getSku().getGuid(), getEventFeature()).send();
            }

            // banner event
            Map<String, List<BannerGroup.BannerItem>> defaultLandingBrands = BannerPreferences.getDefaultLandingBrands();
            if (defaultLandingBrands == null) {
                return;
            }

            // Narrows the stored landing brands to the items this unit relates to.
            List<BannerGroup.BannerItem> bannerItems = unit.getBannerItems(defaultLandingBrands);
            if (CollectionUtils.isEmpty(bannerItems)) {
                return;
            }

            // Stops at the first match, so at most one landing event is sent.
            for (BannerGroup.BannerItem bannerItem : bannerItems) {
                if (bannerItem != null && bannerItem.getSkuGuid().equals(this.unit.getSku().getGuid())) {
                    new LandingBrandEvent(bannerItem.getId(), "featureroom").send();
                    break;
                }
            }
        }

        /**
         * Vendor menu
         */
        void initEditVendors() {
            // Without a vendor menu there is no tracker, adapter or scroll listener.
            if (vendorMenu == null) {
                return;
            }
            // A new tracker starts with nothing rendered, so every vendor counts as newly visible.
            tracker = new ItemVisibilityTracker(vendorMenu);

            SkuVendorAdapter.Edit adapter = new SkuVendorAdapter.Edit(activity(), unit.getVendorStyles());
            // Vertical list, not reversed.
            vendorMenu.setLayoutManager(new LinearLayoutManager(activity(), LinearLayout.VERTICAL, false));
            vendorMenu.setAdapter(adapter);
            selectVendor();
            bindEditVendors(adapter);
            addScrollListener();
        }

        /**
         * Perfect, luxury and vendor rows all route to the same handler.
         */
        private void bindEditVendors(@NonNull final SkuVendorAdapter adapter) {
            adapter.setOnTriggerListener(SkuVendorAdapter.Edit.ViewType.PERFECT.ordinal(), new ItemEventAdapter.OnTriggerListener() {
                @Override
                public boolean onTrigger(ItemEventAdapter.BaseViewHolder holder) {
                    onVendorTrigger(adapter, holder);
                    return true;
                }
            });

            adapter.setOnTriggerListener(SkuVendorAdapter.Edit.ViewType.LUXURY.ordinal(), new ItemEventAdapter.OnTriggerListener() {
                @Override
                public boolean onTrigger(ItemEventAdapter.BaseViewHolder holder) {
                    onVendorTrigger(adapter, holder);
                    return true;
                }
            });

            adapter.setOnTriggerListener(SkuVendorAdapter.Edit.ViewType.VENDOR.ordinal(), new ItemEventAdapter.OnTriggerListener() {
                @Override
                public boolean onTrigger(ItemEventAdapter.BaseViewHolder holder) {
                    onVendorTrigger(adapter, holder);
                    return true;
                }
            });
        }

        /**
         * Selects the tapped vendor, counts the tap and finds its SKU: the built-in perfect SKU
         * for the default style, otherwise the first SKU with that vendor, falling back to perfect
         * with an error log. The series grid shows that SKU; only without a grid is a non-default
         * SKU applied at once and the panel hidden.
         */
        private void onVendorTrigger(SkuVendorAdapter adapter, ItemEventAdapter.BaseViewHolder holder) {
            adapter.setSelectedPosition(holder.getAdapterPosition());

            // select an series
            SkuStyle style = adapter.getSelectedItem().getStyle();

            // set counters
            countSku(style);

            SkuMetadata activatedSku = null;
            Collection<SkuMetadata> sourceRefs = null;
            // Reference comparison against the default style object.
            if (style == SkuStyle.DEFAULT) {
                // default, load perfect
                sourceRefs = Collections.singletonList(SkuManager2.PERFECT_SKU_METADATA);
            } else {
                sourceRefs = unit.getSkus();
            }

            // The first matching SKU wins.
            for (SkuMetadata sku : sourceRefs) {
                if (sku.getVendor().equals(style.getVendor())) {
                    activatedSku = sku;
                    break;
                }
            }

            // No SKU for the vendor falls back to the perfect SKU so the grid still has something
            // to show.
            if (activatedSku == null) {
                Log.error("SkuPanel", "activatedSku == null, vendor is " + style.getVendor() + ", skus.size(): " + sourceRefs.size(), new Throwable());
                activatedSku = SkuManager2.PERFECT_SKU_METADATA;
            }

            // show series
            if (seriesGrid != null) {
                showSeries(activatedSku);
            }

            // The default style only notifies the unit here; the SKU is applied once a series row
            // is picked.
            if (style == SkuStyle.DEFAULT) {
                unit.onSkuActivated(SkuManager2.PERFECT_SKU_METADATA);
            } else {
                if (seriesGrid == null) {
                    selectSku(activatedSku);
                    hide();
                }
            }

            // call hook
            unit.onSkuActivated(activatedSku);
            refreshBrand();
        }

        /**
         * True until the first brand icon click is saved.
         */
        private static boolean isFirstBrandClick() {
            return !PreferenceHelper.getBoolean("IS_BRAND_ICON_CLICK", false);
        }

        /**
         * Sets the global click flag and the per-mode flag read by isIconClicked.
         */
        protected void savePreferences() {
            PreferenceHelper.putBoolean("IS_BRAND_ICON_CLICK", true);
            PreferenceHelper.putBoolean(brandClickKey(getBeautyMode()), true);
        }

        /**
         * The key is the prefix followed by the mode's string form.
         */
        private static String brandClickKey(BeautyMode mode) {
            return "IS_BRAND_ICON_CLICK_" + mode;
        }

        /**
         * Per-mode flag, so a click in one mode leaves other modes' numbers unaffected.
         */
        @Override
        boolean isIconClicked() {
            return PreferenceHelper.getBoolean(brandClickKey(getBeautyMode()), false);
        }

        /**
         * The indicator shows only with more than one vendor.
         */
        void updateBrandIndicator() {
            boolean visible = getVendorCount() > 1;
            int brandIndicatorVisible = visible ? View.VISIBLE : View.INVISIBLE;
            brandView.setBrandIndicatorVisibility(brandIndicatorVisible);
        }

        /**
         * Every condition must hold: built-in SKU, vendor SKUs present, no brand click saved yet,
         * changeCount in ALLOWED_COUNTS, not restricted and not consultation mode. Example: a
         * count of 5 can show the hint, a count of 6 cannot.
         */
        void updateTryMore(boolean buildIn) {
            boolean tryMoreShow = buildIn && unit.hasVendorSkus(unit.getSkus())
                    && isFirstBrandClick() && ALLOWED_COUNTS.contains(changeCount)
                    && !restricted && !QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode();
            brandView.setTryMoreVisibility(tryMoreShow ? View.VISIBLE : View.INVISIBLE);
        }

        /**
         * Nothing is sent without brand counts and values; a SKU set guid reports a set selection,
         * "Perfect" sends nothing, and any other id reports that SKU.
         */
        @Override
        void logSelection(String skuId) {
            if (!CollectionUtils.isEmpty(brandNameCounts)
                    && !CollectionUtils.isEmpty(brandNameValues)) {
                FeatureBrandSelectEvent.Builder builder = new FeatureBrandSelectEvent.Builder(getEventFeature()).setCounts(brandNameCounts, brandNameValues);

                switch (skuId) {
                    case "SKU_SET_SKU_ID":
                        builder.forSkuSet().send();
                        break;
                    case "Perfect":
                        break;
                    default:
                        builder.forSku(skuId).send();
                        break;
                }
            }
        }

        /**
         * The maps are cleared whether or not an event went out.
         */
        private void sendSkuCounts() {
            if (!skuCounts.isEmpty() || !skuNameCounts.isEmpty() || !skuNameValues.isEmpty()) {
                new FeatureSkuListEvent(skuCounts, skuNameCounts, skuNameValues, getEventFeature()).send();
            }

            skuCounts.clear();
            skuNameCounts.clear();
            skuNameValues.clear();
        }

        /**
         * Same flush and clear as sendSkuCounts, for the brand maps.
         */
        private void sendBrandCounts() {
            if (!brandCounts.isEmpty() || !brandNameCounts.isEmpty() || !brandNameValues.isEmpty()) {
                new FeatureBrandListEvent(brandCounts, brandNameCounts, brandNameValues, getEventFeature()).send();
            }

            brandCounts.clear();
            brandNameCounts.clear();
            brandNameValues.clear();
        }

        /**
         * The click event is sent on every tap; the first-click event is sent once, carrying the
         * adapter's item count minus one, so 4 rows report 3.
         */
        private void sendEntryEvent() {
            new FeatureBrandClickEvent(unit.getSku().getGuid(), getEventFeature()).send();
            if (PreferenceHelper.getBoolean("FIRST_CLICK_BRAND_ICON", true) && vendorMenu != null && vendorMenu.getAdapter() != null) {
                new BrandIconFirstClickEvent.Builder(getEventFeature(), vendorMenu.getAdapter().getItemCount() - 1).send();
                PreferenceHelper.putBoolean("FIRST_CLICK_BRAND_ICON", false);
            }
        }
    }

    /**
     * Panel for the live camera screens: a vertical vendor list and series grid with live or hair
     * camera analytics, whose brand behavior follows flags read from the launching intent.
     */
    static class LiveMakeupSkuPanel extends SkuPanel {
        final LiveBaseFragment panel;
        /**
         * Read once in the constructor; later intent changes are not seen.
         */
        private boolean isLive;
        private boolean isReturning;
        private boolean isSingleBrand;
        private boolean hasMeeting;

        LiveMakeupSkuPanel(LiveBaseFragment panel) {
            super(panel, panel.getView());
            this.panel = panel;

            // Throws when the fragment has no activity yet.
            Activity activity = Preconditions.checkNotNull(this.panel.getActivity());
            isLive = CameraCtrl.isLiveCam(activity.getIntent());
            isReturning = CameraCtrl.isReturning(activity.getIntent());
            isSingleBrand = CameraCtrl.isSingleBrand(activity.getIntent());

            MeetingInfo info = activity.getIntent().getParcelableExtra("MEETING_INFO");
            // A missing meeting extra counts as not in a meeting.
            hasMeeting = info != null && info.inMeeting;
        }

        @Override
        BeautyMode getBeautyMode() {
            return panel.getBeautyMode();
        }

        /**
         * Returns null when the host is not a camera base panel.
         */
        @Override
        ItemSubType getSubType() {
            if (panel instanceof CameraBasePanel) {
                CameraBasePanel cameraBasePanel = (CameraBasePanel) panel;
                return cameraBasePanel.getSubType();
            }
            return null;
        }

        @Override
        SkuPanelListener getListener() {
            return panel.getSkuPanelType();
        }

        /**
         * SKU counts go before brand counts, the reverse of the edit panel.
         */
        @Override
        void sendPendingEvents() {
            sendSkuCountEvent();
            sendBrandCountEvent();
        }

        /**
         * Both events need the brand button to be on screen.
         */
        @Override
        void sendBannerEvents() {
            if (brandView.isShown()) {
                sendBrandIconEvent();
                sendBannerEvent();
            }
        }

        /**
         * Hair camera events carry no feature; live camera events include it.
         */
        private void sendBrandIconEvent() {
            if (CameraCtrl.isHairCam(activity().getIntent())) {
                new HairCamBrandIconEvent(unit.getSku().getGuid()).send();
            } else {
                new LiveCamBrandIconEvent(unit.getSku().getGuid(), getEventFeature()).send();
            }
        }

        /**
         * Unlike the edit panel, an empty map also stops here.
         */
        private void sendBannerEvent() {
            // banner event
            Map<String, List<BannerGroup.BannerItem>> defaultLandingBrands = BannerPreferences.getDefaultLandingBrands();
            if (CollectionUtils.isEmpty(defaultLandingBrands)) {
                return;
            }

            List<BannerGroup.BannerItem> bannerItems = unit.getBannerItems(defaultLandingBrands);
            if (CollectionUtils.isEmpty(bannerItems)) {
                return;
            }

            for (BannerGroup.BannerItem bannerItem : bannerItems) {
                if (bannerItem != null && bannerItem.getSkuGuid().equals(this.unit.getSku().getGuid())) {
                    // Hair dye reports the hair camera source; every other mode reports the live
                    // camera source.
                    switch (getBeautyMode()) {
                        case HAIR_DYE:
                            new LandingBrandEvent(bannerItem.getId(), "haircam").send();
                            break;
                        default:
                            new LandingBrandEvent(bannerItem.getId(), "livecam").send();
                            break;
                    }
                    break;
                }
            }
        }

        /**
         * A tap is ignored while the panel button is hidden and still animating.
         */
        @Override
        void onBrandClick(View v) {

            if (!panel.panelButton.isVisible() && panel.panelButton.isAnimating()) {
                return;
            }
            sendSkuEvent();
            savePreferences();
            updateBrandNumber(false);
            show();
        }

        @Override
        void showPanel() {
            applyVisibility(View.VISIBLE);
            final ItemEventAdapter adapter = (ItemEventAdapter) vendorMenu.getAdapter();
            adapter.notifyDataSetChanged();
            if (adapter.getSelectedPosition() != -1) {
                vendorMenu.scrollToPosition(adapter.getSelectedPosition());
            }
        }

        /**
         * Banner events go out on every hide. With video consultation the number follows the
         * meeting flag; otherwise it needs exclusive mode off and a non-live, multi-brand launch.
         */
        @Override
        void hidePanel() {
            applyVisibility(View.INVISIBLE);

            sendBannerEvents();
            if (VideoConsultationUtility.isEnabled()) {
                updateBrandNumber(hasMeeting);
            } else {
                updateBrandNumber(!ExclusiveModeUnit.isActive() && !isLive && !isSingleBrand);
            }
        }

        /**
         * Same order as the edit panel, ending hidden.
         */
        @Override
        protected void initPanel() {
            bindClicks();
            initEditVendors();
            showSeries(unit.getSku());
            refreshBrand();
            refreshExclusive();
            hide();
        }

        /**
         * Same palette-first, then same-vendor construction as the base method.
         */
        @Override
        List<SkuPanelItem> buildSeriesItems(SkuMetadata highLightSku) {
            List<SkuPanelItem> items = new ArrayList<>();

            List<SkuMetadata> paletteSkuMetadatas = unit.getPaletteProvider().getPaletteSkus(highLightSku.getVendor());

            if (!CollectionUtils.isEmpty(paletteSkuMetadatas)) {
                for (SkuMetadata SkuMetadata : paletteSkuMetadatas) {
                    SkuPanelItem item = new SkuPanelItem(SkuMetadata, ResourceUtils.getString(R.string.hair_dye_multi_color_tab_two_colors),
                            SkuSetUnit.defaultMenuIcon, true);
                    items.add(item);
                }
            }

            // While a download runs and palette items exist, only the palette rows are listed.
            if (!SkuDownloader.ColorPickerSkuDownloader.isDownloading() || CollectionUtils.isEmpty(paletteSkuMetadatas)) {
                List<SkuMetadata> skuMetadatas = SkuStyle.DEFAULT.getVendor().equals(highLightSku.getVendor())
                        ? Collections.singletonList(SkuManager2.PERFECT_SKU_METADATA) : unit.getSkus();
                for (SkuMetadata SkuMetadata : skuMetadatas) {
                    if (SkuMetadata.getVendor().equals(highLightSku.getVendor())) {
                        SkuPanelItem item = new SkuPanelItem(SkuMetadata, unit.getSkuName(SkuMetadata), unit.getSkuIcon(SkuMetadata), SkuUnit2.hasThumbnail(SkuMetadata));
                        items.add(item);
                    }
                }
            }
            return items;
        }

        /**
         * The try-more hint never shows here. The indicator needs more than one vendor and either
         * no video consultation on a non-live launch, or video consultation during a meeting;
         * banner events fire only when the SKU changed.
         */
        @Override
        void refreshBrand() {
            super.refreshBrand();
            brandView.setTryMoreVisibility(View.INVISIBLE);
            brandView.setNumberText(String.valueOf(getVendorCount()));

            if (VideoConsultationUtility.isEnabled()) {
                updateBrandNumber(hasMeeting);
            } else {
                updateBrandNumber(true);
            }
            // Example: 3 vendors, no video consultation and a live launch hide it; the same with a
            // non-live launch shows it.
            brandView.setBrandIndicatorVisibility(getVendorCount() > 1 && ((!VideoConsultationUtility.isEnabled() && !isLive) || (VideoConsultationUtility.isEnabled() && hasMeeting)) ? View.VISIBLE : View.INVISIBLE);
            updateBrandClickable();
            if (!currentSkuId.equalsIgnoreCase(unit.getSku().getGuid())) {
                sendBannerEvents();
            }
            updateCurrentSkuId();
            setRestricted(false);
            hideBrandIfNeeded();
        }

        /**
         * Live and single-brand launches make the brand button not clickable.
         */
        void updateBrandClickable() {
            brandView.setClickableState(!isLive && !isSingleBrand);
        }

        /**
         * Vendor menu
         */
        void initEditVendors() {
            // Without a vendor menu nothing is wired.
            if (vendorMenu == null) {
                return;
            }

            // A fresh tracker, so every vendor counts again as newly visible.
            tracker = new ItemVisibilityTracker(vendorMenu);

            SkuVendorAdapter.Edit adapter = new SkuVendorAdapter.Edit(activity(), unit.getVendorStyles());
            vendorMenu.setLayoutManager(new LinearLayoutManager(activity(), LinearLayout.VERTICAL, false));

            vendorMenu.setAdapter(adapter);
            selectVendor();
            bindEditVendors(adapter);
            addScrollListener();
        }

        /**
         * Every vendor row type shares one handler.
         */
        private void bindEditVendors(@NonNull final SkuVendorAdapter adapter) {
            adapter.setOnTriggerListener(SkuVendorAdapter.Edit.ViewType.PERFECT.ordinal(), new ItemEventAdapter.OnTriggerListener() {
                @Override
                public boolean onTrigger(ItemEventAdapter.BaseViewHolder holder) {
                    onVendorTrigger(adapter, holder);
                    return true;
                }
            });

            adapter.setOnTriggerListener(SkuVendorAdapter.Edit.ViewType.LUXURY.ordinal(), new ItemEventAdapter.OnTriggerListener() {
                @Override
                public boolean onTrigger(ItemEventAdapter.BaseViewHolder holder) {
                    onVendorTrigger(adapter, holder);
                    return true;
                }
            });

            adapter.setOnTriggerListener(SkuVendorAdapter.Edit.ViewType.VENDOR.ordinal(), new ItemEventAdapter.OnTriggerListener() {
                @Override
                public boolean onTrigger(ItemEventAdapter.BaseViewHolder holder) {
                    onVendorTrigger(adapter, holder);
                    return true;
                }
            });
        }

        /**
         * Like the edit panel, except that the default style applies the perfect SKU and hides at
         * once, and a non-default vendor without a grid is applied but the panel stays open.
         */
        private void onVendorTrigger(SkuVendorAdapter adapter, ItemEventAdapter.BaseViewHolder holder) {
            adapter.setSelectedPosition(holder.getAdapterPosition());

            // select an series
            SkuStyle style = adapter.getSelectedItem().getStyle();

            // set counters
            countSku(style);

            SkuMetadata activatedSku = null;
            Collection<SkuMetadata> sourceRefs = null;
            if (style == SkuStyle.DEFAULT) {
                // default, load perfect
                sourceRefs = Collections.singletonList(SkuManager2.PERFECT_SKU_METADATA);
            } else {
                sourceRefs = unit.getSkus();
            }

            for (SkuMetadata SkuMetadata : sourceRefs) {
                if (SkuMetadata.getVendor().equals(style.getVendor())) {
                    activatedSku = SkuMetadata;
                    break;
                }
            }

            if (activatedSku == null) {
                Log.error("SkuPanel", "activatedSku == null, vendor is " + style.getVendor() + ", skus.size(): " + sourceRefs.size(), new Throwable());
                activatedSku = SkuManager2.PERFECT_SKU_METADATA;
            }

            // show series
            if (seriesGrid != null) {
                showSeries(activatedSku);
            }

            if (style == SkuStyle.DEFAULT) {
                // The built-in style has no series to choose from, so it is applied and the menu
                // closes.
                selectSku(SkuManager2.PERFECT_SKU_METADATA);
                hide();
            } else {
                if (seriesGrid == null) {
                    selectSku(activatedSku);
                }
            }

            // call hook
            unit.onSkuActivated(activatedSku);
            refreshBrand();
        }

        /**
         * Tells analytics the brand button was tapped, with the current SKU guid.
         */
        void sendSkuEvent() {
            if (CameraCtrl.isHairCam(activity().getIntent())) {
                new HairCamBrandClickEvent(unit.getSku().getGuid()).send();
            } else {
                new LiveCamBrandClickEvent(unit.getSku().getGuid(), getEventFeature()).send();
            }
        }

        /**
         * Hair camera events omit the feature, and skuCounts is never part of either event.
         */
        private void sendSkuCountEvent() {
            if (!skuCounts.isEmpty() || !skuNameCounts.isEmpty() || !skuNameValues.isEmpty()) {
                if (CameraCtrl.isHairCam(activity().getIntent())) {
                    new HairCamSkuListEvent(skuNameCounts, skuNameValues).send();
                } else {
                    new LiveCamSkuListEvent(skuNameCounts, skuNameValues, getEventFeature()).send();
                }
            }

            skuCounts.clear();
            skuNameCounts.clear();
            skuNameValues.clear();
        }

        /**
         * Same pattern as sendSkuCountEvent for the brand maps.
         */
        private void sendBrandCountEvent() {
            if (!brandCounts.isEmpty() || !brandNameCounts.isEmpty() || !brandNameValues.isEmpty()) {
                if (CameraCtrl.isHairCam(activity().getIntent())) {
                    new HairCamBrandListEvent(brandNameCounts, brandNameValues).send();
                } else {
                    new LiveCamBrandListEvent(brandNameCounts, brandNameValues, getEventFeature()).send();
                }
            }

            brandCounts.clear();
            brandNameCounts.clear();
            brandNameValues.clear();
        }

        /**
         * Stores both the global and the per-mode clicked state through the preference helper.
         */
        private void savePreferences() {
            PreferenceHelper.setBrandIconClicked(true);
            PreferenceHelper.setBrandIconClicked(getBeautyMode(), true);
        }

        @Override
        boolean isIconClicked() {
            return PreferenceHelper.isBrandIconClicked(getBeautyMode());
        }

        /**
         * Same switch as the edit panel, but it sends the live camera selection event.
         */
        @Override
        void logSelection(String skuId) {
            if (!CollectionUtils.isEmpty(brandNameCounts)
                    && !CollectionUtils.isEmpty(brandNameValues)) {
                LiveCamBrandSelectEvent.Builder builder = new LiveCamBrandSelectEvent.Builder(getEventFeature()).setCounts(brandNameCounts, brandNameValues);

                switch (skuId) {
                    case "SKU_SET_SKU_ID":
                        builder.forSkuSet().send();
                        break;
                    case "Perfect":
                        break;
                    default:
                        builder.forSku(skuId).send();
                        break;
                }
            }
        }

        /**
         * When returning to an earlier screen, the brand button is removed from the layout.
         */
        void hideBrandIfNeeded() {
            if (isReturning) {
                brandView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Single-brand panel: no vendor menu, a grid of all the unit's SKUs, a brand button that
     * reopens the grid, and no count or banner events; it starts shown.
     */
    static class OneBrandSkuPanel extends LiveMakeupSkuPanel {

        OneBrandSkuPanel(OneBrandBasePanel panel) {
            super(panel);
            // Marked active, so it looks selected; its tap lists the brand's products again (onBrandClick).
            brandView.flipper.setActivated(true);
        }

        /**
         * Returns null when the host is not a one-brand panel.
         */
        @Override
        ItemSubType getSubType() {
            if (panel instanceof OneBrandBasePanel) {
                OneBrandBasePanel oneBrandBasePanel = (OneBrandBasePanel) panel;
                return oneBrandBasePanel.getSubType();
            }
            return null;
        }

        /**
         * Sends nothing and leaves the count maps untouched.
         */
        @Override
        void sendPendingEvents() {

        }

        @Override
        void sendBannerEvents() {

        }

        /**
         * Only reopens the grid; no events or preference changes.
         */
        @Override
        void onBrandClick(View v) {
            show();
        }

        /**
         * Moves accessibility focus to the first grid row after showing the grid.
         */
        @Override
        void showPanel() {
            applyVisibility(View.VISIBLE);
            ViewUtils.focusAccessibility(seriesGrid.getChildAt(0));
        }

        /**
         * A pending return-to-brand flag moves focus to the back button and is cleared.
         */
        @Override
        void hidePanel() {
            applyVisibility(View.INVISIBLE);
            if (returnToBrand.getAndSet(false)) {
                ViewUtils.focusAccessibility(activity(), R.id.onebrand_back_button);
            }
        }

        /**
         * No vendor menu is built, and the panel ends shown.
         */
        @Override
        protected void initPanel() {
            bindClicks();
            showSeries(unit.getSku());
            refreshBrand();
            refreshExclusive();
            show();
        }

        /**
         * The preview layout is adjusted after the panel shows.
         */
        @Override
        public void show() {
            super.show();
            OneBrandBasePanel.adjustPreviewLayout(activity());
        }

        /**
         * The panel layout is adjusted after hide starts; hidePanel itself may run later when an
         * animator exists.
         */
        @Override
        public void hide() {
            super.hide();
            OneBrandBasePanel.adjustPanelLayout(activity());
        }

        /**
         * Size depends on whether auto consultation mode is on, not on the customer flag.
         */
        @Override
        protected int getSeriesItemSize(boolean isCustomer) {
            final SkuResources.Selector selector = SkuResources.of(getBeautyMode()).getSelector();
            return selector.getDefaultSize(ConsultationModeUnit.isAutoEnabled());
        }

        /**
         * Only the series container changes; the menu, vendor, close and mask views keep their
         * state.
         */
        @Override
        protected void applyVisibility(int visibility) {
            setSeriesVisibility(visibility);
        }

        /**
         * Lists every SKU of the unit regardless of vendor, with names and thumbnail flags looked
         * up by guid and palette guid.
         */
        @Override
        List<SkuPanelItem> buildSeriesItems(SkuMetadata highLightSku) {
            List<SkuPanelItem> items = new ArrayList<>();

            for (SkuMetadata SkuMetadata : unit.getSkus()) {
                SkuPanelItem item = new SkuPanelItem(SkuMetadata, SkuManager2.getInstance().getItemName(SkuMetadata.getGuid(), SkuUnit2.getPaletteGuid(SkuMetadata.getGuid())), unit.getSkuIcon(SkuMetadata), SkuManager2.getInstance().hasItemThumbnail(SkuMetadata.getGuid(), SkuUnit2.getPaletteGuid(SkuMetadata.getGuid())));
                items.add(item);
            }
            return items;
        }

        /**
         * Shows the brand logo with the current SKU's name. The button is hidden in eye shadow and
         * eyelash modes; the accessibility style wins over the luxury style, and any other case
         * resets to the defaults.
         */
        @Override
        void refreshBrand() {
            brandView.bind(BrandUI.of(unit), unit.getBrandLogo(), unit.getSkuName(unit.getSku()), false);
            brandView.setBrandIndicatorVisibility(View.GONE);
            brandView.setVisibility(unit.getFeatureMode() != SkuBeautyMode.FeatureMode.EYE_SHADOW && unit.getFeatureMode() != SkuBeautyMode.FeatureMode.EYE_LASHES ? View.VISIBLE : View.GONE);
            brandView.startShimmer();
            if (ConsultationModeUnit.isAutoEnabled()) {
                brandView.setAccessibilityStyle();
            } else if(QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode() && SkuUnit2.isLuxurySku(unit.getSku())) {
                brandView.setNameTextWhite();
                brandView.setLuxuryStyle();
            } else {
                brandView.setNameTextDefault();
                brandView.resetStyle();
            }
        }
    }

    /**
     * Consultation panel: a paged horizontal vendor grid with dot indicator, snapping swipes,
     * slide animations, and the surrounding camera controls hidden from accessibility while it is
     * open; it starts shown.
     */
    static class ConsultationSkuPanel extends LiveMakeupSkuPanel {

        /**
         * The camera containers whose accessibility is toggled on show and hide.
         */
        private final ViewGroupUtils groupUtils;
        private final ConsultationBasePanel consultationPanel;

        ConsultationSkuPanel(ConsultationBasePanel panel) {
            super(panel);
            this.consultationPanel = panel;
            // Marked active, so it looks selected; its tap opens the brand menu (onBrandClick).
            brandView.flipper.setActivated(true);

            // Looks up the category, media button, bottom bar and consultation button containers
            // in the activity.
            groupUtils = ViewGroupUtils.findViews(activity(),
                    R.id.liveCameraCategoryContainer,
                    R.id.cameraMediaButtonContainer,
                    R.id.cameraBottomBarContainer,
                    R.id.consultationCameraButtonContainer);

        }

        /**
         * Sends the click event and opens the panel; no preferences are saved.
         */
        @Override
        void onBrandClick(View v) {
            sendSkuEvent();
            show();
        }

        /**
         * Returns null when the host is not a consultation panel.
         */
        @Override
        ItemSubType getSubType() {
            if (panel instanceof ConsultationBasePanel) {
                ConsultationBasePanel consultationBasePanel = (ConsultationBasePanel) panel;
                return consultationBasePanel.getSubType();
            }
            return null;
        }

        /**
         * The vendor row shows with more than one vendor or when selection is allowed; a locked
         * selection disables close and mask; the menu then scrolls to the page holding the
         * selected vendor.
         */
        @Override
        void showPanel() {
            applyVisibility(View.VISIBLE);
            setVendorVisibility(unit.getVendorStyles().size() > 1 || ConsultationModeUnit.isSelectable() ? View.VISIBLE : View.GONE);
            setEnabled(!unit.isSelectionLocked());
            final ItemEventAdapter adapter = (ItemEventAdapter) vendorMenu.getAdapter();
            scrollToVendor(SkuVendorAdapter.Live.toPageIndex(adapter.getSelectedPosition()));
        }

        /**
         * Banner events fire only when the SKU changed since the last hide. A pending
         * return-to-brand moves focus to the back button; otherwise the camera controller, when
         * there is one, is told the panel closed.
         */
        @Override
        void hidePanel() {
            applyVisibility(View.INVISIBLE);
            if (!currentSkuId.equalsIgnoreCase(unit.getSku().getGuid())) {
                sendBannerEvents();
            }
            updateCurrentSkuId();

            if (returnToBrand.getAndSet(false)) {
                ViewUtils.focusAccessibility(activity(), R.id.onebrand_back_button);
            } else {
                CameraModeCtrl d = panel.getCamera();
                if (d != null)
                    d.onPanelClosed();
            }
        }

        /**
         * Builds the vendor grid before the series and ends shown.
         */
        @Override
        protected void initPanel() {
            bindClicks();
            initEditVendors();
            showSeries(unit.getSku());
            refreshBrand();
            refreshExclusive();
            show();
        }

        /**
         * The camera containers and their children are hidden from accessibility while the panel
         * is open.
         */
        @Override
        public void show() {
            super.show();

            groupUtils.apply(new ViewGroupUtils.Callback[]{group -> hideFromAccessibility(group)});

            ConsultationBasePanel.updateConsultationViews(activity());
        }

        private static void hideFromAccessibility(final View view) {
            view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }

        /**
         * Restores accessibility on the camera containers and lets the host rebuild its panel
         * state.
         */
        @Override
        public void hide() {
            super.hide();
            groupUtils.apply(new ViewGroupUtils.Callback[]{group -> showForAccessibility(group)});
            consultationPanel.onPanelCreated(activity());
        }

        private static void showForAccessibility(final View view) {
            view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }

        /**
         * The active brand comes from the highlighted SKU, or from the first vendor row when that
         * SKU is the default vendor's. SKUs are matched by customer guid first; only when that
         * finds none, the guid is empty and the id is nonzero are they matched by customer id.
         * Example: empty guid, id 42 lists every SKU with customer id 42.
         */
        @Override
        List<SkuPanelItem> buildSeriesItems(SkuMetadata highLightSku) {
            List<SkuPanelItem> items = new ArrayList<>();

            String activeBrandGuid = !SkuStyle.DEFAULT.getVendor().equals(highLightSku.getVendor())
                    ? highLightSku.getCustomerGuid()
                    : ((SkuVendorAdapter) vendorMenu.getAdapter()).getItem(0).getStyle().getCustomerGuid();
            long activeBrandCustomerId = !SkuStyle.DEFAULT.getVendor().equals(highLightSku.getVendor())
                    ? highLightSku.getCustomerId()
                    : ((SkuVendorAdapter) vendorMenu.getAdapter()).getItem(0).getStyle().getCustomerId();

            for (SkuMetadata SkuMetadata : unit.getSkus()) {
                if (!TextUtils.isEmpty(activeBrandGuid) && SkuMetadata.getCustomerGuid().equals(activeBrandGuid)) {
                    SkuPanelItem item = new SkuPanelItem(SkuMetadata, unit.getSkuName(SkuMetadata), unit.getSkuIcon(SkuMetadata), SkuUnit2.hasThumbnail(SkuMetadata));
                    items.add(item);
                }
            }

            // A guid match returns without trying the id match.
            if (!CollectionUtils.isEmpty(items)) {
                return items;
            }

            for (SkuMetadata SkuMetadata : unit.getSkus()) {
                if (TextUtils.isEmpty(activeBrandGuid) && activeBrandCustomerId != 0 && SkuMetadata.getCustomerId() == activeBrandCustomerId) {
                    SkuPanelItem item = new SkuPanelItem(SkuMetadata, unit.getSkuName(SkuMetadata), unit.getSkuIcon(SkuMetadata), SkuUnit2.hasThumbnail(SkuMetadata));
                    items.add(item);
                }
            }
            return items;
        }

        /**
         * Slides the menu up from its own height to 0 over 200 ms, then puts accessibility focus
         * on the first vendor row.
         */
        @Override
        protected AnimatorSet createShowAnimator() {
            final AnimatorSet set = new AnimatorSet().setDuration(200);

            final ObjectAnimator anim1 = ObjectAnimator.ofPropertyValuesHolder(menuContainer,
                    PropertyValuesHolder.ofFloat("TranslationY", menuContainer.getHeight(), 0));

            set.playTogether(anim1);

            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // 64: accessibility focus action
                    ViewUtils.performAccessibilityAction(vendorMenu.getChildAt(0), 64, null);
                }
            });
            return set;
        }

        /**
         * Slides the menu down from 0 to its height over 200 ms; hidePanel runs when it ends.
         */
        @Override
        protected AnimatorSet createHideAnimator() {
            final AnimatorSet set = new AnimatorSet().setDuration(200);

            final ObjectAnimator anim1 = ObjectAnimator.ofPropertyValuesHolder(menuContainer,
                    PropertyValuesHolder.ofFloat("TranslationY", 0, menuContainer.getHeight()));

            set.playTogether(anim1);
            return set;
        }

        /**
         * Uses the customer size, chosen by auto consultation mode, for every item.
         */
        @Override
        protected int getSeriesItemSize(boolean isCustomer) {
            final SkuResources.Selector selector = SkuResources.of(getBeautyMode()).getSelector();
            return selector.getCustomerSize(ConsultationModeUnit.isAutoEnabled());
        }

        /**
         * An empty brand name falls back to the SKU's name except in eye shadow mode. Number and
         * indicator are removed, and the style is chosen as in the one-brand panel.
         */
        @Override
        void refreshBrand() {
            String brandName = ((TextUtils.isEmpty(unit.getBrandName()) && unit.beautyMode != BeautyMode.EYE_SHADOW)
                    ? unit.getSkuName(unit.getSku())
                    : unit.getBrandName());
            brandView.bind(BrandUI.of(unit), unit.getBrandLogo(), brandName, false);
            brandView.setNumberVisibility(View.GONE);
            brandView.setBrandIndicatorVisibility(View.GONE);
            brandView.startShimmer();
            if (ConsultationModeUnit.isAutoEnabled()) {
                brandView.setAccessibilityStyle();
            } else if(QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode() && SkuUnit2.isLuxurySku(unit.getSku())) {
                brandView.setNameTextWhite();
                brandView.setLuxuryStyle();
            } else {
                brandView.setNameTextDefault();
                brandView.resetStyle();
            }
        }

        /**
         * Adds fling paging and idle snapping on top of the base visibility counting.
         */
        @Override
        protected void addScrollListener() {
            super.addScrollListener();
            vendorMenu.setOnTouchListener(new View.OnTouchListener() {
                GestureDetector gesture = new GestureDetector(activity(),
                        new GestureDetector.SimpleOnGestureListener() {
                            @Override
                            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                                                   float velocityY) {
                                // The first on-screen page start is the reference for how far to
                                // scroll.
                                final View selectedItemView = findSelectedView();
                                int distance = 0;
                                // Example with width 1000 and a page start at -100: a left fling
                                // gives 900 and scrolls one page forward; a right fling gives
                                // -1100, which the clamp below turns into -100.
                                if (velocityX < 0) {
                                    distance = selectedItemView.getLeft() + vendorMenu.getWidth();
                                } else {
                                    distance = selectedItemView.getLeft() - vendorMenu.getWidth();
                                }

                                // Limits the scroll to about one page in either direction.
                                if (distance > vendorMenu.getWidth()) {
                                    distance -= vendorMenu.getWidth();
                                }

                                if (distance < -vendorMenu.getWidth()) {
                                    distance += vendorMenu.getWidth();
                                }
                                vendorMenu.smoothScrollBy(distance, 0);
                                return true;
                            }
                        });

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return gesture.onTouchEvent(event);
                }
            });
            vendorMenu.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // idle
                    if (newState == 0) {
                        View selectedView = findSelectedView();
                        // A page start at offset 0 or 2 counts as aligned; anything else is
                        // scrolled into place, and the indicator updates once it settles.
                        if (selectedView.getLeft() != 0 && selectedView.getLeft() != 2) {
                            vendorMenu.smoothScrollBy(selectedView.getLeft(), 0);
                        } else {
                            vendorIndicator.setIndex(getSelectedVendorIndex());
                        }
                    }
                }
            });
        }


        /**
         * Horizontal grid paged by the adapter's span count. The dots have a 5 dp radius and 10 dp
         * spacing, and the indicator is hidden with one page or none.
         */
        @Override
        void initEditVendors() {
            tracker = new ItemVisibilityTracker(vendorMenu);
            // Vendors come pre-sorted in the consultation's customer order.
            final SkuVendorAdapter.Live adapter = new SkuVendorAdapter.Live(activity(), buildVendorList());
            vendorMenu.setLayoutManager(new GridLayoutManager(activity(), adapter.getSpanCount(), LinearLayout.HORIZONTAL, false));
            vendorMenu.setAdapter(adapter);
            addScrollListener();
            selectVendor();
            Resources resources = vendorIndicator.getResources();
            // Converts 5 dp to pixels for this display.
            float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, resources.getDisplayMetrics());
            vendorIndicator.setNormalDot(resources.getDrawable(R.drawable.shape_indicator_dot_n_vendor_menu), radius, radius, 0);
            vendorIndicator.setSelectedDot(resources.getDrawable(R.drawable.shape_indicator_dot_p_vendor_menu), radius, radius, 0);
            vendorIndicator.setSpacing(radius * 2, 0);
            // At least one dot, even when the adapter reports no pages.
            vendorIndicator.setCount(Math.max(adapter.getPageCount(), 1));
            vendorIndicator.setVisibility(adapter.getPageCount() <= 1 ? View.GONE : View.VISIBLE);

            // Selecting a vendor counts the tap, re-enables close and mask, shows its first SKU in
            // the grid and applies it at once.
            adapter.setOnTriggerListener(SkuVendorAdapter.Live.ViewType.VENDOR.ordinal(),
                    new ItemEventAdapter.OnTriggerListener() {
                        @Override
                        public boolean onTrigger(ItemEventAdapter.BaseViewHolder holder) {
                            adapter.setSelectedPosition(holder.getAdapterPosition());
                            SkuStyle style = adapter.getItem(adapter.getSelectedPosition()).getStyle();
                            countSku(style);

                            setEnabled(true);

                            // series view
                            SkuMetadata activeItem = null;
                            // The first SKU of the chosen vendor; stays null when the vendor has
                            // none.
                            for (SkuMetadata SkuMetadata : unit.getSkus()) {
                                if (SkuMetadata.getVendor().equals(style.getVendor())) {
                                    activeItem = SkuMetadata;
                                    break;
                                }
                            }
                            // The built-in style is no brand's SKU: it takes the built-in (perfect)
                            // one, as the live panel's vendor trigger does.
                            if (style == SkuStyle.DEFAULT) {
                                activeItem = SkuManager2.PERFECT_SKU_METADATA;
                            }

                            if (seriesGrid != null) {
                                showSeries(activeItem);
                            }

                            // switch
                            selectSku(activeItem);
                            unit.onSkuActivated(activeItem);
                            // The built-in style has no product to pick next: the menu closes on
                            // its items.
                            if (style == SkuStyle.DEFAULT) {
                                hide();
                            }
                            return true;
                        }
                    });
        }

        /**
         * Sorts the unit's vendor styles by the position of their customer id in the
         * consultation's id list, built from the customer infos when the id list is empty.
         * Unlisted ids get -1 and sort first. Example: ids [30, 10] with styles 10, 20, 30 gives
         * 20, 30, 10.
         */
        @NonNull
        List<SkuStyle> buildVendorList() {
            // build vendors
            List<Long> customers = ConsultationModeUnit.getConsultationItem().getCustomerIds();
            List<CustomerInfo> customerInfos = ConsultationModeUnit.getConsultationItem().getCustomerInfos();

            List<Long> finalCustomers = (!CollectionUtils.isEmpty(customers)) ? customers :
                    !CollectionUtils.isEmpty(customerInfos) ?
                            Lists.transform(customerInfos, customerInfo -> toCustomerId(customerInfo))
                            : Collections.<Long>emptyList();
            final List<SkuStyle> vendorItems = unit.getVendorStyles();
            // Sorts the list returned by getVendorStyles in place and returns that same list.
            Collections.sort(vendorItems, new Comparator<SkuStyle>() {
                @Override
                public int compare(SkuStyle skuStyle1, SkuStyle skuStyle2) {
                    int indexOfSkuStyle1 = indexOf(skuStyle1);
                    int indexOfSkuStyle2 = indexOf(skuStyle2);
                    return indexOfSkuStyle1 - indexOfSkuStyle2;
                }

                int indexOf(SkuStyle skuStyle) {
                    for (int i = 0; i < finalCustomers.size(); i++) {
                        if (skuStyle.getCustomerId() == finalCustomers.get(i)) {
                            return i;
                        }
                    }
                    return -1;
                }
            });

            return vendorItems;
        }

        /**
         * Throws when the info entry is null.
         */
        private static Long toCustomerId(CustomerInfo customerInfo) {
            return Preconditions.checkNotNull(customerInfo).customerId;
        }

        /**
         * Returns the first laid-out child whose adapter position starts a page, or null when none
         * is attached.
         */
        View findSelectedView() {
            LinearLayoutManager layoutManager = (LinearLayoutManager)vendorMenu.getLayoutManager();
            for (int i = 0; i < layoutManager.getChildCount(); i++) {
                View view = layoutManager.getChildAt(i);
                if (SkuVendorAdapter.Live.isPageStart(layoutManager.getPosition(view))) {
                    return view;
                }
            }
            return null;
        }

        /**
         * Returns a child index, not an adapter position; -1 when no page start is on screen.
         */
        int findSelectedPosition() {
            LinearLayoutManager layoutManager = (LinearLayoutManager)vendorMenu.getLayoutManager();
            for (int i = 0; i < layoutManager.getChildCount(); i++) {
                if (SkuVendorAdapter.Live.isPageStart(layoutManager.getPosition(layoutManager.getChildAt(i)))) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Maps the first visible page start to its page index; with no children, -1 is converted
         * instead.
         */
        int getSelectedVendorIndex() {
            int current = vendorMenu.getChildCount() > 0 ? vendorMenu.getChildLayoutPosition(vendorMenu.getChildAt(findSelectedPosition())) : -1;
            return SkuVendorAdapter.Live.toPageIndex(current);
        }

        /**
         * The indicator jumps at once, while the scroll is posted to run after layout and moves by
         * whole widths. Example: from page 0 to 2 with width 1080 scrolls 2160 pixels.
         */
        void scrollToVendor(final int index) {
            final int oldIndex = getSelectedVendorIndex();
            vendorIndicator.setIndex(index);
            vendorMenu.post(new Runnable() {
                @Override
                public void run() {
                    vendorMenu.smoothScrollBy((index - oldIndex) * vendorMenu.getWidth(), 0);
                }
            });
        }
    }

}
