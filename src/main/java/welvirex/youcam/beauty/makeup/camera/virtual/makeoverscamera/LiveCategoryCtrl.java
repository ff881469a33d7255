/*
 * Builds the horizontal category strip of the live makeup camera and supplies the panel fragment
 * for whichever category is chosen. The constructor assembles a list of LiveCategory values from
 * the intent, SKU availability and consultation flags. It then sets up one of three strips: a
 * live-category list in consultation mode, the same list with download tracking in video
 * consultation, or a tab list otherwise. Taps and programmatic calls all pass through
 * selectCategoryAt, which moves the highlight, scrolls, sends analytics, notifies the
 * CategoryListener and records selectedPosition. getPanel maps a category to a fragment through
 * the static SKU helpers and caches the panels that keep state. The static isVisible flag, set by
 * onResume and cleared by onPause, is shared by every instance and decides which row layouts the
 * adapters inflate.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.pf.common.AppContext;
import com.pf.common.rx.MainScheduler;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DateUtils2;
import com.pf.common.utility.LifecycleUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ViewAnimationUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.Single;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.ActivityLauncher;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.DisposableHost;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKLiveCamEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.LiveDemoConfigHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuFilter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SupportedMode;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.setting.StoreProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.RecyclerViewScrollUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ActivityExtras;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ShadeFinderUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.VideoConsultationUtility;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.IAPInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.IAPListingHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.IAPWebStoreHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.doserver.msg.MessageChannel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.ContourEffectPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.EyeContactEffectPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.EyelinerLivePanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.HairLivePanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.HighlightLivePanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveBaseFragment;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveEyebrowPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveEyelashesPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveFoundationPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LipLivePanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.BlushPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.EyelashesPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.CameraHairPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.CameraLipstickPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.CameraPanelContract;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.EffectsPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.EyeLinerPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.FaceContourCameraPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.FavoriteLooksPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.HairCategoryPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.LiveMakeupPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.LooksPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.SkincarePhotoPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.SkincareVideoPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.paging.PagingLooksPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.paging.PremiumLookEffectPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode.AiProductSortPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode.BlushPanel2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode.BlushPanel3;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode.ContourPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode.EyeBrowOneBrandPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode.EyeColorPanel2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode.EyeContactPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode.EyeShadowPanel2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode.EyeShadowPanel3;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode.EyeShadowPanel4;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode.EyelashesPanel2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode.EyelinerPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode.EyelinerPanel2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode.HairDyeConsultationPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode.HighlightConsultationPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode.HighlightPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode.LipOneBrandPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode.LipStickPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode.LipstickConsultationPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode.LiveContourPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode.MascaraConsultationPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode.MascaraOneBrandPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode.MultiBrandEyebrowPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode.OneBrandHairDyePanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode.OneBrandShadeFinderPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode.SkinTonerConsultationPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode.SkinTonerPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;

import widget.TintableImageView;
import widget.dialogs.AlertDialog;

public class LiveCategoryCtrl {
    /**
     * Fixed, unmodifiable list of nine categories. It is separate from the per-instance categories
     * list that the constructor builds and setCategories replaces.
     */
    public static final List<LiveCategory> LIVE_CATEGORIES = ImmutableList.of(
            LiveCategory.SKINCARE,
            LiveCategory.LOOKS,
            LiveCategory.LIP_COLOR,
            LiveCategory.BLUSH,
            LiveCategory.FOUNDATION,
            LiveCategory.EYE_LINER,
            LiveCategory.EYELASHES,
            LiveCategory.EYE_SHADOW,
            LiveCategory.EYE_BROW
    );
    private static final String TAG = "LiveCategoryCtrl";
    /**
     * Static final, so it is read once when the class is initialised and later mode changes are
     * not seen. Most other checks in this class call QuickLaunchFlags.isConsultationMode() each
     * time instead. This snapshot decides the blush, lipstick, eye shadow and ALL panels and the
     * category filtering in the constructor.
     */
    private final static boolean isConsultationMode = ConsultationModeUnit.getInstance().isConsultationMode();
    /**
     * Shared by all instances. It is true between onResume and onPause and selects video rather
     * than photo row layouts in DefaultCategoryItem.getViewType. It also seeds the default panel's
     * video mode and decides whether setupTabs adds PREMIUM.
     */
    private static boolean isVisible = false;
    /**
     * Static, so the constructor of the latest instance sets it for all of them. It records
     * whether the video session was ready at construction and steers item layouts, selection
     * guards, tap handling and the skincare panel variant.
     */
    private static boolean isVideoConsultation = false;
    /**
     * Held through a WeakReference, so this controller alone does not keep the camera host
     * reachable. Panels get the host through setCamera(panelHost.get()) when they are created.
     */
    private final WeakReference<CameraModeCtrl> panelHost;
    /**
     * Either the activity's own busy controller or a standalone LifecycleUtils. BottomTabs wraps
     * each of its tab click listeners with it.
     */
    private final LifecycleUtils activityHelper;
    private final BottomTabs tabBar;
    private CategoryListener listener;
    private RecyclerView categoryRecyclerView;
    private View panelContainer;
    private CategoryAdapter categoryAdapter;
    private LooksPanel looksPanel;
    private LiveMakeupPanel looksPagePanel;
    private PagingLooksPanel pagingLooksPanel;
    private FavoriteLooksPanel favoriteLooksPanel;
    private PremiumLookEffectPanel premiumLooksPanel;
    private EffectsPanel effectsPanel;
    private LiveBaseFragment eyeShadowPanel;
    private HairCategoryPanel hairPanel;
    private SkincareVideoPanel skincareVideoPanel;
    private SkincarePhotoPanel skincarePhotoPanel;
    private DefaultCategoryPanel defaultPanel;
    /**
     * Live categories in strip order. The constructor builds the list and filters it before any
     * adapter reads it, and setCategories later replaces it with a copy.
     */
    private List<LiveCategory> categories = new LinkedList<>();
    /**
     * Filled only by setupTabs, which clears it first so that calling it again does not duplicate
     * tabs. It stays empty in the two live-list modes.
     */
    private final List<TabCategory> tabCategories = new LinkedList<>();
    /**
     * Position that selectCategoryAt last committed. -1 means nothing has been selected yet, so
     * the first real selection never takes the same-page branch.
     */
    private int selectedPosition = -1;
    /**
     * Starts as NOP and is replaced only when video consultation is enabled and the host is a
     * MessageChannel. This lets teaching checks and toasts elsewhere call it without a null check.
     */
    private MessageChannel consultationSession = MessageChannel.NOP;
    /**
     * Subscription to category download events. It is created only when the session was ready at
     * construction, and it is handed to the activity for disposal when the activity is a
     * DisposableHost.
     */
    private Disposable downloadEventsDisposable;

    /**
     * The steps run in a fixed order. The category list is built and filtered, the bottom tabs are
     * created, one of three strip setups binds an adapter, and the intent's category is then
     * preselected. The list must be final before an adapter copies it into items, and the adapter
     * must exist before that last selection.
     */
    public LiveCategoryCtrl(View root, CameraModeCtrl panelHost, Activity activity) {
        this.panelHost = new WeakReference<>(panelHost);
        // When the activity offers a busy controller, tab clicks use it. Otherwise a standalone
        // helper is created for this controller.
        if (activity instanceof LifecycleUtils.ActivityClickWrapper) {
            this.activityHelper = ((LifecycleUtils.ActivityClickWrapper)activity).busyController();
        } else {
            this.activityHelper = new LifecycleUtils();
        }

        // In demo mode the root is made INVISIBLE rather than GONE, so it keeps its place in the
        // layout.
        if (LiveDemoConfigHelper.getInstance().isEnabled()) {
            root.setVisibility(View.INVISIBLE);
        }

        // A hair camera intent gives a list with only HAIR_COLOR. Every other intent builds the
        // makeup list below, in the order the strip will show.
        if (CameraCtrl.isHairCam(activity.getIntent())) {
            categories.add(LiveCategory.HAIR_COLOR);
        } else {
            // Eyelashes are left out only when mascara SKUs are ready and eyelash SKUs are not;
            // see shouldShowEyelashes.
            if (shouldShowEyelashes()) {
                if (QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode()) {
                    // In consultation mode, eyelashes also need ready eyelash SKUs, or else must
                    // be absent from the SKU-required categories. A category that is required but
                    // has no SKUs is dropped.
                    boolean hasEye = hasReadySku(
                            BeautyMode.EYE_LASHES, ItemSubType.EYELASHES
                    ) || !ConsultationModeUnit.getInstance().getSkuRequiredCategories(LiveCategory.class).contains(LiveCategory.EYELASHES);
                    if (hasEye) {
                        categories.add(LiveCategory.EYELASHES);
                    }
                } else {
                    categories.add(LiveCategory.EYELASHES);
                }
            }
            // MASCARA becomes its own entry only when mascara SKUs are ready. hasReadySku also
            // requires consultation mode, so outside that mode MASCARA never appears.
            if (hasReadySku(BeautyMode.EYE_LASHES, ItemSubType.MASCARA)) {
                categories.add(LiveCategory.MASCARA);
            }
            categories.add(LiveCategory.EYE_SHADOW);
            categories.add(LiveCategory.EYE_BROW);
            // SKINCARE is listed only when video consultation is enabled, which is also the only
            // case where getPanel can build a skincare panel.
            if (VideoConsultationUtility.isEnabled()) {
                categories.add(LiveCategory.SKINCARE);
            }
            categories.add(LiveCategory.EYE_LINER);
            categories.add(LiveCategory.LOOKS);
            categories.add(LiveCategory.LIP_COLOR);
            categories.add(LiveCategory.FOUNDATION);
            categories.add(LiveCategory.BLUSH);
            categories.add(LiveCategory.EYE_CONTACT);
            categories.add(LiveCategory.CONTOUR);
            categories.add(LiveCategory.HIGHLIGHT);
            // Consultation mode also adds HAIR_COLOR to the end of the makeup list, after
            // HIGHLIGHT.
            if (QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode()) {
                categories.add(LiveCategory.HAIR_COLOR);
            }
        }


        // Hidden categories are removed only when isConsultationFilterActive holds. removeAll
        // drops every occurrence of each hidden value.
        if (isConsultationFilterActive()) {
            categories.removeAll(ConsultationModeUnit.getInstance().getHiddenCategories(LiveCategory.class));
        }

        // Deep-link extras: SkuType maps to a BeautyMode and SkuGuid to an SKU id. Without extras
        // the mode stays UNDEFINED and the id empty, and LiveCategory.resolve then falls back to
        // LOOKS unless a hair tab was requested.
        Bundle bundle = activity.getIntent().getExtras();
        String skuId = "";
        BeautyMode beautyMode = BeautyMode.UNDEFINED;
        if (bundle != null) {
            String deeplinkType = bundle.getString("SkuType", "");
            skuId = bundle.getString("SkuGuid", "");
            beautyMode = BeautyMode.valueOfDeepLinkType(deeplinkType);
        }
        // A product id from the shading config narrows the categories to those its products need.
        // The list is passed in and no result is assigned, so any narrowing happens to this list
        // in place.
        String productIdByShading = QuickLaunchPreferenceHelper.CfgUtility.getProductIdByShading();
        if (!TextUtils.isEmpty(productIdByShading)) {
            ConsultationModeUnit.AiRecommendHelper.retainCategoriesFromProducts(
                    categories,
                    productIdByShading
            );
        }

        // Uses the class-load snapshot of consultation mode, not the live flag checked a few lines
        // above.
        if (isConsultationMode) {
            ConsultationModeUnit.AiRecommendHelper.filterCategoriesByMode(categories);
        }

        // The bottom tab bar is built in every mode, but each branch below sets it to GONE. It
        // still receives the red-dot and photo/video label calls, and subscribePanelData serves as
        // its favorite checker.
        tabBar = new BottomTabs(activityHelper, root.findViewById(R.id.liveCameraMenuBottomTabs),
                new BottomTabs.TabListener() {
                    @Override
                    public void onTabSelectedByUser(TabCategory tabCategory, boolean userClick) {
                        if (listener != null) {
                            listener.onTabCategorySelected(tabCategory);
                        }
                    }

                    @Override
                    public void onTabSelected(TabCategory tabCategory) {
                        if (tabCategory == TabCategory.FAVORITE_LOOKS) {
                            showNoFavoriteLooksDialog();
                        }
                    }

                    private void showNoFavoriteLooksDialog() {
                        // The dialog appears only when the activity's permission check passes;
                        // otherwise the tap has no visible result.
                        if (PermissionChecker.forActivity(activity).pass()) {
                            new AlertDialog.Builder(activity).setDefaultStyle().setPositiveButton(R.string.dialog_Ok, null).setMessage(
                                    R.string.preset_no_favorite_looks_message).show();
                        }
                    }
                }, LiveCategoryCtrl::subscribePanelData);

        // Looked up on the activity rather than on root and may be null. Every use in
        // selectCategoryAt checks for null first.
        panelContainer = activity.findViewById(R.id.cameraPanelContainer);

        // Three exclusive setups: the consultation live list, the video consultation live list
        // with download tracking, or the plain tab strip.
        if (QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode()) {
            setupLiveCategoryAdapter(activity, categories);
            bindRecyclerView(root);
            // The hair camera in consultation mode hides the strip. With a single category it
            // highlights index 0 on the adapter only, which leaves selectedPosition at -1.
            if (CameraCtrl.isHairCam(activity.getIntent())) {
                setPanelVisibility(View.INVISIBLE);
                tabBar.setVisibility(View.GONE);
                if (categories.size() == 1) {
                    categoryAdapter.setSelectedPosition(0);
                }
            } else {
                setPanelVisibility(View.VISIBLE);
                tabBar.setVisibility(View.GONE);
            }
        } else if (VideoConsultationUtility.isEnabled()) {
            // The host becomes the message channel when it implements MessageChannel; otherwise
            // the NOP channel stays in place.
            consultationSession = (panelHost instanceof MessageChannel)?
                    (MessageChannel) panelHost : MessageChannel.NOP;
            // Readiness is sampled only here. Later session changes do not update
            // isVideoConsultation within this class.
            isVideoConsultation = consultationSession.isReady();
            setupLiveCategoryAdapter(activity, categories);
            bindRecyclerView(root);
            setPanelVisibility(View.VISIBLE);
            tabBar.setVisibility(View.GONE);
            // Must come after isVideoConsultation is set, because observeDownloadedCategories
            // subscribes only when that flag is true.
            observeDownloadedCategories();
            // The subscription is registered with the activity for disposal only when the activity
            // is a DisposableHost and a subscription was actually created.
            if (downloadEventsDisposable != null && activity instanceof DisposableHost) {
                ((DisposableHost) activity).addDisposable(downloadEventsDisposable);
            }
        } else {
            setupTabs(activity, root);
        }

        // Resolves the starting category from a hair-tab request, the deep-link mode, the subType
        // extra or the SKU's subtype, in that order of precedence.
        LiveCategory category = LiveCategory.resolve(
                beautyMode,
                activity.getIntent(),
                ActivityExtras.getString(activity, "subType", ""),
                skuId
        );
        // Selection here is by tab. In tab mode the items carry a tabCategory, so the resolved
        // LIP_COLOR selects its MAKEUP tab. An index of -1 makes selectCategoryAt return at once.
        CategoryAdapter adapter = this.categoryAdapter;
        if (adapter != null) {
            int categoryPos = adapter.indexOfTab(category.getTabCategory());
            selectCategoryAt(categoryPos, false);
        }

    }

    // onClick is true for click, and false for changing page
    private void selectCategoryAt(int position, boolean onClick) {
        // A negative position from a failed index lookup, or a strip that was never bound, ends
        // the call with no change.
        if (position < 0 || categoryRecyclerView == null) {
            return;
        }
        CategoryAdapter adapter = this.categoryAdapter;
        if (adapter == null) {
            return;
        }

        // Tab items have liveCategory NONE and live items have tabCategory NONE. Only an item with
        // neither set is skipped here.
        if (adapter.getItem(position).liveCategory == LiveCategory.NONE &&
                adapter.getItem(position).tabCategory == TabCategory.NONE) {
            return;
        }

        // During a ready video session, a category whose assets are not downloaded yet is refused
        // with a toast and the current selection stays.
        if (VideoConsultationUtility.isEnabled() && isVideoConsultation &&
                !VideoConsultationUtility.getHelper().getDownloadedCategories()
                        .contains(adapter.getItem(position).liveCategory)) {
            consultationSession.getRtcSession()
                    .showToast(R.string.more_downloading_wait);
            return;
        }

        // If the other side cannot render this category's feature, a dialog explains it and
        // selection stops. The check is skipped when the helper reports that all features are
        // supported.
        if (VideoConsultationUtility.isEnabled() &&
                !VideoConsultationUtility.getHelper().isAllFeaturesSupported() && isVideoConsultation &&
                !VideoConsultationUtility.getHelper().isFeatureSupported(adapter.getItem(position)
                        .liveCategory.getFeatureType())) {
            new AlertDialog.Builder(adapter.getActivity()).setDefaultStyle().setMessage(
                    R.string.the_feature_not_support_in_user_side).setPositiveButton(
                    R.string.dialog_Ok, null).show();
            return;
        }

        // Reselecting the current position does not notify the listener again. With video
        // consultation enabled, a ready session fades a fully transparent panel back in, and an
        // unready one scrolls the strip back to the item.
        if (position == selectedPosition) {
            // Change to the same page
            if (VideoConsultationUtility.isEnabled()) {
                if (isVideoConsultation) {
                    if (panelContainer != null
                            && panelContainer.getAlpha() <= 0.0f) {
                        panelContainer.clearAnimation();
                        ViewAnimationUtils.fadeIn(panelContainer);
                    }
                } else {
                    RecyclerViewScrollUtils.scrollToPosition(categoryRecyclerView, position);
                }
            }

            // Puts the adapter highlight back if it was cleared while selectedPosition still
            // pointed here.
            if (adapter.getSelectedPosition() < 0) {
                adapter.setSelectedPosition(position);
            }
            return;
        }

        // The highlight moves before any animation, analytics or listener call below.
        adapter.setSelectedPosition(position);

        // The panel is hidden at once so that the show animation at the end starts from
        // transparent.
        if (VideoConsultationUtility.isEnabled() && panelContainer != null) {
            panelContainer.clearAnimation();
            panelContainer.setAlpha(0f);
        }

        RecyclerViewScrollUtils.scrollToPosition(categoryRecyclerView, position);

        LiveCategory category = adapter.getItem(position).liveCategory;

        // Analytics are sent only in consultation mode, as FEATURE_CLICK for taps and FEATURE_SLIP
        // for programmatic or paging changes. The feature name is set before the event is built,
        // and the changed flag after it is sent.
        if (QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode()) {
            YMKLiveCamEvent.setFeatureName(category.eventName);
            new YMKLiveCamEvent(
                    onClick ? YMKLiveCamEvent.Operation.FEATURE_CLICK : YMKLiveCamEvent.Operation.FEATURE_SLIP,
                    panelHost.get().getEventMode(),
                    panelHost.get().getEventFeature()).send();
            YMKLiveCamEvent.setFeatureChanged(true);
        }
        final TabCategory tabCategory = adapter.getItem(position).tabCategory;
        // Live items report their category and tab items report their tab. Without a listener
        // nothing is reported, but selectedPosition is still updated below.
        if (listener != null) {
            if (category != LiveCategory.NONE) {
                listener.onLiveCategorySelected(category);
            }
            if (tabCategory != TabCategory.NONE) {
                listener.onTabCategorySelected(tabCategory);
            }
        }
        // Set only after the listener calls, so the same-page check compares against the previous
        // selection while those calls run.
        selectedPosition = position;

        // Plays the show animation and pins alpha to 1 when it ends, reversing the setAlpha(0f)
        // set before the listener calls.
        if (VideoConsultationUtility.isEnabled() && panelContainer != null) {
            Animation glide = ViewAnimationUtils.getShowAnimation();
            glide.setAnimationListener(new ViewAnimationUtils.AnimationListenerAdapter() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    panelContainer.setAlpha(1f);
                }
            });
            panelContainer.startAnimation(glide);
        }
    }

    /**
     * Creates the live-category adapter, using the accessibility variant when auto consultation is
     * on, and routes each tap to selectCategoryAt with onClick true.
     */
    private void setupLiveCategoryAdapter(final Activity activity, List<LiveCategory> categories) {
        categoryAdapter = AdapterFactory.createLiveAdapter(
                activity,
                categories,
                ConsultationModeUnit.isAutoEnabled());

        categoryAdapter.setOnTriggerListener(new ItemEventAdapter.OnTriggerListener() {
            @Override
            public boolean onTrigger(ItemEventAdapter.BaseViewHolder viewHolder) {
                // While the session is teaching and no video session was ready, a tap only shows a
                // hint toast (when an RTC session exists) and never changes the selection.
                if (consultationSession.isTeaching() && !isVideoConsultation) {
                    if (consultationSession.getRtcSession() != null) {
                        consultationSession.getRtcSession()
                                .showToast(R.string.ask_your_beauty_advisor_for_help);
                    }
                } else {
                    selectCategoryAt(viewHolder.getLayoutPosition(), true);
                }
                return true;
            }
        });
    }

    /**
     * Creates the tab adapter. Favorite and premium taps first check data asynchronously; every
     * other tab is selected at once.
     */
    private void setupTabCategoryAdapter(final Activity activity,
            List<TabCategory> tabs) {
        categoryAdapter = AdapterFactory.createTabAdapter(activity, tabs);

        categoryAdapter.setOnTriggerListener(new ItemEventAdapter.OnTriggerListener() {
            @Override
            public boolean onTrigger(ItemEventAdapter.BaseViewHolder viewHolder) {
                // Marks that a tab was tapped, for analytics, before the tab-specific handling.
                YMKLiveCamEvent.setTabClicked(true);
                CategoryViewHolder.CategoryItem item = categoryAdapter.getItem(
                        viewHolder.getLayoutPosition());
                // Casts the activity to BaseFragmentActivity, so this adapter requires one. Each
                // asynchronous check is registered with it for disposal.
                final DisposableHost activity3 = (BaseFragmentActivity) activity;

                switch (item.tabCategory) {
                    // The favorite tab is selected only after the query reports at least one
                    // favorite. No favorites, or an error, shows the empty dialog.
                    case FAVORITE_LOOKS:
                        activity3.addDisposable(
                                PanelDataCenter.hasFavoriteLooks().observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(hasFavorite -> handleFavoriteResult(viewHolder, hasFavorite),
                                                error -> handleFavoriteError(error)));
                        break;
                    // Without a purchase, the premium tab is selected at once and marked as
                    // clicked, which hides its red dot on the next bind. With a purchase, the
                    // listing items and supported collections are loaded and merged before
                    // deciding.
                    case PREMIUM:
                        if (!IAPInfo.getInstance().isPurchased()) {
                            selectCategoryAt(viewHolder.getLayoutPosition(), true);
                            PreferenceHelper.setPremiumTabClicked(true);
                        } else {
                            // Single.zip waits for both sources and fails if either fails, which
                            // sends the failure to handlePremiumError. The merged list is handled
                            // on the main thread.
                            activity3.addDisposable(Single.zip(
                                    IAPListingHelper.loadListingItems(),
                                    IAPListingHelper.getSupportedCollections(
                                            Arrays.asList(PanelDataCenter.SupportMode.ALL,
                                                    PanelDataCenter.SupportMode.LIVE)),
                                    (config, collections) -> mergeCollections(config, collections)
                            ).observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(result -> handlePremiumResult(viewHolder, result),
                                            error -> handlePremiumError(error)));
                        }
                        break;
                    default:
                        selectCategoryAt(viewHolder.getLayoutPosition(), true);
                        break;
                }
                return true;
            }

            // The holder's layout position is read when the result arrives, not when the tab was
            // tapped.
            private void handleFavoriteResult(ItemEventAdapter.BaseViewHolder viewHolder, Boolean hasFavorite) throws Exception {
                if (hasFavorite) {
                    selectCategoryAt(viewHolder.getLayoutPosition(), true);
                } else {
                    showNoFavoriteLooksDialog();
                }
            }

            // An error is logged and then treated the same as having no favorites.
            private void handleFavoriteError(Throwable error) throws Exception {
                Log.error(TAG, "mTabFavoriteLooks onClick error: ", error);
                showNoFavoriteLooksDialog();
            }

            // Joins the listing items and then the collections into one immutable list. Only
            // whether it is empty is used, and Guava's builder rejects null elements, so a null
            // entry fails the Single.
            private List mergeCollections(
                    Collection config, Collection collections) throws Exception {
                return ImmutableList.builder()
                        .addAll(config)
                        .addAll(collections)
                        .build();
            }

            // Does nothing when premium is already highlighted. An empty merge offers the download
            // dialog; otherwise the tab is selected and marked as clicked.
            private void handlePremiumResult(ItemEventAdapter.BaseViewHolder viewHolder, List result) throws Exception {
                if (categoryAdapter.getSelectedItem().tabCategory == TabCategory.PREMIUM) {
                    return;
                }
                if (CollectionUtils.isEmpty(result)) {
                    showPremiumDownloadDialog();
                } else {
                    selectCategoryAt(viewHolder.getLayoutPosition(), true);
                    PreferenceHelper.setPremiumTabClicked(true);
                }
            }

            // A load failure is logged and answered with the download dialog, as if no collections
            // were available.
            private void handlePremiumError(Throwable error) throws Exception {
                Log.error(TAG, "premium tab onClick error: ", error);
                showPremiumDownloadDialog();
            }


            private void showNoFavoriteLooksDialog() {
                if (PermissionChecker.forActivity(activity).pass()) {
                    new AlertDialog.Builder(activity).setDefaultStyle().
                            setPositiveButton(R.string.dialog_Ok, null).
                            setMessage(R.string.preset_no_favorite_looks_message).show();
                }
            }

            // Shown only when the permission check passes. The positive button opens the web store
            // and the negative one only dismisses the dialog.
            private void showPremiumDownloadDialog() {
                if (PermissionChecker.forActivity(activity).pass()) {
                    new AlertDialog.Builder(activity).setDefaultStyle().setPositiveButton(
                            R.string.common_download,
                            (dialog, which) -> openDownloadPage(activity, dialog, which)).setNegativeButton(
                            R.string.location_promotion_setting_negative_text, null).setMessage(
                            R.string.no_makeup_collections_in_premium_message).show();
                }
            }

            // Opens the web store for the Live entry point. The URL comes from IAPWebStoreHelper
            // called with a null argument.
            private void openDownloadPage(Activity activity, DialogInterface dialog,
                    int which) {
                ActivityLauncher.openWebStore(activity,
                        IAPWebStoreHelper.getStoreUrl((String) null), "Live");
            }
        });
    }

    /**
     * Sends a focus accessibility event from the highlighted row so screen readers announce it.
     * Nothing is sent when that row is not currently laid out, because
     * findViewHolderForAdapterPosition then returns null.
     */
    public void announceSelectedCategory() {
        if (categoryRecyclerView != null && categoryAdapter != null) {
            int privot = categoryAdapter.getSelectedPosition();
            RecyclerView.ViewHolder view = categoryRecyclerView.findViewHolderForAdapterPosition(privot);
            if (view != null && view.itemView != null) {
                view.itemView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        }
    }

    /**
     * Binds whichever adapter was created last, so it must follow setupLiveCategoryAdapter or
     * setupTabCategoryAdapter. If the view is missing, categoryRecyclerView stays null and
     * selectCategoryAt always returns early.
     */
    private void bindRecyclerView(View root) {
        categoryRecyclerView = root.findViewById(R.id.categoryRecyclerView);
        if (categoryRecyclerView != null) {
            categoryRecyclerView.setAdapter(categoryAdapter);
        }
    }

    /**
     * Does nothing until both the strip and an adapter exist. Only the RecyclerView changes
     * visibility, not the panel container.
     */
    public void setPanelVisibility(int visibility) {
        if (categoryRecyclerView == null || categoryAdapter == null) {
            return;
        }
        categoryRecyclerView.setVisibility(visibility);
    }

    /**
     * Passed to BottomTabs as its FavoriteChecker. It queries favorite looks and delivers the
     * result or the error on the main thread.
     */
    private static void subscribePanelData(Consumer onSuccess, Consumer onError) {
        PanelDataCenter.hasFavoriteLooks().observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess, onError);
    }

    /**
     * Rebuilds the fixed tab list and binds a new tab adapter to the strip. PREMIUM is added only
     * when the current store is not the China store and either the camera is not in its resumed
     * state or the user has purchased.
     */
    public void setupTabs(Activity activity, View root) {
        tabCategories.clear();
        tabCategories.add(TabCategory.EFFECTS);
        tabCategories.add(TabCategory.HAIR);
        tabCategories.add(TabCategory.FAVORITE_LOOKS);
        tabCategories.add(TabCategory.LOOKS);
        tabCategories.add(TabCategory.MAKEUP);
        if ((!isVisible || IAPInfo.getInstance().isPurchased()) && !StoreProvider.CURRENT.isChina()) {
            tabCategories.add(TabCategory.PREMIUM);
        }

        // toTabItems gives every item the same premium flag, so adding PREMIUM switches all tabs
        // to the smaller-padding layouts.
        setupTabCategoryAdapter(activity, tabCategories);
        bindRecyclerView(root);
        setPanelVisibility(View.VISIBLE);
        tabBar.setVisibility(View.GONE);
    }

    /**
     * False only when mascara SKUs are ready and eyelash SKUs are not. For example, mascara ready
     * and eyelashes empty gives !true || false = false. Outside consultation, hasReadySku is
     * false, so the result is true.
     */
    private static boolean shouldShowEyelashes() {
        return !hasReadySku(BeautyMode.EYE_LASHES, ItemSubType.MASCARA)
                || hasReadySku(BeautyMode.EYE_LASHES, ItemSubType.EYELASHES);
    }

    /**
     * In the two list modes it selects the category's own row. In tab mode it selects the
     * category's tab only when that tab differs from the current one. Either way the category is
     * saved as the last one used.
     */
    public void selectLiveCategory(LiveCategory category) {
        if (QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode() || VideoConsultationUtility.isEnabled()) {
            int position = categoryAdapter.indexOfCategory(category);
            selectCategoryAt(position, false);
        } else {
            int position = categoryAdapter.getSelectedPosition();
            TabCategory current = position > 0 ?
                    categoryAdapter.getItem(position).tabCategory : TabCategory.NONE;

            if (category.getTabCategory() != current) {
                int categoryPos = categoryAdapter.indexOfTab(category.getTabCategory());
                selectCategoryAt(categoryPos, false);
            }
        }
        PreferenceHelper.setLastLiveCategory(category);
    }

    /**
     * Keeps a local EnumSet of categories already seen. The subscription exists only for a ready
     * video session; events are observed on the main thread and each new category refreshes its
     * row.
     */
    private void observeDownloadedCategories() {
        final Collection<LiveCategory> downloadedLiveCategories =
                EnumSet.noneOf(LiveCategory.class);
        if (isVideoConsultation) {
            downloadEventsDisposable = VideoConsultationUtility.getHelper().categoryDownloadEvents
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .subscribe(category -> addDownloadedCategory(downloadedLiveCategories,
                            category),
                            MainScheduler.ERROR_CONSUMER);
        }
    }

    /**
     * Duplicate events for a category are ignored after the first. A category with no row, or a
     * strip that is not bound, is only logged.
     */
    private void addDownloadedCategory(Collection<LiveCategory> downloadedLiveCategories,
                                       LiveCategory category) throws Exception {
        if (categoryAdapter == null || categoryRecyclerView == null) {
            Log.debug(TAG, "categoryAdapter == null || categoryRecyclerView " +
                    "== null");
            return;
        }
        int position = categoryAdapter.indexOfCategory(category);
        if (position < 0 || categoryAdapter.getItem(position).liveCategory == LiveCategory.NONE) {
            Log.debug(TAG, "position < 0 || (categoryAdapter.getItem(position).category == LiveCategory.NONE)");
            return;
        }
        if (downloadedLiveCategories.contains(category)) {
            Log.debug(TAG, "This category is already added");
            return;
        }
        downloadedLiveCategories.add(category);
        Log.debug(TAG, "This category " + category + " add into " +
                "downloadedLiveCategories");
        // Rebinding the row makes CategoryItemHolder read the helper's downloaded set again and
        // recolour the label.
        categoryAdapter.notifyItemChanged(position);
    }

    /**
     * Programmatic tab selection, sent as a non-click change. A tab missing from the adapter gives
     * -1 and is ignored.
     */
    public void selectTabCategory(TabCategory tabCategory) {
        CategoryAdapter adapter = categoryAdapter;
        if (adapter == null) {
            return;
        }

        int position = adapter.indexOfTab(tabCategory);
        selectCategoryAt(position, false);
    }

    /**
     * Tries a lookup by tab and then one by live category, so it works with either kind of
     * adapter. The lookup that cannot match gives -1 and is ignored, and the category is saved
     * whatever the adapter.
     */
    public void saveSelectedCategory(LiveCategory category) {
        CategoryAdapter adapter = categoryAdapter;
        if (adapter != null) {
            int categoryPos = adapter.indexOfTab(category.getTabCategory());
            selectCategoryAt(categoryPos, false);
            categoryPos = adapter.indexOfCategory(category);
            selectCategoryAt(categoryPos, false);
        }

        PreferenceHelper.setLastLiveCategory(category);
    }

    /**
     * Returns the internal list itself, so changes made by a caller change this controller's list.
     */
    public List<LiveCategory> getCategories() {
        return categories;
    }

    public List<TabCategory> getTabCategories() {
        return tabCategories;
    }

    /**
     * Null or empty input is ignored and the old list kept. Otherwise a copy replaces the list and
     * the adapter's items are rebuilt in the matching kind; selectedPosition is left unchanged.
     */
    public void setCategories(List<LiveCategory> categories) {
        if (CollectionUtils.isEmpty(categories)) {
            return;
        }
        this.categories = new LinkedList<>();
        this.categories.addAll(categories);

        CategoryAdapter adapter = categoryAdapter;
        if (adapter == null) return;

        adapter.setItems(adapter instanceof AccessibilityCategoryAdapter
                ? AccessibilityCategoryAdapter.toAccessibilityItems(categories)
                : CategoryAdapter.toCategoryItems(categories));
        adapter.notifyDataSetChanged();
    }

    /**
     * States 1 and 3 hide the strip with GONE; any other value, such as 0 or 2, shows it.
     */
    public void updatePanelVisibility(int state) {
        boolean hidePanel = state == 1 || state == 3;
        setPanelVisibility(hidePanel ? View.GONE : View.VISIBLE);
    }

    /**
     * True only in consultation mode when the category filter is on or some hidden categories
     * exist. For example, filter off and an empty hidden set gives false.
     */
    private boolean isConsultationFilterActive() {
        return QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode() && (ConsultationModeUnit.getInstance().isCategoryFilterEnabled() ||
                !CollectionUtils.isEmpty(ConsultationModeUnit.getInstance().getHiddenCategories(LiveCategory.class)));
    }

    /**
     * Includes only the looks, looks-page and effects panels, and only those already created;
     * nulls are filtered out.
     */
    public Set<? extends CameraPanelContract> getPanels() {
        return FluentIterable.of(
                looksPanel, looksPagePanel, effectsPanel).filter(Predicates.notNull()).toSet();
    }

    /**
     * Maps a category to a panel fragment. Most makeup categories get a new fragment on every
     * call, chosen in this order: ready SKUs from one brand, ready SKUs from several brands,
     * consultation mode without SKUs, then the plain camera panel. Eye shadow, looks, favorites,
     * premium, effects, hair and skincare panels are created once and cached, and every panel gets
     * the host through setCamera.
     */
    public LiveBaseFragment getPanel(LiveCategory category, boolean isClick) {
        LiveBaseFragment panel = null;
        switch (category) {
            case BLUSH:
                // The class-load consultation snapshot wins over any SKU check, so BlushPanel2 is
                // used whatever SKUs exist.
                if (isConsultationMode) {
                    panel = new BlushPanel2();
                    break;
                }
                // hasReadySku and lacksSku both require consultation mode, so outside it the last
                // branch, the camera BlushPanel, is taken.
                if (hasReadySku(BeautyMode.BLUSH)) {
                    if (isOneBrandUi(BeautyMode.BLUSH)) {
                        panel = new welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode.BlushPanel();
                    } else {
                        panel = new BlushPanel3();
                    }
                } else if (lacksSku(BeautyMode.BLUSH)) {
                    panel = new welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.BlushPanel();
                } else {
                    panel = new BlushPanel();
                }
                break;

            // Eyelash SKUs are checked before mascara SKUs. Both ready paths use the same two
            // panel classes, with the one-brand test run on the matching subtype.
            case EYELASHES:
                if (hasReadySku(BeautyMode.EYE_LASHES, ItemSubType.EYELASHES)) {
                    if (isOneBrandUi(BeautyMode.EYE_LASHES, ItemSubType.EYELASHES)) {
                        panel = new welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode.EyelashesPanel();
                    } else {
                        panel = new EyelashesPanel2();
                    }
                } else if (hasReadySku(
                        BeautyMode.EYE_LASHES, ItemSubType.MASCARA)) {
                    if (isOneBrandUi(BeautyMode.EYE_LASHES, ItemSubType.MASCARA)) {
                        panel = new welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode.EyelashesPanel();
                    } else {
                        panel = new EyelashesPanel2();
                    }
                } else if (lacksSku(BeautyMode.EYE_LASHES)) {
                    // Reached only when neither subtype has ready SKUs. In consultation mode with
                    // no eyelash-type SKUs this gives the live eyelashes panel.
                    panel = new LiveEyelashesPanel();
                } else {
                    panel = new EyelashesPanel();
                }
                break;
            // There is no no-SKU branch. The constructor adds MASCARA only when mascara SKUs are
            // ready, and this picks the one-brand or consultation panel.
            case MASCARA:
                if (isOneBrandUi(BeautyMode.EYE_LASHES, ItemSubType.MASCARA)) {
                    panel = new MascaraOneBrandPanel();
                } else {
                    panel = new MascaraConsultationPanel();
                }
                break;
            case EYE_LINER:
                // Same order as the other makeup categories: ready SKUs choose the one-brand or
                // multi-brand liner panel, consultation without SKUs the live panel, anything else
                // the camera panel.
                if (hasReadySku(BeautyMode.EYE_LINES)) {
                    if (isOneBrandUi(BeautyMode.EYE_LINES)) {
                        panel = new EyelinerPanel();
                    } else {
                        panel = new EyelinerPanel2();
                    }
                } else if (lacksSku(BeautyMode.EYE_LINES)) {
                    panel = new EyelinerLivePanel();
                } else {
                    panel = new EyeLinerPanel();
                }
                break;
            // Cached. The first call picks the variant and binds the host, and later calls return
            // that same instance even if SKUs or mode change afterwards.
            case EYE_SHADOW:
                if (eyeShadowPanel == null) {
                    eyeShadowPanel = createEyeShadowPanel();
                    eyeShadowPanel.setCamera(panelHost.get());
                }
                return eyeShadowPanel;

            case LIP_COLOR:
                // As with blush, the class-load consultation snapshot forces LipStickPanel before
                // any SKU check.
                if (isConsultationMode) {
                    panel = new LipStickPanel();
                    break;
                }
                if (hasReadySku(BeautyMode.LIP_STICK)) {
                    if (isOneBrandUi(BeautyMode.LIP_STICK)) {
                        panel = new LipOneBrandPanel();
                    } else {
                        panel = new LipstickConsultationPanel();
                    }
                } else if (lacksSku(BeautyMode.LIP_STICK)) {
                    panel = new LipLivePanel();
                } else {
                    panel = new CameraLipstickPanel();
                }
                break;

            case EYE_BROW:
                // Uses vendor presence over the primary modes instead of lacksSku. The ready
                // branch also needs at least one filtered SKU, and the one-brand test uses
                // PRIMARY_MODES, not the ONE_BRAND_MODES that isOneBrandUi uses.
                if (hasReadySku(BeautyMode.EYE_BROW) && !hasNoSkuVendor(
                        BeautyMode.EYE_BROW, SupportedMode.PRIMARY_MODES)) {
                    if (hasOnlyOneSkuVendor(BeautyMode.EYE_BROW, SupportedMode.PRIMARY_MODES)) {
                        panel = new EyeBrowOneBrandPanel();
                    } else {
                        panel = new MultiBrandEyebrowPanel();
                    }
                } else if (hasNoSkuVendor(BeautyMode.EYE_BROW, SupportedMode.PRIMARY_MODES)) {
                    panel = new LiveEyebrowPanel();
                } else {
                    panel = new welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.LiveEyebrowPanel();
                }
                break;

            case EYE_CONTACT:
                // Ready SKUs from one brand give EyeColorPanel2 from the consultation package; the
                // camera-package EyeColorPanel2 is only the last fallback.
                if (hasReadySku(BeautyMode.EYE_CONTACT)) {
                    if (isOneBrandUi(BeautyMode.EYE_CONTACT)) {
                        panel = new EyeColorPanel2();
                    } else {
                        panel = new EyeContactPanel();
                    }
                } else if (lacksSku(BeautyMode.EYE_CONTACT)) {
                    panel = new EyeContactEffectPanel();
                } else {
                    panel = new welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.EyeColorPanel2();
                }
                break;

            case FOUNDATION:
                // With ready skin-toner SKUs outside shade-finder mode, it uses the one-brand or
                // consultation toner panel. In shade-finder mode only a single brand with
                // shade-finder categories gets OneBrandShadeFinderPanel, and every other case
                // falls through to the checks below.
                if (hasReadySku(BeautyMode.SKIN_TONER)) {
                    boolean oneBrand = isOneBrandUi(BeautyMode.SKIN_TONER);
                    if (!ConsultationModeUnit.isShadeFinderMode()) {
                        if (oneBrand) {
                            panel = new SkinTonerPanel();
                        } else {
                            panel = new SkinTonerConsultationPanel();
                        }
                        break;
                    }

                    if (isShadeFinderEnabled() && oneBrand) {
                        panel = new OneBrandShadeFinderPanel();
                        break;
                    }
                }

                // Reached without ready SKUs, or through the shade-finder fall-through. In that
                // second case SKUs exist, so lacksSku is false and the camera SkinTonerPanel is
                // used.
                if (lacksSku(BeautyMode.SKIN_TONER)) {
                    panel = new LiveFoundationPanel();
                } else {
                    panel = new welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.SkinTonerPanel();
                }
                break;

            case HAIR_COLOR:
                // Same rule as the eyebrow: ready SKUs plus at least one primary-mode vendor, then
                // one vendor or several. Consultation with no vendor uses the live hair panel and
                // anything else the camera hair panel.
                if (hasReadySku(BeautyMode.HAIR_DYE) && !hasNoSkuVendor(
                        BeautyMode.HAIR_DYE, SupportedMode.PRIMARY_MODES)) {
                    if (hasOnlyOneSkuVendor(BeautyMode.HAIR_DYE, SupportedMode.PRIMARY_MODES)) {
                        panel = new OneBrandHairDyePanel();
                    } else {
                        panel = new HairDyeConsultationPanel();
                    }
                } else if (hasNoSkuVendor(BeautyMode.HAIR_DYE, SupportedMode.PRIMARY_MODES)) {
                    panel = new HairLivePanel();
                } else {
                    panel = new CameraHairPanel();
                }
                break;

            case HIGHLIGHT:
                // Vendor presence is checked across all face-contour SKUs, but the single-vendor
                // count covers only the HIGHLIGHT and HIGHLIGHT_CONTOUR subtypes.
                if (hasReadySku(BeautyMode.FACE_CONTOUR) && !hasNoSkuVendor(
                        BeautyMode.FACE_CONTOUR, SupportedMode.PRIMARY_MODES)) {
                    if (hasOnlyOneSkuVendor(BeautyMode.FACE_CONTOUR, SupportedMode.PRIMARY_MODES, ItemSubType.HIGHLIGHT,
                            ItemSubType.HIGHLIGHT_CONTOUR)) {
                        panel = new HighlightPanel();
                    } else {
                        panel = new HighlightConsultationPanel();
                    }
                } else if (hasNoSkuVendor(BeautyMode.FACE_CONTOUR, SupportedMode.PRIMARY_MODES)) {
                    panel = new HighlightLivePanel();
                } else {
                    panel = new welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.HighlightPanel();
                }
                break;

            case CONTOUR:
                // Same as highlight, except that the single-vendor count covers the CONTOUR and
                // HIGHLIGHT_CONTOUR subtypes.
                if (hasReadySku(BeautyMode.FACE_CONTOUR) && !hasNoSkuVendor(
                        BeautyMode.FACE_CONTOUR, SupportedMode.PRIMARY_MODES)) {
                    if (hasOnlyOneSkuVendor(BeautyMode.FACE_CONTOUR, SupportedMode.PRIMARY_MODES, ItemSubType.CONTOUR,
                            ItemSubType.HIGHLIGHT_CONTOUR)) {
                        panel = new ContourPanel();
                    } else {
                        panel = new LiveContourPanel();
                    }
                } else if (hasNoSkuVendor(BeautyMode.FACE_CONTOUR, SupportedMode.PRIMARY_MODES)) {
                    panel = new ContourEffectPanel();
                } else {
                    panel = new FaceContourCameraPanel();
                }
                break;

            case LOOKS:
                // Three cached variants: consultation mode uses LooksPanel, a tap uses
                // PagingLooksPanel, and a non-click request such as getFeaturePanel uses
                // LiveMakeupPanel.
                if (QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode()) {
                    if (looksPanel == null) {
                        looksPanel = new LooksPanel();
                        looksPanel.setCamera(panelHost.get());
                    }
                    return looksPanel;
                } else if (isClick) {
                    if (pagingLooksPanel == null) {
                        pagingLooksPanel = new PagingLooksPanel();
                        pagingLooksPanel.setCamera(panelHost.get());
                    }
                    return pagingLooksPanel;
                } else {
                    if (looksPagePanel == null) {
                        looksPagePanel = new LiveMakeupPanel();
                        looksPagePanel.setCamera(panelHost.get());
                    }
                    return looksPagePanel;
                }

            case FAVORITE_LOOKS:
                if (favoriteLooksPanel == null) {
                    favoriteLooksPanel = new FavoriteLooksPanel();
                    favoriteLooksPanel.setCamera(panelHost.get());
                }
                return favoriteLooksPanel;

            case PREMIUM_LOOKS:
                if (premiumLooksPanel == null) {
                    premiumLooksPanel = new PremiumLookEffectPanel();
                    premiumLooksPanel.setCamera(panelHost.get());
                }
                return premiumLooksPanel;

            case EFFECTS:
                if (effectsPanel == null) {
                    effectsPanel = new EffectsPanel();
                    effectsPanel.setCamera(panelHost.get());
                }
                return effectsPanel;

            case HAIR:
                // Cached like the other tab panels; the debug logs show whether it was created or
                // reused.
                if (hairPanel == null) {
                    Log.debug(TAG, "create new cameraHairCategoryPanel");
                    hairPanel = new HairCategoryPanel();
                    hairPanel.setCamera(panelHost.get());
                }

                Log.debug(TAG, "return cameraHairCategoryPanel");
                return hairPanel;

            case SKINCARE:
                // Only with video consultation enabled: a ready session gets the cached video
                // panel and any other the cached photo panel.
                if (VideoConsultationUtility.isEnabled()) {
                    if (isVideoConsultation) {
                        if (skincareVideoPanel == null) {
                            skincareVideoPanel = new SkincareVideoPanel();
                            skincareVideoPanel.setCamera(panelHost.get());
                        }
                        return skincareVideoPanel;
                    } else {
                        if (skincarePhotoPanel == null) {
                            skincarePhotoPanel = new SkincarePhotoPanel();
                            skincarePhotoPanel.setCamera(panelHost.get());
                        }
                        return skincarePhotoPanel;
                    }
                }
                break;
            case ALL:
                // The AI product sort panel is built only under the class-load consultation
                // snapshot.
                if (isConsultationMode) {
                    panel = new AiProductSortPanel();
                }
                break;

            // Returns the shared default panel, which received its host when it was first built.
            case NONE:
                return getDefaultPanel();
        }
        // Any case that leaves panel null reaches this line and throws NullPointerException:
        // SKINCARE without video consultation, or ALL outside the consultation snapshot.
        Objects.requireNonNull(panel).setCamera(panelHost.get());

        // Records which fragment class was chosen in the consultation event log.
        ConsultationModeUnit.logConsultationEvent(
                TAG, "camera panel fragment is " + panel);
        return panel;
    }

    /**
     * Consultation snapshot gives EyeShadowPanel3. Ready SKUs give the consultation
     * EyeShadowPanel2 for one brand or EyeShadowPanel4 for several. Otherwise it is the
     * camera-package EyeShadowPanel2.
     */
    private static LiveBaseFragment createEyeShadowPanel() {
        if (isConsultationMode) {
            return new EyeShadowPanel3();
        } else if (hasReadySku(BeautyMode.EYE_SHADOW)) {
            if (isOneBrandUi(BeautyMode.EYE_SHADOW)) {
                return new EyeShadowPanel2();
            } else {
                return new EyeShadowPanel4();
            }
        } else if (lacksSku(BeautyMode.EYE_SHADOW)) {
            return new welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.EyeShadowPanel2();
        } else {
            return new welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.EyeShadowPanel2();
        }
    }

    /**
     * Null until getPanel has been called with EYE_SHADOW once.
     */
    public LiveBaseFragment getEyeShadowPanel() {
        return eyeShadowPanel;
    }

    /**
     * Enabled only when shade-finder mode is on and ShadeFinderUtils reports categories.
     */
    private static boolean isShadeFinderEnabled() {
        return ConsultationModeUnit.isShadeFinderMode() && ShadeFinderUtils.hasCategories();
    }

    /**
     * True only in consultation mode when the current SKU manager has at least one SKU of the
     * mode's feature type and the given subtypes. For example, consultation off with SKUs present
     * gives false. The lookup and the log line run on every call.
     */
    private static boolean hasReadySku(BeautyMode beautyMode, ItemSubType...
            itemSubTypes) {
        boolean consultModeEnabled = QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode();
        boolean hasSku = !SkuManager2.getInstance().currentSkuManager().getSkusByType(
                beautyMode.getFeatureType().toString(), itemSubTypes
        ).isEmpty();
        ConsultationModeUnit.logConsultationEvent(TAG,
                "Consultation enabled " + consultModeEnabled + " " +
                        "hasReadySku " +hasSku + " for BeautyMode " + beautyMode + " and for " +
                        "ItemSubType " + Lists.newArrayList(itemSubTypes));
        return consultModeEnabled && hasSku;
    }

    /**
     * Counterpart of hasReadySku for the empty case: consultation mode and no matching SKUs.
     * Outside consultation both helpers return false, so callers reach their final branch.
     */
    private static boolean lacksSku(
    BeautyMode beautyMode,
    ItemSubType...
    itemSubTypes
    ) {
        return QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode()
                && SkuManager2.getInstance().currentSkuManager().getSkusByType(
                beautyMode.getFeatureType().toString(), itemSubTypes
        ).isEmpty();
    }

    /**
     * Filters SKUs by feature type, the given subtypes, the supported modes, the whitelist
     * settings and the non-deleted flag. True only in consultation mode when the filtered result
     * is empty, and both log lines are written on every call.
     */
    private static boolean hasNoSkuVendor(BeautyMode beautyMode, Set<SupportedMode> supportedModes, ItemSubType... accessoryTypes) {
        boolean consultModeEnabled = QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode();
        boolean noVendor = SkuManager2.getInstance().currentSkuManager().getSkusWithFilter(
                new SkuFilter.SkuQueryBuilder()
                        .setFeatureType(beautyMode.getFeatureType().toString())
                        .setItemSubTypes(Arrays.asList(accessoryTypes))
                        .setSupportedModes(supportedModes)
                        .setWhiteList(SkuUnit2.getSkuWhiteList())
                        .setNeedShowNonDeletedSku(SkuUnit2.isNeedShowNonDeletedSku())
                        .setWhiteList(SkuUnit2.getExtraSkuWhiteList())
                        .build()
        ).isEmpty();
        ConsultationModeUnit.logConsultationEvent(TAG,
                "[isShowOldSchoolPanel] SkuUnit.getSkuWhiteList() "
                        + SkuUnit2.getSkuWhiteList()
                        + " SkuUnit.isNeedShowNonDeletedSku() " + SkuUnit2.isNeedShowNonDeletedSku());
        ConsultationModeUnit.logConsultationEvent(TAG,
                "[isShowOldSchoolPanel] Consultation enabled " + consultModeEnabled
                + " hasNoSkuVendor " + noVendor + " for BeautyMode " + beautyMode +
            " and for ItemSubType " + Lists.newArrayList(accessoryTypes) +
            " and for supportedModes " + supportedModes
        );
        return consultModeEnabled && noVendor;
    }

    /**
     * Single-vendor test over ONE_BRAND_MODES, used by most makeup categories to choose between
     * one-brand and multi-brand panels.
     */
    private static boolean isOneBrandUi(BeautyMode beautyMode, ItemSubType... itemSubTypes) {
        return hasOnlyOneSkuVendor(beautyMode, SupportedMode.ONE_BRAND_MODES, itemSubTypes);
    }

    /**
     * True only in consultation mode when the filtered SKUs come from exactly one vendor and the
     * always-show-brand-wall setting is off. For example, two vendors give size 2 and so false,
     * which picks the multi-brand panel; zero vendors also give false.
     */
    private static boolean hasOnlyOneSkuVendor(BeautyMode beautyMode, Set<SupportedMode> supportedModes, ItemSubType... itemSubTypes) {
        boolean consultModeEnabled = QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode();
        boolean onlyOneVendor = SkuManager2.getInstance().currentSkuManager().getSkuVendors(
                new SkuFilter.SkuQueryBuilder()
                        .setFeatureType(beautyMode.getFeatureType().toString())
                        .setItemSubTypes(Arrays.asList(itemSubTypes))
                        .setSupportedModes(supportedModes)
                        .setWhiteList(SkuUnit2.getSkuWhiteList())
                        .setNeedShowNonDeletedSku(SkuUnit2.isNeedShowNonDeletedSku())
                        .setWhiteList(SkuUnit2.getExtraSkuWhiteList())
                        .build()
        ).size() == 1;
        boolean alwaysShowBrandWall = ConsultationModeUnit.isAlwaysShowBrandWall();

        ConsultationModeUnit.logConsultationEvent(TAG,
                "[isShowOneBrandConsultationUI] SkuUnit.getSkuWhiteList() "
                + SkuUnit2.getSkuWhiteList() + " SkuUnit.isNeedShowNonDeletedSku() " + SkuUnit2.isNeedShowNonDeletedSku());
        ConsultationModeUnit.logConsultationEvent(TAG,
                "[isShowOneBrandConsultationUI] Consultation enabled " + consultModeEnabled
                        + " hasOnlyOneSkuVendor " + onlyOneVendor +
                        " isAlwaysShowBrandWall " + alwaysShowBrandWall
                        + " for BeautyMode " + beautyMode + " and for ItemSubType " +
                        Lists.newArrayList(itemSubTypes) + " and for supportedModes " + supportedModes);
        return consultModeEnabled && onlyOneVendor && !alwaysShowBrandWall;
    }

    /** The panel of the category the camera shows, which the camera opens again after a screen covered it. */
    public LiveBaseFragment getFeaturePanel() {
        // Passes isClick as false, so LOOKS comes back as LiveMakeupPanel, not the paging panel.
        return getPanel(panelHost.get().getLiveCategory(), false);
    }

    /**
     * Created once, on first request. Its video mode starts from the shared isVisible flag and is
     * then changed by onResume, onPause and setDefaultPanelEnabled.
     */
    public DefaultCategoryPanel getDefaultPanel() {
        if (defaultPanel == null) {
            defaultPanel = new DefaultCategoryPanel();
            defaultPanel.setCamera(panelHost.get());
            defaultPanel.setVideoMode(isVisible);
        }
        return defaultPanel;
    }

    public void setListener(CategoryListener listener) {
        this.listener = listener;
    }

    /**
     * Changes only the dot on the bottom bar. The favorite preference flags are cleared in
     * BottomTabs.selectTab when the favorites tab is opened.
     */
    void showFavoriteRedDot() {
        tabBar.showRedDot();
    }

    void hideFavoriteRedDot() {
        tabBar.hideRedDot();
    }

    void onResume() {
        // isVisible is static, so this switches the layout for every instance. Notifying the
        // adapter makes existing rows pick their view type again.
        isVisible = true;
        if (defaultPanel != null) {
            defaultPanel.setVideoMode(true);
        }
        // Swaps the bottom bar to its video-mode labels.
        tabBar.showVideoTabs();
        if (categoryRecyclerView != null) {
            if (categoryAdapter != null) {
                categoryAdapter.notifyDataSetChanged();
            }
            // Asks the strip to measure again after its rows switch layouts.
            categoryRecyclerView.requestLayout();
        }
    }

    /**
     * Reverses onResume: photo layouts, photo labels and the default panel out of video mode. The
     * static flag change affects every instance.
     */
    void onPause() {
        isVisible = false;
        if (defaultPanel != null) {
            defaultPanel.setVideoMode(false);
        }
        tabBar.showPhotoTabs();
        if (categoryRecyclerView != null) {
            if (categoryAdapter != null) {
                categoryAdapter.notifyDataSetChanged();
            }
            categoryRecyclerView.requestLayout();
        }
    }

    /**
     * Changes only a default panel that already exists; otherwise getDefaultPanel sets it from
     * isVisible when it is built.
     */
    public void setDefaultPanelEnabled(boolean enabled) {
        if (defaultPanel != null) {
            defaultPanel.setVideoMode(enabled);
        }
    }

    /**
     * Called by selectCategoryAt and by the bottom tabs. A tab item reports only
     * onTabCategorySelected, and a live item only onLiveCategorySelected.
     */
    public interface CategoryListener {
        void onLiveCategorySelected(LiveCategory category);
        void onTabCategorySelected(TabCategory tabCategory);
    }

    /**
     * Fixed bar of five tabs, each with a photo-mode view and a video-mode view. Selection state
     * lives on the views themselves and is read back in selectTab.
     */
    private static class BottomTabs {
        private final LifecycleUtils activityHelper;
        private final View bottomTabs;

        private final View effectsTab;
        private final View hairTab;
        private final View favoriteLooksTab;
        private final View looksTab;
        private final View makeupTab;

        private final TextView effectsText;
        private final TextView hairText;
        private final TintableImageView favoriteLooksImage;
        private final TextView looksText;
        private final TextView makeupText;

        private final View effectsTextVideo;
        private final View hairTextVideo;
        private final View favoriteLooksImageVideo;
        private final View looksTextVideo;
        private final View makeupTextVideo;

        private final View favoriteRedDot;

        private final TabListener tabListener;
        private final FavoriteChecker favoriteChecker;

        /**
         * Looks up every tab view, hides effects in consultation mode and hair below API level 20,
         * checks favorites once for the red dot, then installs the click listeners.
         */
        BottomTabs(LifecycleUtils activityHelper, View bottomTabs, TabListener tabListener,
                FavoriteChecker favoriteChecker) {
            this.activityHelper = activityHelper;
            this.bottomTabs = bottomTabs;
            this.effectsTab = bottomTabs.findViewById(R.id.liveCameraMenuBottomTabEffects);
            this.hairTab = bottomTabs.findViewById(R.id.liveCameraMenuBottomTabHair);
            this.favoriteLooksTab = bottomTabs.findViewById(R.id.liveCameraMenuBottomTabFavoriteLooks);
            this.looksTab = bottomTabs.findViewById(R.id.liveCameraMenuBottomTabLooks);
            this.makeupTab = bottomTabs.findViewById(R.id.liveCameraMenuBottomTabMakeup);
            this.effectsText = bottomTabs.findViewById(R.id.liveCameraMenuBottomTabEffectsText);
            this.hairText = bottomTabs.findViewById(R.id.liveCameraMenuBottomTabHairText);
            this.favoriteLooksImage = bottomTabs.findViewById(
                    R.id.liveCameraMenuBottomTabFavoriteLooksImage);
            this.looksText = bottomTabs.findViewById(R.id.liveCameraMenuBottomTabLooksText);
            this.makeupText = bottomTabs.findViewById(R.id.liveCameraMenuBottomTabMakeupText);
            this.effectsTextVideo = bottomTabs.findViewById(R.id.liveCameraMenuBottomTabEffectsText_video);
            this.hairTextVideo = bottomTabs.findViewById(R.id.liveCameraMenuBottomTabHairText_video);
            this.favoriteLooksImageVideo = bottomTabs.findViewById(
                    R.id.liveCameraMenuBottomTabFavoriteLooksImage_video);
            this.favoriteRedDot = bottomTabs.findViewById(R.id.liveCameraMenuBottomTabFavoriteLooksRedDot);
            this.looksTextVideo = bottomTabs.findViewById(R.id.liveCameraMenuBottomTabLooksText_video);
            this.makeupTextVideo = bottomTabs.findViewById(R.id.liveCameraMenuBottomTabMakeupText_video);
            this.tabListener = tabListener;
            this.favoriteChecker = favoriteChecker;

            this.effectsTab.setVisibility(QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode()? View.GONE : View.VISIBLE);
            this.hairTab.setVisibility( (Build.VERSION.SDK_INT > 19) ? View.VISIBLE : View.GONE);

            refreshFavoriteRedDot();
            setupClickListeners();
        }

        /**
         * Asks the injected checker for favorites. This path only ever shows the dot, never hides
         * it.
         */
        void refreshFavoriteRedDot() {
            final BottomTabs self = this;
            favoriteChecker.hasFavorite(self::onFavoriteChecked, LiveCategoryCtrl.BottomTabs::onFavoriteError);
        }

        private void onFavoriteChecked(Boolean hasFavorite) throws Exception {
            Log.debug(TAG, "initFavoriteLooksRedDot hasFavorite: " + hasFavorite);
            // The dot needs both a favorite look and the preference that still allows it.
            if (hasFavorite && PreferenceHelper.shouldShowFavoriteRedDot()) {
                showRedDot();
            }
        }

        private static void onFavoriteError(Throwable error) throws Exception {
            Log.error(TAG, "initFavoriteLooksRedDot error: ", error);
        }

        void setVisibility(int visibility) {
            bottomTabs.setVisibility(visibility);
        }

        /**
         * Only one of the two label sets is visible at a time; selectTab reads selection from
         * whichever is showing.
         */
        void showVideoTabs() {
            effectsText.setVisibility(View.GONE);
            hairText.setVisibility(View.GONE);
            favoriteLooksImage.setVisibility(View.GONE);
            looksText.setVisibility(View.GONE);
            makeupText.setVisibility(View.GONE);
            effectsTextVideo.setVisibility(View.VISIBLE);
            hairTextVideo.setVisibility(View.VISIBLE);
            favoriteLooksImageVideo.setVisibility(View.VISIBLE);
            looksTextVideo.setVisibility(View.VISIBLE);
            makeupTextVideo.setVisibility(View.VISIBLE);
        }

        /**
         * The reverse of showVideoTabs. Selection set earlier on both sets carries over, because
         * selectTab updates photo and video views together.
         */
        void showPhotoTabs() {
            effectsText.setVisibility(View.VISIBLE);
            hairText.setVisibility(View.VISIBLE);
            favoriteLooksImage.setVisibility(View.VISIBLE);
            looksText.setVisibility(View.VISIBLE);
            makeupText.setVisibility(View.VISIBLE);
            effectsTextVideo.setVisibility(View.GONE);
            hairTextVideo.setVisibility(View.GONE);
            favoriteLooksImageVideo.setVisibility(View.GONE);
            looksTextVideo.setVisibility(View.GONE);
            makeupTextVideo.setVisibility(View.GONE);
        }

        void showRedDot() {
            favoriteRedDot.setVisibility(View.VISIBLE);
        }

        void hideRedDot() {
            favoriteRedDot.setVisibility(View.INVISIBLE);
        }

        /**
         * Returns early when the tab's visible view is already selected, so repeated taps send no
         * second notification. Otherwise every view in both sets is updated: text tabs get bold
         * type and the favorite icon a highlight tint.
         */
        private void selectTab(TabCategory tab, boolean userClick) {
            boolean currentVal = false;
            // Tabs without a bottom view, such as PREMIUM, leave currentVal false. They then
            // deselect all five tabs and are still reported to the listener.
            switch (tab) {
                case EFFECTS:
                    currentVal = effectsText.getVisibility() == View.VISIBLE ?
                            effectsText.isSelected() : effectsTextVideo.isSelected();
                    break;
                case HAIR:
                    currentVal = hairText.getVisibility() == View.VISIBLE ?
                            hairText.isSelected() : hairTextVideo.isSelected();
                    break;
                case FAVORITE_LOOKS:
                    currentVal = favoriteLooksImage.getVisibility() == View.VISIBLE ?
                            favoriteLooksImage.isSelected() : favoriteLooksImageVideo.isSelected();
                    break;
                case LOOKS:
                    currentVal = looksText.getVisibility() == View.VISIBLE ?
                            looksText.isSelected() : looksTextVideo.isSelected();
                    break;
                case MAKEUP:
                    currentVal = makeupText.getVisibility() == View.VISIBLE ?
                            makeupText.isSelected() : makeupTextVideo.isSelected();
                    break;
            }
            if (currentVal) {
                // The tab is already selected.
                return;
            }
            effectsText.setSelected(tab == TabCategory.EFFECTS);
            effectsText.setTypeface(null, tab == TabCategory.EFFECTS ? Typeface.BOLD : Typeface.NORMAL);
            hairText.setSelected(tab == TabCategory.HAIR);
            hairText.setTypeface(null, tab == TabCategory.HAIR ? Typeface.BOLD : Typeface.NORMAL);

            favoriteLooksImage.setSelected(tab == TabCategory.FAVORITE_LOOKS);
            favoriteLooksImage.setColorFilter(
                    tab == TabCategory.FAVORITE_LOOKS ?
                            ContextCompat.getColorStateList(AppContext.getContext(),
                                    R.color.live_cam_menu_tab_text_highlight) :
                            null);
            // Opening favorites while the dot is showing hides it and clears both favorite
            // preference flags, so it stays hidden after a restart.
            if (tab == TabCategory.FAVORITE_LOOKS && favoriteRedDot.getVisibility() == View.VISIBLE) {
                hideRedDot();
                PreferenceHelper.setShowFavoriteRedDot(false);
                PreferenceHelper.setFavoriteLooksUpdated(false);
            }
            looksText.setSelected(tab == TabCategory.LOOKS);
            looksText.setTypeface(null, tab == TabCategory.LOOKS ? Typeface.BOLD : Typeface.NORMAL);
            makeupText.setSelected(tab == TabCategory.MAKEUP);
            makeupText.setTypeface(null, tab == TabCategory.MAKEUP ? Typeface.BOLD : Typeface.NORMAL);
            effectsTextVideo.setSelected(tab == TabCategory.EFFECTS);
            hairTextVideo.setSelected(tab == TabCategory.HAIR);
            favoriteLooksImageVideo.setSelected(tab == TabCategory.FAVORITE_LOOKS);
            looksTextVideo.setSelected(tab == TabCategory.LOOKS);
            makeupTextVideo.setSelected(tab == TabCategory.MAKEUP);

            tabListener.onTabSelectedByUser(tab, userClick);
        }

        /**
         * Each listener is wrapped by activityHelper. Favorites run an asynchronous check instead
         * of selecting directly.
         */
        private void setupClickListeners() {

            effectsTab.setOnClickListener(activityHelper.wrap(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(TabCategory.EFFECTS, true);
                }
            }));

            hairTab.setOnClickListener(activityHelper.wrap(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(TabCategory.HAIR, true);
                }
            }));

            final BottomTabs self = this;
            favoriteLooksTab.setOnClickListener(activityHelper.wrap(
                    v -> self.onFavoriteClick(v)));

            looksTab.setOnClickListener(activityHelper.wrap(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(TabCategory.LOOKS, true);
                }
            }));

            makeupTab.setOnClickListener(activityHelper.wrap(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(TabCategory.MAKEUP, true);
                }
            }));
        }

        /**
         * Selects favorites only when the check finds one. When none are found, or the check
         * fails, onTabSelected lets the owner show the empty dialog.
         */
        private void onFavoriteClick(View v) {
            final BottomTabs self = this;
            favoriteChecker.hasFavorite(hasFavorite -> self.onFavoriteResult(hasFavorite), error -> self.onFavoriteFailure(error));
        }

        private void onFavoriteResult(Boolean hasFavorite) throws Exception {
            Log.debug(TAG, "mTabFavoriteLooks onClick hasFavorite: " + hasFavorite);
            if (hasFavorite) {
                selectTab(TabCategory.FAVORITE_LOOKS, true);
            } else {
                tabListener.onTabSelected(TabCategory.FAVORITE_LOOKS);
            }
        }

        private void onFavoriteFailure(Throwable error) throws Exception {
            Log.error(TAG, "mTabFavoriteLooks onClick error: ", error);
            tabListener.onTabSelected(TabCategory.FAVORITE_LOOKS);
        }

        /**
         * Given as LiveCategoryCtrl::subscribePanelData, which delivers both callbacks on the main
         * thread.
         */
        interface FavoriteChecker {
            void hasFavorite(
                    Consumer<? super Boolean> onSuccess,
                    Consumer<? super Throwable> onError);
        }

        /**
         * onTabSelectedByUser follows a real selection; onTabSelected is used only for the
         * no-favorites outcome.
         */
        interface TabListener {
            void onTabSelectedByUser(TabCategory tabCategory, boolean userClick);
            void onTabSelected(TabCategory tabCategory);
        }
    }

    /**
     * Top-level tabs. eventName is the analytics key and textId the label resource; FAVORITE_LOOKS
     * has 0 because its row shows an icon instead of text.
     */
    public enum TabCategory {
        EFFECTS("effects", R.string.bottomToolBarTab_EFFECTS),
        HAIR("hair", R.string.bottomToolBarTab_HAIR),
        FAVORITE_LOOKS("my_favorite", 0),
        LOOKS("looks", R.string.bottomToolBarTab_LOOKS),
        MAKEUP("makeup", R.string.bottomToolBarTab_MAKEUP),
        SKINCARE("skincare", R.string.beautifier_skincare),
        PREMIUM("premium", R.string.bottomToolBarTab_PREMIUM),
        ALL("all", R.string.beautifier_all),
        NONE("", 0);

        private final String eventName;
        private final int textId;

        TabCategory(String eventName, int textId) {
            this.eventName = eventName;
            this.textId = textId;
        }

        public final String getEventName() {
            return eventName;
        }

        public final int getTextId() {
            return textId;
        }

        /**
         * Linear search by event name that returns NONE when nothing matches. A null argument
         * makes every equals call false, so it also gives NONE.
         */
        public static TabCategory fromEventName(String eventName) {
            for (TabCategory tc : values()) {
                if (tc.getEventName().equals(eventName)) {
                    return tc;
                }
            }

            return NONE;
        }
    }

    /**
     * Each constant carries a label resource, an analytics name, the display text returned by
     * toString, its owning tab and its SKU feature type.
     */
    public enum LiveCategory {
        EFFECTS(R.string.bottomToolBarTab_EFFECTS, "filters", "EFFECTS", TabCategory.EFFECTS, SkuBeautyMode.FeatureType.UNDEFINED),
        FAVORITE_LOOKS(0, "", "FAVORITE_LOOKS", TabCategory.FAVORITE_LOOKS, SkuBeautyMode.FeatureType.UNDEFINED),
        PREMIUM_LOOKS(R.string.bottomToolBarTab_PREMIUM, "", "PREMIUM_LOOKS", TabCategory.PREMIUM, SkuBeautyMode.FeatureType.UNDEFINED),
        LOOKS(R.string.makeup_mode_looks, "looks", "LOOKS", TabCategory.LOOKS, SkuBeautyMode.FeatureType.UNDEFINED),
        /**
         * HAIR and HAIR_COLOR share label, event name, display text and feature type. They differ
         * only in tab: HAIR belongs to the HAIR tab and HAIR_COLOR to MAKEUP.
         */
        HAIR(R.string.makeup_mode_hair, "haircolor", "HAIR_COLOR", TabCategory.HAIR, SkuBeautyMode.FeatureType.HAIR_DYE),
        EYE_LINER(R.string.beautifier_eye_lines, "eyeliner", "EYE_LINER", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.EYE_LINE),
        EYELASHES(R.string.beautifier_eye_lashes, "eyelashes", "EYELASHES", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.EYE_LASH),
        // Mascara shares the eyelashes feature type.
        MASCARA(R.string.eyelashes_category_mascara, "mascara", "MASCARA", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.EYE_LASH),
        EYE_SHADOW(R.string.beautifier_eye_shadow, "eyeshadow", "EYE_SHADOW", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.EYE_SHADOW),
        LIP_COLOR(R.string.beautifier_lip_stick, "lipcolor", "LIP_COLOR", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.LIPSTICK),
        BLUSH(R.string.beautifier_complexion, "blush","BLUSH", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.BLUSH),
        EYE_BROW(R.string.beautifier_eye_brow, "eyebrows", "EYE_BROW", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.EYE_BROW),
        EYE_CONTACT(R.string.beautifier_eye_contact, "eyecolor", "EYE_CONTACT", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.EYE_CONTACT),
        FOUNDATION(R.string.beautifier_skin_whiten, "foundation", "FOUNDATION", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.SKIN_TONE),
        HAIR_COLOR(R.string.makeup_mode_hair, "haircolor", "HAIR_COLOR", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.HAIR_DYE),
        HIGHLIGHT(R.string.beautifier_face_highlight, "highlight", "HIGHLIGHT", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.FACE_CONTOUR_PATTERN),
        CONTOUR(R.string.beautifier_face_contour, "contour", "CONTOUR", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.FACE_CONTOUR_PATTERN),
        SKINCARE(R.string.beautifier_skincare, "skincare", "SKINCARE", TabCategory.SKINCARE, SkuBeautyMode.FeatureType.SKIN_CARE),
        ALL(R.string.beautifier_all, "all", "ALL", TabCategory.ALL, SkuBeautyMode.FeatureType.UNDEFINED),
        /**
         * NONE still points to the MAKEUP tab, so asking for NONE's tab finds the makeup tab in a
         * tab adapter.
         */
        NONE(0, "", "", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.UNDEFINED);

        /**
         * Returned for any mode without its own mapping, UNDEFINED included.
         */
        private static final LiveCategory fallbackCategory = LOOKS;

        private final int textId;
        private final String eventName;
        private final String enumName;
        private final TabCategory tabCategory;
        private final SkuBeautyMode.FeatureType featureType;

        LiveCategory(int textId, String eventName, String enumName, TabCategory tabCategory, SkuBeautyMode.FeatureType featureType) {
            this.textId = textId;
            this.eventName = eventName;
            this.enumName = enumName;
            this.tabCategory = tabCategory;
            this.featureType = featureType;
        }

        @Override
        public String toString() {
            return enumName;
        }

        public TabCategory getTabCategory() {
            return tabCategory;
        }

        public int getTextId() {
            return textId;
        }

        public SkuBeautyMode.FeatureType getFeatureType() {
            return featureType;
        }

        /**
         * A hair-tab request wins. Otherwise the mode is used only when shouldUseMode allows it
         * and UNDEFINED is used instead. For example, a HAIR_DYE deep link outside the shop camera
         * resolves to LOOKS.
         */
        public static LiveCategory resolve(BeautyMode beautyMode, Intent intent, String subTypeFromIntent, String skuId) {
            if (CameraCtrl.isHairTabRequested(intent)) {
                return LiveCategory.HAIR;
            }

            return resolveSubType(shouldUseMode(beautyMode, intent)?
                    beautyMode : BeautyMode.UNDEFINED, subTypeFromIntent, skuId);
        }

        /**
         * Returns the first category in declaration order whose feature type string matches. For
         * example, EYE_LASH gives EYELASHES and never MASCARA, HAIR_DYE gives HAIR,
         * FACE_CONTOUR_PATTERN gives HIGHLIGHT and UNDEFINED gives EFFECTS. An unknown string
         * gives NONE.
         */
        public static LiveCategory fromFeatureType(String featureTypeString) {
            for (LiveCategory category : LiveCategory.values()) {
                if (category.getFeatureType().toString().equals(featureTypeString)) {
                    return category;
                }
            }
            return NONE;
        }

        /**
         * The subType extra takes precedence over the SKU id. With neither, the subtype stays
         * NONE, and only the eyelash and face-contour modes look at it.
         */
        private static LiveCategory resolveSubType(BeautyMode beautyMode, String subTypeFromIntent, String skuId) {
            ItemSubType subType = ItemSubType.NONE;
            if (!TextUtils.isEmpty(subTypeFromIntent)) {
                subType = ItemSubType.fromName(beautyMode, subTypeFromIntent);
            } else if (!TextUtils.isEmpty(skuId)) {
                subType = ItemSubType.fromName(beautyMode,
                        SkuManager2.getInstance().getSku(skuId, SkuUnit2.isWhiteListed(skuId)).getSubType());
            }
            return fromModeAndSubType(beautyMode, subType);
        }

        private static LiveCategory fromModeAndSubType(BeautyMode beautyMode, ItemSubType subType) {
            // Subtypes matter only for EYE_LASHES and FACE_CONTOUR. For example, FACE_CONTOUR with
            // HIGHLIGHT gives HIGHLIGHT, and with NONE it gives CONTOUR.
            switch (beautyMode) {
                case EYE_LINES:
                    return EYE_LINER;
                case EYE_LASHES:
                    // With consultation enabled, EYELASHES and MASCARA are separate categories.
                    if (!QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode()) {
                        return EYELASHES;
                    }
                    switch (subType) {
                        case EYELASHES:
                            return EYELASHES;
                        case MASCARA:
                            return MASCARA;
                        default:
                            // Unknown subtypes fall back to EYELASHES.
                            return EYELASHES;
                    }
                case EYE_SHADOW:
                    return EYE_SHADOW;
                case EYE_BROW:
                    return EYE_BROW;
                case EYE_CONTACT:
                    return EYE_CONTACT;
                case BLUSH:
                    return BLUSH;
                case LIP_STICK:
                    return LIP_COLOR;
                case SKIN_TONER:
                    return FOUNDATION;
                case HAIR_DYE:
                    return HAIR_COLOR;
                case FACE_CONTOUR:
                    switch (subType) {
                        case HIGHLIGHT:
                            return HIGHLIGHT;
                        case CONTOUR:
                            return CONTOUR;
                        default:
                            // HIGHLIGHT_CONTOUR and unspecified items are resolved to CONTOUR
                            return CONTOUR;
                    }
                default:
                    return fallbackCategory;
            }
        }

        /**
         * Any mode other than HAIR_DYE is used. HAIR_DYE is used only in shop camera mode, set
         * through the intent extra or by the consultation unit.
         */
        private static boolean shouldUseMode(BeautyMode beautyMode, Intent intent) {
            return (intent != null && intent.getBooleanExtra("ShopCameraMode", false))
                    || ConsultationModeUnit.isShopCameraMode()
                    || beautyMode != BeautyMode.HAIR_DYE;
        }
    }

    /**
     * Holds CategoryItems whose getViewType values are ViewType ordinals, which line up with the
     * order of the factory list passed to the constructor.
     */
    private static class CategoryAdapter extends ItemListAdapter<CategoryViewHolder.CategoryItem, CategoryViewHolder> {
        CategoryAdapter(Activity context, List<CategoryViewHolder.CategoryItem> items) {
            this(context, items, Arrays.asList(CategoryAdapter.ViewType.values()));
        }

        CategoryAdapter(Activity context,
                        List<CategoryViewHolder.CategoryItem> items,
                        List<? extends ItemEventAdapter.ViewTypeFactory<CategoryViewHolder>> viewFactories) {
            super(context, viewFactories);
            setItems(items);
        }

        static List<CategoryViewHolder.CategoryItem> toCategoryItems(List<LiveCategory> categories) {
            List<CategoryViewHolder.CategoryItem> items = new ArrayList<>();
            for (LiveCategory category : categories) {
                items.add(new CategoryViewHolder.DefaultCategoryItem(category));
            }
            return items;
        }

        static List<CategoryViewHolder.CategoryItem> toTabItems(List<TabCategory> tabs) {
            List<CategoryViewHolder.CategoryItem> tabItems = new ArrayList<>();
            // hasPremium is worked out once and passed to every item, so all tabs share the
            // padding variant.
            boolean hasPremium = tabs.contains(TabCategory.PREMIUM);
            for (TabCategory tab : tabs) {
                tabItems.add(new CategoryViewHolder.DefaultCategoryItem(tab, hasPremium));
            }
            return tabItems;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).getViewType();
        }

        @Override
        public void onBindViewHolder(CategoryViewHolder holder, int position) {
            // The base binding runs first, then the item-specific label, colour and red dot.
            super.onBindViewHolder(holder, position);
            holder.bindItem(getItem(position));
        }

        /**
         * Linear search that returns the first match or -1. In a tab adapter every item has
         * liveCategory NONE, so looking up NONE returns 0.
         */
        int indexOfCategory(LiveCategory category) {
            if (getItemCount() <= 0) {
                return -1;
            }

            for (int i = 0; i < getItemCount(); ++i) {
                if (getItem(i).liveCategory == category) {
                    return i;
                }
            }

            return -1;
        }

        /**
         * Linear search that returns the first match or -1. In a live adapter every item has
         * tabCategory NONE and no LiveCategory maps to NONE, so a category's tab is never found
         * there.
         */
        int indexOfTab(TabCategory tabCategory) {
            if (getItemCount() <= 0) {
                return -1;
            }

            for (int i = 0; i < getItemCount(); ++i) {
                if (getItem(i).tabCategory == tabCategory) {
                    return i;
                }
            }

            return -1;
        }

        /**
         * Every layout constant inflates its layout into a CategoryItemHolder. PADDING instead
         * builds a bare spacer and never uses its layoutId.
         */
        enum ViewType implements ItemEventAdapter.ViewTypeFactory<CategoryViewHolder> {
            DEFAULT(R.layout.item_makeup_category) {
                @Override
                public CategoryViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return inflateHolder(inflater, parent);
                }

                public CategoryViewHolder inflateHolder(LayoutInflater inflater, ViewGroup parent) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
                    return new CategoryItemHolder(view);
                }
            },
            PHOTO_MODE(R.layout.item_makeup_category_photo) {
                @Override
                public CategoryViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return inflateHolder(inflater, parent);
                }

                public CategoryViewHolder inflateHolder(LayoutInflater inflater, ViewGroup parent) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
                    return new CategoryItemHolder(view);
                }
            },
            VIDEO_MODE(R.layout.item_makeup_category_video) {
                @Override
                public CategoryViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return inflateHolder(inflater, parent);
                }

                public CategoryViewHolder inflateHolder(LayoutInflater inflater, ViewGroup parent) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
                    return new CategoryItemHolder(view);
                }
            },
            SMALLER_PADDING_PHOTO_MODE(R.layout.item_makeup_category_photo_smaller_padding) {
                @Override
                public CategoryViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return inflateHolder(inflater, parent);
                }

                public CategoryViewHolder inflateHolder(LayoutInflater inflater, ViewGroup parent) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
                    return new CategoryItemHolder(view);
                }
            },
            SMALLER_PADDING_VIDEO_MODE(R.layout.item_makeup_category_video_smaller_padding) {
                @Override
                public CategoryViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return inflateHolder(inflater, parent);
                }

                public CategoryViewHolder inflateHolder(LayoutInflater inflater, ViewGroup parent) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
                    return new CategoryItemHolder(view);
                }
            },
            BA_FLATTEN(R.layout.unit_live_makeup_menu_flatten_item_ba) {
                @Override
                public CategoryViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return inflateHolder(inflater, parent);
                }

                public CategoryViewHolder inflateHolder(LayoutInflater inflater, ViewGroup parent) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
                    return new CategoryItemHolder(view);
                }
            },
            USER_FLATTEN(R.layout.unit_live_makeup_menu_flatten_item) {
                @Override
                public CategoryViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return inflateHolder(inflater, parent);
                }

                public CategoryViewHolder inflateHolder(LayoutInflater inflater, ViewGroup parent) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
                    return new CategoryItemHolder(view);
                }
            },PADDING(-1) {
                @Override
                public CategoryViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return inflateHolder(inflater, parent);
                }

                // The spacer is as wide as getPaddingWidth and wraps its height, giving the strip
                // a side inset.
                public CategoryViewHolder inflateHolder(LayoutInflater inflater, ViewGroup parent) {
                    View paddingView = new View(parent.getContext());
                    paddingView.setLayoutParams(new ViewGroup.LayoutParams(getPaddingWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
                    return new PaddingHolder(paddingView);
                }
            };

            final int layoutId;

            ViewType(int layoutId) {
                this.layoutId = layoutId;
            }

            /**
             * Half of what is left after t100dp is taken from the screen width, rounded. For
             * example, a 1080 px screen with that dimension at 300 px gives round(0.5 × 780) = 390
             * px.
             */
            private static int getPaddingWidth() {
                DisplayMetrics metric = Globals.getInstance().getResources().getDisplayMetrics();
                int screenWidth = metric.widthPixels;
                return Math.round(0.5f * (screenWidth - ResourceUtils.getDimensionPixelSize(R.dimen.t100dp)));
            }
        }
    }

    /**
     * Chooses the adapter class: live lists can get the accessibility variant, while tab lists
     * always use the plain CategoryAdapter.
     */
    private static class AdapterFactory {
        static CategoryAdapter createLiveAdapter(Activity activity,
                                                 List<LiveCategory> categories,
                                                 boolean enableAccessibility) {
            CategoryAdapter adapter;
            if (enableAccessibility) {
                adapter = new AccessibilityCategoryAdapter(
                        activity, AccessibilityCategoryAdapter.toAccessibilityItems(categories));
            } else {
                adapter = new CategoryAdapter(activity, CategoryAdapter.toCategoryItems(categories));
            }
            return adapter;
        }

        static CategoryAdapter createTabAdapter(Activity activity, List<TabCategory> tabs) {
            return new CategoryAdapter(activity, CategoryAdapter.toTabItems(tabs));
        }
    }

    /**
     * Uses its own two view types, and its items always report its DEFAULT layout, bound by
     * AccessibilityCategoryHolder.
     */
    private static class AccessibilityCategoryAdapter extends CategoryAdapter {
        AccessibilityCategoryAdapter(Activity context, List<CategoryViewHolder.CategoryItem> items) {
            super(context, items, Arrays.asList(AccessibilityCategoryAdapter.ViewType.values()));
        }

        static List<CategoryViewHolder.CategoryItem> toAccessibilityItems(List<LiveCategory> categories) {
            List<CategoryViewHolder.CategoryItem> items = new ArrayList<>();
            for (LiveCategory category : categories) {
                items.add(new CategoryViewHolder.AccessibilityCategoryItem(category));
            }
            return items;
        }

        enum ViewType implements ItemEventAdapter.ViewTypeFactory<CategoryViewHolder> {
            DEFAULT {
                @Override
                public CategoryViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return inflateHolder(inflater, parent);
                }

                public CategoryViewHolder inflateHolder(LayoutInflater inflater, ViewGroup parent) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(
                            R.layout.item_makeup_category_accessibility, parent, false);
                    return new AccessibilityCategoryHolder(view);
                }
            },
            PADDING {
                @Override
                public CategoryViewHolder createViewHolder(
                        LayoutInflater inflater, ViewGroup parent) {
                    return inflateHolder(inflater, parent);
                }

                public CategoryViewHolder inflateHolder(
                        LayoutInflater inflater, ViewGroup parent) {
                    View paddingView = new View(parent.getContext());
                    paddingView.setLayoutParams(new ViewGroup.LayoutParams(
                            getPaddingWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
                    // The spacer is hidden from accessibility services so that focus moves past
                    // it.
                    paddingView.setImportantForAccessibility(
                            View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    return new PaddingHolder(paddingView);
                }
            };

            private static int getPaddingWidth() {
                DisplayMetrics metric =
                        Globals.getInstance().getResources().getDisplayMetrics();
                int screenWidth = metric.widthPixels;
                return Math.round(0.5f * (screenWidth - ResourceUtils.getDimensionPixelSize(R.dimen.t100dp)));
            }
        }
    }

    /**
     * Base for every row holder; each subclass fills its row from a CategoryItem in bindItem.
     */
    private abstract static class CategoryViewHolder extends ItemEventAdapter.BaseViewHolder {
        protected CategoryViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void bindItem(CategoryItem item);

        /**
         * Holds either a live category or a tab. Each constructor sets one of them and leaves the
         * other at NONE.
         */
        private abstract static class CategoryItem implements ItemListAdapter.ListItem {
            private LiveCategory liveCategory = LiveCategory.NONE;
            private TabCategory tabCategory = TabCategory.NONE;

            CategoryItem(LiveCategory category) {
                liveCategory = category;
            }

            CategoryItem(TabCategory tabCategory) {
                this.tabCategory = tabCategory;
            }

            public abstract int getViewType();
        }

        private static class DefaultCategoryItem extends CategoryItem {
            private boolean premium;
            DefaultCategoryItem(LiveCategory category) {
                super(category);
            }

            DefaultCategoryItem(TabCategory tab, boolean premium) {
                super(tab);
                this.premium = premium;
            }

            /**
             * Checks run in order. Video consultation picks the flattened BA or user layout,
             * consultation mode the default layout, and then the premium flag and the shared
             * isVisible choose among the four photo/video layouts. For example, tab mode with
             * PREMIUM present while resumed gives SMALLER_PADDING_VIDEO_MODE; the flags are read
             * afresh on each call.
             */
            @Override
            public int getViewType() {
                if (VideoConsultationUtility.isEnabled()) {
                    return (isVideoConsultation ? CategoryAdapter
                        .ViewType.BA_FLATTEN : CategoryAdapter
                        .ViewType.USER_FLATTEN).ordinal();
                }

                if (QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode()) {
                    return CategoryAdapter.ViewType.DEFAULT.ordinal();
                }

                if (premium) {
                    return (isVisible ? CategoryAdapter.ViewType.SMALLER_PADDING_VIDEO_MODE :
                                        CategoryAdapter.ViewType.SMALLER_PADDING_PHOTO_MODE).ordinal();
                }

                return (isVisible ? CategoryAdapter.ViewType.VIDEO_MODE :
                                    CategoryAdapter.ViewType.PHOTO_MODE).ordinal();
            }
        }

        private static class AccessibilityCategoryItem extends CategoryItem {
            AccessibilityCategoryItem(LiveCategory category) {
                super(category);
            }

            @Override
            public int getViewType() {
                // Always the accessibility DEFAULT layout, whatever the camera or consultation
                // state.
                return AccessibilityCategoryAdapter.ViewType.DEFAULT.ordinal();
            }
        }
    }

    /**
     * Which views exist depends on the inflated layout. The text and red dot are null-checked
     * before use.
     */
    private static class CategoryItemHolder extends CategoryViewHolder {
        protected final TextView categoryText;
        protected final ImageView categoryImage;

        protected final View redDot;

        CategoryItemHolder(View itemView) {
            super(itemView);
            categoryText = itemView.findViewById(R.id.category);
            if (categoryText != null) {
                categoryText.setTypeface(Typeface.SANS_SERIF);
            }
            categoryImage = itemView.findViewById(R.id.categoryImage);
            redDot = itemView.findViewById(R.id.redDot);
        }

        /**
         * Live items show their upper-cased label, coloured by download state in the BA layout of
         * a ready session. Tab items show upper-cased text, except favorites, which show the icon
         * instead.
         */
        public void bindItem(CategoryViewHolder.CategoryItem item) {
            if (categoryText != null) {
                if (item.liveCategory != LiveCategory.NONE) {
                    categoryText.setText(
                            Globals.getInstance().getString(item.liveCategory.textId).toUpperCase(
                            DateUtils2.getLocale()));
                    if (VideoConsultationUtility.isEnabled() && isVideoConsultation &&
                            item.getViewType() == CategoryAdapter.ViewType.BA_FLATTEN.ordinal()) {
                        if (VideoConsultationUtility.getHelper().getDownloadedCategories()
                                .contains(item.liveCategory)) {
                            // If the colour state list cannot be loaded, plain white is used.
                            try {
                                categoryText.setTextColor(
                                        ContextCompat.getColorStateList(
                                                AppContext.getContext(),
                                                R.color.color_selector_live_cam_menu_tab_text_video_consultation_ba));
                            } catch (Throwable t) {
                                Log.error(TAG, "getColorStateList fail", t);
                                categoryText.setTextColor(
                                        ResourceUtils.getColor(R.color.white));
                            }
                        } else {
                            // Categories not downloaded yet are drawn in text_highlight_alpha
                            // until a download event rebinds the row.
                            categoryText.setTextColor(ResourceUtils.getColor(R.color.text_highlight_alpha));
                        }
                    }
                } else if (item.tabCategory != TabCategory.NONE) {
                    if (item.tabCategory != TabCategory.FAVORITE_LOOKS) {
                        categoryText.setText(
                                Globals.getInstance().getString(item.tabCategory.getTextId()).toUpperCase(
                                        DateUtils2.getLocale()));
                        categoryText.setVisibility(View.VISIBLE);
                        categoryImage.setVisibility(View.GONE);
                    } else {
                        categoryText.setVisibility(View.GONE);
                        categoryImage.setVisibility(View.VISIBLE);
                    }
                }
            }

            // The red dot shows only on PREMIUM until the premium tab has been clicked. Live items
            // have tabCategory NONE, so their dot is not touched.
            if (redDot != null && item.tabCategory != TabCategory.NONE) {
                redDot.setVisibility(
                        (item.tabCategory == TabCategory.PREMIUM) &&
                        !PreferenceHelper.isPremiumTabClicked() ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * Text is bold when the row is activated at bind time. The content description adds the
     * accessibility_button string after the plain label.
     */
    private static class AccessibilityCategoryHolder extends CategoryItemHolder {
        AccessibilityCategoryHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bindItem(CategoryViewHolder.CategoryItem item) {
            if (categoryText != null) {
                categoryText.setTypeface(categoryText.isActivated() ? Typeface.DEFAULT_BOLD : Typeface.SANS_SERIF);
                categoryText.setText(Globals.getInstance().getString(item.liveCategory.textId).toUpperCase(DateUtils2.getLocale()));
                categoryText.setContentDescription(Globals.getInstance().getString(item.liveCategory.textId) +
                        Globals.getInstance().getString(R.string.accessibility_button));
            }
        }
    }
    private static class PaddingHolder extends CategoryViewHolder {
        PaddingHolder(View itemView) {
            super(itemView);
        }

        /**
         * Spacer rows have nothing to bind.
         */
        public void bindItem(CategoryViewHolder.CategoryItem item) {}
    }
}
